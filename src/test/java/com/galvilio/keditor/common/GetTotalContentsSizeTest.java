package com.galvilio.keditor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.HandlerTestBase;
import com.galvilio.keditor.RAONKHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class GetTotalContentsSizeTest extends HandlerTestBase {

    @Test
    public void totalSizeSumsLocalFilesAndWebPaths() throws Exception {
        new File(webRoot, "upload").mkdirs();
        File fileA = new File(webRoot, "upload/a.txt");
        Files.write(fileA.toPath(), new byte[10]);
        File stored = tmp.newFolder("stored");
        File fileB = new File(stored, "b.txt");
        Files.write(fileB.toPath(), new byte[20]);
        Files.write(new File(webRoot, "upload/c.png").toPath(), new byte[30]);
        // The physical path is set so fileB, outside the web root, is read as well.
        handler.settingVo.setPhysicalPath(stored.getAbsolutePath());

        MockHttpServletRequest request = post("kc", "c07");
        request.addParameter("k30", fileA.getAbsolutePath(), fileB.getAbsolutePath(), "/upload/c.png");
        // 10 bytes from the web folder, 20 from the physical path and 30 through the web path
        // /upload/c.png: 60.
        assertEquals("60", decode(process(request)));

        // files outside the web folder and the physical path are not read, nor is one in a
        // folder beside the web folder whose name begins with its name: as no web path of this
        // host either, they give 0, or a failure where the host serves nothing
        File outside = tmp.newFile("d.txt");
        Files.write(outside.toPath(), new byte[40]);
        File beside = new File(tmp.newFolder("web2"), "e.txt");
        Files.write(beside.toPath(), new byte[50]);
        handler = new RAONKHandler();
        request = post("kc", "c07");
        request.addParameter("k30", outside.getAbsolutePath(), beside.getAbsolutePath());
        String strReply = process(request);
        assertTrue(strReply, strReply.startsWith("<RAONK>[FAIL]") || decode(strReply).equals("0"));

        handler = new RAONKHandler();
        // No k30 at all answers 0 rather than a failure.
        assertEquals("0", decode(process(post("kc", "c07"))));
    }
}
