/*
 * Covers three document commands. c02 opens an uploaded text or HTML file and returns its text,
 * c04 sends posted HTML back as a download, and c06 sends a file from the config folder. Replies
 * are read with HandlerTestBase's openedText and decode. After each open, the test checks that the
 * temp folder under the web root is empty.
 */
package com.galvilio.keditor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.HandlerTestBase;
import com.galvilio.keditor.RAONKHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class DocumentCommandsTest extends HandlerTestBase {

    /**
     * k12 carries the guid and k14 the file name; both are checked for bad values further down.
     */
    private String open(byte[] pFile, String pGuid, String pFileName) throws Exception {
        return process(multipart(pFile, "kc", "c02", "k12", pGuid, "k14", pFileName));
    }

    @Test
    public void openDocumentAnswersItsText() throws Exception {
        byte[] utf8 = "<p>한글 a+b</p>\n<p>2</p>".getBytes(StandardCharsets.UTF_8);
        // Prefixing the UTF-8 byte order mark checks that it is dropped: the returned text starts
        // with <p>, not with the mark.
        byte[] withBom = new byte[utf8.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, withBom, 3, utf8.length);
        // The lone \n becomes \r\n and a final \r\n is added, so every line comes back
        // CRLF-terminated.
        assertEquals("<p>한글 a+b</p>\r\n<p>2</p>\r\n", openedText(open(withBom, "g1", "doc.html")));

        handler = new RAONKHandler();
        // EUC-KR bytes in a .TXT file still come back as the same Korean text, and the upper-case
        // extension is accepted.
        assertEquals("<p>한글</p>\r\n", openedText(open("<p>한글</p>".getBytes("EUC-KR"), "g2", "doc.TXT")));
        assertEquals(0, new File(webRoot, "temp").list().length);

        // https on its default port from the same host, then no Referer at all (the page)
        handler = new RAONKHandler();
        MockHttpServletRequest request = multipart("<p>x</p>".getBytes(), "kc", "c02", "k12", "g3", "k14", "doc.html");
        request.setScheme("https");
        request.setServerPort(443);
        request.removeHeader("Referer");
        request.addHeader("Referer", "https://localhost/editor.html");
        assertEquals("<p>x</p>\r\n", openedText(process(request)));
        request = multipart("<p>x</p>".getBytes(), "kc", "c02", "k12", "g4", "k14", "doc.html");
        request.removeHeader("Referer");
        handler = new RAONKHandler();
        String strReply = process(request);
        // Without a Referer the reply is the HTML page, with the Base64 text in its body and +
        // written as %2B.
        assertTrue(strReply, strReply.startsWith("<html>") && strReply.contains("<body>PHA%2BeDwvcD4NCg==</body>"));
        assertEquals(0, new File(webRoot, "temp").list().length);
    }

    @Test
    public void openDocumentRefusesOtherExtensionsAndPathsInGuid() throws Exception {
        // A .jsp name is refused with the extension error.
        assertEquals("File Save Error :: File extension does not exist", decode(open("x".getBytes(), "g", "doc.jsp")));
        handler = new RAONKHandler();
        // A guid holding ../ is refused as an invalid file name.
        assertEquals("File Save Error :: Invalid file name", decode(open("x".getBytes(), "../g", "doc.html")));
    }

    @Test
    public void saveAsSendsTheHtmlAsUtf8Download() throws Exception {
        // c04 writes the download straight into the response, so the handler's own reply is empty.
        assertEquals("", process(post("kc", "c04", "k18", "<p>한 a+b 100%</p>")));

        byte[] body = response.getContentAsByteArray();
        // The body starts with the UTF-8 byte order mark, followed by the HTML unchanged, + and %
        // included.
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(body, 3));
        assertEquals("<p>한 a+b 100%</p>", new String(body, 3, body.length - 3, StandardCharsets.UTF_8));
        assertEquals("application/octet-stream", response.getHeader("Content-Type"));
        assertTrue(response.getHeader("Content-disposition").startsWith("attachment;"));
    }

    @Test
    public void configSendsOnlyFilesOfTheConfigFolder() throws Exception {
        configHandler();
        // The leading slash and the colon do not stop k14 from resolving to config.xml in the
        // config folder.
        assertEquals("<config><a>1</a></config>", decode(process(post("kc", "c06", "k14", "/con:fig.xml"))));

        // config.xml beside the folder is out of reach: "../" is stripped to ".."
        Files.write(new File(tmp.getRoot(), "secret.xml").toPath(), "<s/>".getBytes());
        configHandler();
        // secret.xml sits in the config folder's parent, so a reply with its content would mean
        // the path had left the folder.
        String strReply = process(post("kc", "c06", "k14", "../secret.xml"));
        assertTrue(strReply.startsWith("<RAONK>[FAIL]"));
        assertEquals("The config xml file does not exist in that location", decode(strReply));
    }
}
