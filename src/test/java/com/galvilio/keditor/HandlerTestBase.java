/*
 * Before each test it sets up a temp web root, a mock servlet context, a handler, an EventClass
 * and a response. It also offers builders for form and multipart requests and helpers that unwrap
 * the handler's replies. A subclass builds a request with post or multipart, runs it through
 * process and reads the reply with decode or openedText. configHandler replaces the handler with
 * one whose config path holds a small config.xml.
 */
package com.galvilio.keditor;

import com.galvilio.keditor.event.EventClass;
import com.galvilio.keditor.util.CommonUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Calls RAONKHandler.Process the way the handler page does, on a web root in a temp folder.
 */
public abstract class HandlerTestBase extends CommonUtils {

    /**
     * TemporaryFolder deletes its folder after every test, so webRoot and the config folder start
     * empty each time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File webRoot;
    protected MockServletContext application;
    protected RAONKHandler handler;
    protected EventClass event;
    protected MockHttpServletResponse response;

    @Before
    public void setUpHandler() throws Exception {
        webRoot = tmp.newFolder("web");
        // The context's resource base is the temp web folder, so web paths such as /upload/c.png
        // resolve to files under webRoot.
        application = new MockServletContext("file:" + webRoot.getAbsolutePath());
        handler = new RAONKHandler();
        handler.settingVo.setVirtualPath("/upload");
        event = new EventClass();
        response = new MockHttpServletResponse();
    }

    /** A form post of name/value pairs from a page of the same host. */
    protected MockHttpServletRequest post(String... pNameValues) {
        MockHttpServletRequest request = new MockHttpServletRequest(application, "POST", "/handler.jsp");
        request.setServletPath("/handler.jsp");
        request.addHeader("Referer", "http://localhost/editor.html");
        // Arguments come as name, value pairs, so the count must be even.
        for (int i = 0; i < pNameValues.length; i += 2) {
            request.addParameter(pNameValues[i], pNameValues[i + 1]);
        }
        return request;
    }

    /** A multipart post: the fields in order, then one file part. */
    protected MockHttpServletRequest multipart(byte[] pFile, String... pNameValues) throws Exception {
        // Starts from post() with no fields, so the multipart request keeps the same-host Referer
        // and gets its parameters only from the body.
        MockHttpServletRequest request = post();
        String strBoundary = "----kboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pNameValues.length; i += 2) {
            sb.append("--").append(strBoundary).append("\r\nContent-Disposition: form-data; name=\"").append(pNameValues[i])
                .append("\"\r\n\r\n").append(pNameValues[i + 1]).append("\r\n");
        }
        // There is always exactly one file part, with field name file and filename f, placed after
        // all the fields.
        sb.append("--").append(strBoundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n")
            .append("Content-Type: application/octet-stream\r\n\r\n");
        body.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        body.write(pFile);
        // The file bytes go in raw between the part header and the closing boundary, so binary
        // images arrive unchanged.
        body.write(("\r\n--" + strBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        request.setContentType("multipart/form-data; boundary=" + strBoundary);
        request.setContent(body.toByteArray());
        return request;
    }

    /** A new handler whose config folder holds config.xml. */
    protected RAONKHandler configHandler() throws Exception {
        File folder = new File(tmp.getRoot(), "config");
        // mkdir succeeds only on the first call in a test, so config.xml is written once and later
        // calls reuse the folder.
        if (folder.mkdir()) {
            // The file holds line breaks and indentation, which the replies the tests expect do
            // not contain.
            Files.write(new File(folder, "config.xml").toPath(), "<config>\n  <a>1</a>\n</config>\n".getBytes("UTF-8"));
        }
        handler = new RAONKHandler();
        handler.settingVo.setConfigPhysicalPath(folder.getAbsolutePath());
        return handler;
    }

    protected String process(MockHttpServletRequest pRequest) throws Exception {
        return handler.Process(pRequest, response, application, event);
    }

    /** The payload of an [OK] or [FAIL] reply, decoded by the project's own decoding. */
    protected static String decode(String pReply) throws Exception {
        // Each pattern is anchored to its own end of the string, so a reply without the wrapper or
        // the status tag goes on to decryption unchanged.
        String strBody = pReply.replaceFirst("^<RAONK>", "").replaceFirst("</RAONK>$", "").replaceFirst("^\\[(OK|FAIL)\\]", "");
        return getDecryptString(strBody);
    }

    /** The text of a c02 reply: Base64 of UTF-8, its '+' written as %2B. */
    protected static String openedText(String pReply) {
        // No status tag is stripped and nothing is decrypted; after the wrapper is removed, the
        // body is decoded as Base64.
        String strBody = pReply.replaceFirst("^<RAONK>", "").replaceFirst("</RAONK>$", "").replace("%2B", "+");
        return new String(Base64.decodeBase64(strBody), StandardCharsets.UTF_8);
    }

    protected static byte[] png(int pWidth, int pHeight) throws Exception {
        // A new TYPE_INT_RGB image is all black, so the PNG holds only zero pixels; the tests
        // compare its bytes, not what it shows.
        BufferedImage image = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
