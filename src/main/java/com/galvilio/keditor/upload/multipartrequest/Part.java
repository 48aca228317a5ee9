package com.galvilio.keditor.upload.multipartrequest;

/**
 * One part of a multipart request body, as handed out by {@link MultipartParser#readNextPart()}.
 */
public abstract class Part {

    private String strName = null;

    Part(String pName) {
        this.strName = pName;
    }

    public String getName() {
        return this.strName;
    }

    /**
     * FilePart and ParamPart each turn on one of these; a plain Part answers false to both.
     */
    public boolean isParam() {
        return false;
    }

    public boolean isFile() {
        return false;
    }
}
