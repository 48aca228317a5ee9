package com.galvilio.keditor.upload.multipartrequest;

/**
 * A form field part; its value is read when the part is reached, before the parser moves on.
 */
public class ParamPart extends Part {

    private String strValue = null;

    /**
     * The value is already decoded with the parser's encoding; it may be empty.
     */
    ParamPart(String pName, String pValue) {
        super(pName);
        this.strValue = pValue;
    }

    public String getStringValue() {
        return this.strValue;
    }

    @Override
    public boolean isParam() {
        return true;
    }
}
