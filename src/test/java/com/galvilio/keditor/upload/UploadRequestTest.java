/*
 * Tests the upload path of RAONKHandler end to end: each test builds a multipart or plain POST
 * request, runs it through process, and checks the decoded reply, the file left under webRoot, or
 * both. Replies carry a status marker, and on success a URL followed by the stored image's width
 * and height joined by ^. Settings on handler.settingVo and listeners on event are set before
 * process is called, so they shape that one request. Covered cases include the extension allow
 * list, folder and name rules, duplicate handling, Base64 bodies, the before-, image- and
 * after-upload events, and Exif rotation.
 */
package com.galvilio.keditor.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.HandlerTestBase;
import com.galvilio.keditor.RAONKHandler;
import com.galvilio.keditor.event.AfterUploadEventListener;
import com.galvilio.keditor.event.BeforeUploadEventListener;
import com.galvilio.keditor.event.EventClass;
import com.galvilio.keditor.event.ImageEventListener;
import com.galvilio.keditor.util.EventVo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class UploadRequestTest extends HandlerTestBase {

    /**
     * Builds a fresh handler for each call so that settings changed by an earlier call do not
     * carry over, while the event field is left as it is, so listeners registered on it still
     * apply; returns the raw reply string.
     */
    private String upload(byte[] pFile, String... pNameValues) throws Exception {
        handler = new RAONKHandler();
        handler.settingVo.setVirtualPath("/upload");
        return process(multipart(pFile, pNameValues));
    }

    @Test
    public void uploadSavesFileInVirtualPathAndAnswersItsUrl() throws Exception {
        byte[] data = png(3, 2);
        // The arguments after the bytes are name/value pairs; the value given with k14 becomes the
        // stored file name.
        String strReply = process(multipart(data, "kc", "c01", "k14", "red.png", "k17", ""));

        // Success replies begin with the [OK] marker, and decode yields the URL followed by
        // width^height, here 3^2 for the 3 by 2 image.
        assertTrue(strReply, strReply.startsWith("<RAONK>[OK]"));
        assertEquals("http://localhost/upload/red.png?3^2", decode(strReply));
        assertArrayEquals(data, Files.readAllBytes(new File(webRoot, "upload/red.png").toPath()));
    }

    @Test
    public void extensionsOutsideTheAllowListAreRefused() throws Exception {
        // Three refusals: a disallowed extension, an extension containing a hyphen, and a name
        // with no extension at all, each giving the same message.
        for (String strName : new String[] {"run.exe", "a.p-ng", "noextension"}) {
            String strReply = upload(png(1, 1), "kc", "c01", "k14", strName, "k17", "");
            assertTrue(strReply.startsWith("<RAONK>[FAIL]"));
            assertEquals("File Save Error :: File extension does not exist", decode(strReply));
        }
        // A refused upload does not even create the virtual path folder.
        assertFalse(new File(webRoot, "upload").exists());
    }

    @Test
    public void folderAndNameRules() throws Exception {
        String strMonth = new SimpleDateFormat("yyyyMM").format(new Date());
        // YYYYMM in the folder value is replaced by the current year and month, so the file lands
        // in upload/<yyyyMM>/docs.
        assertEquals("http://localhost/upload/" + strMonth + "/docs/red.png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "red.png", "k17", "YYYYMM/docs")));

        String strGuid = decode(upload(png(1, 1), "kc", "c01", "k14", "red.png", "k17", "", "k15", "GUID"));
        // With GUID, the name becomes three digit groups of 8, 9 and 5 digits joined by
        // underscores, and the original .png extension is kept.
        assertTrue(strGuid, strGuid.matches("http://localhost/upload/\\d{8}_\\d{9}_\\d{5}\\.png\\?1\\^1"));

        // a parent segment is no folder rule: the file stays at the virtual path
        assertEquals("http://localhost/upload/up.png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "up.png", "k17", "../x")));
    }

    @Test
    public void onlyAllowedFoldersTakeUploads() throws Exception {
        // The allow list holds the absolute path of webRoot/upload, which is the folder the
        // default virtual path resolves to.
        String[] arrAllowed = {new File(webRoot, "upload").getAbsolutePath()};
        handler.settingVo.setAllowDirectoryPath(arrAllowed);
        assertEquals("http://localhost/upload/a.png?1^1", decode(process(multipart(png(1, 1), "kc", "c01", "k14", "a.png", "k17", ""))));

        // "upload2" begins with the allowed folder's name but lies beside it
        handler = new RAONKHandler();
        handler.settingVo.setVirtualPath("/upload2");
        handler.settingVo.setAllowDirectoryPath(arrAllowed);
        String strReply = process(multipart(png(1, 1), "kc", "c01", "k14", "a.png", "k17", ""));
        assertTrue(strReply.startsWith("<RAONK>[FAIL]"));
        assertEquals("File Save Error :: This is not an uploadable path.", decode(strReply));
        // The refusal happens before anything is written, so no file appears in the neighbouring
        // folder.
        assertFalse(new File(webRoot, "upload2/a.png").exists());
    }

    @Test
    public void duplicateNamesAreNumberedSuffixedOrOverwritten() throws Exception {
        upload(png(1, 1), "kc", "c01", "k14", "d.png", "k17", "");
        // With k16 set to i, an existing d.png leads to a counter in parentheses, and the next
        // collision raises it from (1) to (2).
        assertEquals("http://localhost/upload/d (1).png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "d.png", "k17", "", "k16", "i")));
        assertEquals("http://localhost/upload/d (2).png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "d.png", "k17", "", "k16", "i")));
        // With any other k16 value, that text is appended before the extension; because d_x.png
        // now exists, the second call appends it again to get d_x_x.
        assertEquals("http://localhost/upload/d_x.png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "d.png", "k17", "", "k16", "_x")));
        assertEquals("http://localhost/upload/d_x_x.png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "d.png", "k17", "", "k16", "_x")));

        byte[] bigger = png(4, 4);
        // Without k16, the existing d.png is overwritten: the reply reports the new 4^4 size and
        // the bytes on disk are the new image.
        assertEquals("http://localhost/upload/d.png?4^4", decode(upload(bigger, "kc", "c01", "k14", "d.png", "k17", "")));
        assertArrayEquals(bigger, Files.readAllBytes(new File(webRoot, "upload/d.png").toPath()));
    }

    @Test
    public void base64ImageDataWithContextPath() throws Exception {
        // The context path appears only in the URL; the file is still written to webRoot/upload.
        handler.settingVo.setContextPath("app");
        byte[] data = png(3, 2);
        // A plain POST whose k19 value is the Base64 image stands in for the multipart file body.
        String strReply = process(post("kc", "c01", "k14", "b.png", "k17", "", "k19", Base64.encodeBase64String(data)));

        assertEquals("http://localhost/app/upload/b.png?3^2", decode(strReply));
        assertArrayEquals(data, Files.readAllBytes(new File(webRoot, "upload/b.png").toPath()));
    }

    @Test
    public void beforeUploadEventsStopOrMoveTheUpload() throws Exception {
        event.addBeforeUploadEventListener(new BeforeUploadEventListener() {
            public void beforeUploadEvent(EventVo vo) {
                vo.setCustomError("Uploads are closed");
            }
        });
        String strReply = process(multipart(png(1, 1), "kc", "c01", "k14", "red.png", "k17", ""));
        assertTrue(strReply.startsWith("<RAONK>[FAIL]"));
        // The listener's custom error becomes the reply text, and the file is not saved.
        assertEquals("Uploads are closed", decode(strReply));
        assertFalse(new File(webRoot, "upload/red.png").exists());

        final File moved = new File(webRoot, "upload/moved/new.png");
        // A new EventClass drops the refusing listener, so only the relocating one runs for the
        // next upload.
        event = new EventClass();
        event.addBeforeUploadEventListener(new BeforeUploadEventListener() {
            public void beforeUploadEvent(EventVo vo) {
                vo.setNewFileLocation(moved.getAbsolutePath());
            }
        });
        // The URL follows the new location relative to webRoot, not the requested name.
        assertEquals("http://localhost/upload/moved/new.png?1^1", decode(upload(png(1, 1), "kc", "c01", "k14", "red.png", "k17", "")));
        assertTrue(moved.exists());
    }

    @Test
    public void imageEventConvertsToJpgAtTheNewWidth() throws Exception {
        event.addImageEventListener(new ImageEventListener() {
            public void imageEvent(EventVo vo) {
                vo.setImageConvertFormat("jpg");
                vo.setImageConvertWidth(20);
            }
        });
        // Halving the width from 40 to 20 halves the height from 20 to 10; the stored name gains
        // _r and the jpg extension.
        assertEquals("http://localhost/upload/wide_r.jpg?20^10", decode(process(multipart(png(40, 20), "kc", "c01", "k14", "wide.png", "k17", ""))));

        BufferedImage converted = ImageIO.read(new File(webRoot, "upload/wide_r.jpg"));
        assertEquals(20, converted.getWidth());
        // Only the converted file remains; the original png is not kept.
        assertFalse(new File(webRoot, "upload/wide.png").exists());
    }

    @Test
    public void afterUploadEventSetsDomainAndParameter() throws Exception {
        event.addAfterUploadEventListener(new AfterUploadEventListener() {
            public void afterUploadEvent(EventVo vo) {
                vo.setServerDomain("https://cdn.example");
                vo.setParameter("id=7");
            }
        });
        assertEquals("https://cdn.example/upload/red.png?1^1^id=7", decode(process(multipart(png(1, 1), "kc", "c01", "k14", "red.png", "k17", ""))));
    }

    @Test
    public void autoRotateTurnsAJpegByItsExifOrientation() throws Exception {
        BufferedImage image = new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // an Exif APP1 segment holding one tag: orientation (0x0112) = 6
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // The result is the plain JPEG with the Exif segment spliced in after its first two bytes,
        // the start-of-image marker, so it is the first segment a reader meets.
        byte[] data = new byte[plain.length + exif.length];
        System.arraycopy(plain, 0, data, 0, 2);
        System.arraycopy(exif, 0, data, 2, exif.length);
        System.arraycopy(plain, 2, data, 2 + exif.length, plain.length - 2);

        handler.settingVo.setAutoImageRotate(true);
        // Rotation swaps the sides of the 6 by 3 image, so the reply reports 3^6 and the stored
        // image is 3 pixels wide.
        assertEquals("http://localhost/upload/photo.jpg?3^6", decode(process(multipart(data, "kc", "c01", "k14", "photo.jpg", "k17", ""))));
        assertEquals(3, ImageIO.read(new File(webRoot, "upload/photo.jpg")).getWidth());
    }
}
