/*
 * Reads an image file's metadata with metadata-extractor and returns the orientation tag of its
 * first IFD0 directory as a decimal string, wrapped in an ExifEntity.
 */
package com.galvilio.keditor.common;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.galvilio.keditor.common.exif.ExifEntity;

import java.io.File;

/**
 * 이미지 파일의 EXIF 정보를 읽는다 (metadata-extractor).
 */
public class ImageExif {

    public ExifEntity getExifData(String pFilePath) throws Exception {
        // This stays empty when there is no IFD0 directory or no orientation tag, so callers get
        // an empty string, not null.
        String strOrientation = "";

        // If metadata-extractor cannot read the file, this throws and the exception passes to the
        // caller.
        Metadata metadata = ImageMetadataReader.readMetadata(new File(pFilePath));
        ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

        if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
            strOrientation = Integer.toString(directory.getInt(ExifIFD0Directory.TAG_ORIENTATION));
        }

        return new ExifEntity(strOrientation);
    }
}
