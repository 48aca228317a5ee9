/*
 * Runs the upload, size-count and document-open commands through a handler set for NTLM access to
 * an SMB share, then checks the results in the share's local folder. Each step builds a new
 * handler with ntlmHandler. The test is skipped, not failed, when any of the four environment
 * variables is unset.
 */
package com.galvilio.keditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * NTLM mode against a real SMB share, named by KEDITOR_SMB_URL (smb://host:port/share/),
 * KEDITOR_SMB_USER, KEDITOR_SMB_PASSWORD and KEDITOR_SMB_FOLDER (the share's folder on this
 * machine); .ci/run starts a local Samba server and sets them.
 */
public class NtlmShareTest extends HandlerTestBase {

    /**
     * strShare must end in a slash, because folder names are appended to it directly.
     */
    private String strShare = System.getenv("KEDITOR_SMB_URL");
    private String strFolder = System.getenv("KEDITOR_SMB_FOLDER");

    private RAONKHandler ntlmHandler() {
        Assume.assumeTrue("no SMB share: KEDITOR_SMB_URL, KEDITOR_SMB_USER, KEDITOR_SMB_PASSWORD, KEDITOR_SMB_FOLDER unset",
            strShare != null && strFolder != null && System.getenv("KEDITOR_SMB_USER") != null && System.getenv("KEDITOR_SMB_PASSWORD") != null);
        handler = new RAONKHandler();
        handler.settingVo.setNtlmAuthentication("", System.getenv("KEDITOR_SMB_USER"), System.getenv("KEDITOR_SMB_PASSWORD"));
        handler.settingVo.setTempPath(strShare + "temp");
        handler.settingVo.setPhysicalPath(strShare + "upload/");
        return handler;
    }

    @Test
    public void uploadAndOpenThroughTheShare() throws Exception {
        ntlmHandler();
        byte[] data = png(3, 2);
        String strReply = process(multipart(data, "kc", "c01", "k14", "share.png", "k17", "docs"));
        assertTrue(strReply, strReply.startsWith("<RAONK>[OK]"));
        assertTrue(decode(strReply), decode(strReply).startsWith("http://localhost/share.png?"));
        // Checking through strFolder means the share's SMB path and the local folder have to be
        // the same storage.
        assertArrayEquals(data, Files.readAllBytes(new File(strFolder, "upload/docs/share.png").toPath()));

        // c07 counts a file of the share's physical path
        ntlmHandler();
        MockHttpServletRequest request = post("kc", "c07");
        request.addParameter("k30", strShare + "upload/docs/share.png");
        // The size reply is the file's byte count as a decimal string, matching the PNG just
        // uploaded.
        assertEquals(Integer.toString(data.length), decode(process(request)));

        ntlmHandler();
        strReply = process(multipart("<p>share</p>".getBytes(StandardCharsets.UTF_8), "kc", "c02", "k12", "g", "k14", "doc.html"));
        assertEquals("<p>share</p>\r\n", openedText(strReply));
        // The share's temp folder must be empty after the open, so the document written there for
        // reading has been removed.
        assertEquals(0, new File(strFolder, "temp").list().length);
    }
}
