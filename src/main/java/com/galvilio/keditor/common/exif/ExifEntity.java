package com.galvilio.keditor.common.exif;

/**
 * EXIF values read from an image file.
 */
public class ExifEntity {

    private String strOrientation = "";

    /**
     * ImageExif passes "" rather than null when the file has no orientation.
     */
    public ExifEntity(String pOrientation) {
        this.strOrientation = pOrientation;
    }

    /**
     * @return the EXIF orientation, "1" to "8", or "" where the file has none
     */
    public String Orientation() {
        return this.strOrientation;
    }
}
