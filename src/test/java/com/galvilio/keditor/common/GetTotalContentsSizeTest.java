package com.galvilio.keditor.common;

import static org.junit.Assert.assertEquals;

import com.galvilio.keditor.HandlerTestBase;
import com.galvilio.keditor.RAONKHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class GetTotalContentsSizeTest extends HandlerTestBase {

    @Test
    public void totalSizeSumsLocalFilesAndWebPaths() throws Exception {
        File fileA = tmp.newFile("a.txt");
        Files.write(fileA.toPath(), new byte[10]);
        File fileB = tmp.newFile("b.txt");
        Files.write(fileB.toPath(), new byte[20]);
        new File(webRoot, "upload").mkdirs();
        Files.write(new File(webRoot, "upload/c.png").toPath(), new byte[30]);

        MockHttpServletRequest request = post("kc", "c07");
        request.addParameter("k30", fileA.getAbsolutePath(), fileB.getAbsolutePath(), "/upload/c.png");
        assertEquals("60", decode(process(request)));

        handler = new RAONKHandler();
        assertEquals("0", decode(process(post("kc", "c07"))));
    }
}
