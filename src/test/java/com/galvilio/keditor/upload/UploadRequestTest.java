package com.galvilio.keditor.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.HandlerTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UploadRequestTest extends HandlerTestBase {

    @Test
    public void uploadSavesFileInVirtualPathAndAnswersItsUrl() throws Exception {
        byte[] data = png(3, 2);
        String strReply = process(multipart(data, "kc", "c01", "k14", "red.png", "k17", ""));

        assertTrue(strReply, strReply.startsWith("<RAONK>[OK]"));
        assertEquals("http://localhost/upload/red.png?3^2", decode(strReply));
        assertArrayEquals(data, Files.readAllBytes(new File(webRoot, "upload/red.png").toPath()));
    }
}
