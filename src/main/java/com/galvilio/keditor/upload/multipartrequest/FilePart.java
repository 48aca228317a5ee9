package com.galvilio.keditor.upload.multipartrequest;

import java.io.InputStream;

/**
 * A file part; its stream reads the file's bytes straight from the request body, so it stays
 * readable only while the parser is not asked for the next part.
 */
public class FilePart extends Part {

    private InputStream isFile = null;

    /**
     * The stream is the parser's item stream; the caller reads it, and nothing here closes it.
     */
    FilePart(String pName, InputStream pFileStream) {
        super(pName);
        this.isFile = pFileStream;
    }

    public InputStream getInputStream() {
        return this.isFile;
    }

    @Override
    public boolean isFile() {
        return true;
    }
}
