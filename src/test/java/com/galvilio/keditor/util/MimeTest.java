/*
 * Checks that Mime.Decode turns an MHT document into HTML: it decodes the quoted-printable HTML
 * part, writes each binary part into the given folder, and rewrites cid: links to point at the
 * base URL plus the saved file name. After a decode, DecodeFileName and DecodedCharSet report the
 * saved part's name and the HTML part's charset. Empty input or an empty folder argument each
 * yield an empty string.
 */
package com.galvilio.keditor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeTest {

    /**
     * The rule gives each test a new temporary directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodeSavesPartsAndPointsCidLinksAtTheUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The HTML part uses quoted-printable encoding, where =C3=A9 is the UTF-8 encoding of é
        // and =3D stands for =; the image part is Base64 and is named by Content-ID <img1@x>.
        String strMht = "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"----=_b1\"\r\n\r\n"
            + "------=_b1\r\n"
            + "Content-Type: text/html;\r\n\tcharset=\"utf-8\"\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "<p>caf=C3=A9</p><img src=3D\"cid:img1@x\">\r\n\r\n"
            + "------=_b1\r\n"
            + "Content-Type: image/png;\r\n\tname=\"pic.png\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "Content-ID: <img1@x>\r\n\r\n"
            + Base64.encodeBase64String(png.toByteArray()) + "\r\n\r\n"
            + "------=_b1--\r\n";
        // The parts folder does not exist yet, so Decode must create it before saving pic.png.
        File folder = new File(tmp.getRoot(), "parts");

        Mime mime = new Mime();
        // cid:img1@x is replaced by the base URL, a slash and the part's file name.
        assertEquals("<p>café</p><img src=\"http://host/files/pic.png\">", mime.Decode(strMht, folder.getAbsolutePath(), "http://host/files"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(folder, "pic.png").toPath()));
        assertEquals("pic.png", mime.DecodeFileName());
        assertEquals("utf-8", mime.DecodedCharSet());

        // an encoded html part without a charset parameter is read as UTF-8
        String strNoCharset = strMht.replace("Content-Type: text/html;\r\n\tcharset=\"utf-8\"", "Content-Type: text/html");
        assertEquals("<p>café</p><img src=\"http://host/files/pic.png\">", new Mime().Decode(strNoCharset, folder.getAbsolutePath(), "http://host/files"));

        // Empty MHT text gives an empty result.
        assertEquals("", new Mime().Decode("", folder.getAbsolutePath(), "http://host/files"));
        // An empty folder path also gives an empty result, even for valid MHT text.
        assertEquals("", new Mime().Decode(strMht, "", "http://host/files"));
    }
}
