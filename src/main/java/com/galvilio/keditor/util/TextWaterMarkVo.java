/*
 * Holds the text, font name, size and colour for a text watermark; all four are set by the only
 * constructor and can be changed later through setters.
 */
package com.galvilio.keditor.util;

public class TextWaterMarkVo {

    private String strFontName = "";
    private int iFontSize = 0;
    private String strFontColor = "";
    private String strWaterMarkText = "";

    public String getFontName() {
        return this.strFontName;
    }

    public void setFontName(String pFontName) {
        this.strFontName = pFontName;
    }

    public int getFontSize() {
        return this.iFontSize;
    }

    public void setFontSize(int pFontSize) {
        this.iFontSize = pFontSize;
    }

    public String getFontColor() {
        return this.strFontColor;
    }

    public void setFontColor(String pFontColor) {
        this.strFontColor = pFontColor;
    }

    public String getWaterMarkText() {
        return this.strWaterMarkText;
    }

    /**
     * The text setter is named set_waterMarkText, unlike the other setters, so callers must use
     * that exact name.
     */
    public void set_waterMarkText(String pWaterMarkText) {
        this.strWaterMarkText = pWaterMarkText;
    }

    /**
     * This is the only constructor, so every instance needs all four values, in the order text,
     * font name, size, colour.
     */
    public TextWaterMarkVo(String pWaterMarkText, String pFontName, int pFontSize, String pFontColor) {
        this.strWaterMarkText = pWaterMarkText;
        this.strFontName = pFontName;
        this.iFontSize = pFontSize;
        this.strFontColor = pFontColor;
    }
}
