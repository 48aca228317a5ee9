/*
 * Checks ImageApi's file-based operations: thumbnails, format conversion, resizing, rotation,
 * image and text watermarks, cropping, and size and format queries. It also checks
 * CMYKJPEGImageReader on a CMYK JPEG. Everything runs on small images in a temp folder. Most
 * images are white with one red pixel, so a test can follow where that pixel ends up after a
 * transform. Counting the folder's files shows what was created, replaced or left alone.
 */
package com.galvilio.keditor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilio.keditor.common.cmyk.jpeg.CMYKJPEGImageReader;
import com.galvilio.keditor.util.TextWaterMarkVo;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageApiTest {

    /**
     * These are opaque ARGB values, the form getRGB returns for TYPE_INT_RGB images and for
     * decoded PNG, BMP and JPEG files.
     */
    private static final int RED = 0xFFFF0000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A white image with one red pixel at (pRedX, pRedY), saved under pName. */
    private String image(String pName, int pWidth, int pHeight, int pRedX, int pRedY) throws Exception {
        BufferedImage image = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < pWidth; x++) {
            for (int y = 0; y < pHeight; y++) {
                image.setRGB(x, y, WHITE);
            }
        }
        image.setRGB(pRedX, pRedY, RED);
        File file = new File(tmp.getRoot(), pName);
        // The format name comes from the extension, with jpg mapped to ImageIO's jpeg, so a.jpg
        // really holds JPEG data. An extension ImageIO cannot write makes write return false, and
        // the assertion fails.
        String strFormat = pName.substring(pName.lastIndexOf('.') + 1).replace("jpg", "jpeg");
        assertTrue(ImageIO.write(image, strFormat, file));
        return file.getAbsolutePath();
    }

    private static BufferedImage read(String pPath) throws Exception {
        return ImageIO.read(new File(pPath));
    }

    private static String formatOf(String pPath) throws Exception {
        ImageInputStream input = ImageIO.createImageInputStream(new File(pPath));
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            // The format is read from the file's bytes, not its name; next() throws
            // NoSuchElementException when no reader recognises the data.
            return readers.next().getFormatName().toLowerCase();
        } finally {
            input.close();
        }
    }

    @Test
    public void thumbnails() throws Exception {
        String strSource = image("src.png", 8, 4, 0, 0);

        // The suffix _t goes before the extension. 8x4 scaled to width 4 and height 2 keeps the
        // 2:1 ratio, and the source stays 8 wide.
        String strThumb = ImageApi.makeThumbnail(strSource, "_t", 4, 2, false);
        assertEquals(strSource.replace("src.png", "src_t.png"), strThumb);
        assertEquals(8, read(strSource).getWidth());
        assertEquals(4, read(strThumb).getWidth());
        assertEquals(2, read(strThumb).getHeight());

        // width 0: the height sets the ratio
        assertEquals(new Dimension(4, 2), ImageApi.getImageSize(ImageApi.makeThumbnail(strSource, "_h", 0, 2, false)));

        // made/sub does not exist yet, yet the call returns this path. The .jpg name yields JPEG
        // data, and width 16 with height 0 scales 8x4 up to 16x8.
        String strNew = new File(tmp.getRoot(), "made/sub/thumb.jpg").getAbsolutePath();
        assertEquals(strNew, ImageApi.makeThumbnailEX(strSource, strNew, 16, 0, false));
        assertEquals("jpeg", formatOf(strNew));
        assertEquals(new Dimension(16, 8), ImageApi.getImageSize(strNew));
    }

    @Test
    public void deletingTheOriginalWithoutSuffixAnswersTheFileThatReplacesIt() throws Exception {
        String strThumbSource = image("t.png", 8, 4, 0, 0);
        // With an empty suffix and delete true, the thumbnail takes the source's name and the
        // source's path is returned.
        assertEquals(strThumbSource, ImageApi.makeThumbnail(strThumbSource, "", 4, 0, true));
        assertEquals(4, read(strThumbSource).getWidth());

        // a new format keeps the name and takes the format's extension
        String strPng = image("v.png", 3, 2, 0, 0);
        // Converting v.png to jpg with delete true returns v.jpg in place of v.png. The folder
        // then holds t.png, v.jpg and c.png, which is the count of 3 below.
        String strJpg = ImageApi.convertImageFormat(strPng, "", "jpg", true, true);
        assertEquals(strPng.replace("v.png", "v.jpg"), strJpg);
        assertEquals("jpeg", formatOf(strJpg));

        String strCropSource = image("c.png", 8, 6, 2, 1);
        // The four numbers are margins cut from the left, right, top and bottom: 8-2-1 = 5 wide
        // and 6-1-2 = 3 tall, written over the source.
        assertEquals(strCropSource, ImageApi.makeCropImage(strCropSource, "", 2, 1, 1, 2, true));
        assertEquals(5, read(strCropSource).getWidth());
        assertEquals(3, tmp.getRoot().list().length);
    }

    @Test
    public void anUndecodableImageIsKeptAndNotReplaced() throws Exception {
        File broken = tmp.newFile("broken.png");
        Files.write(broken.toPath(), "no image".getBytes());
        // An undecodable file gives an empty path, and with delete true the file keeps its bytes
        // and no other file appears.
        assertEquals("", ImageApi.makeThumbnail(broken.getAbsolutePath(), "", 4, 0, true));
        assertEquals("no image", new String(Files.readAllBytes(broken.toPath())));
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void formatConversion() throws Exception {
        String strSource = image("src.png", 3, 2, 0, 0);

        // The format name JPG is matched regardless of case and yields a lower-case .jpg file
        // holding JPEG data.
        String strJpg = ImageApi.convertImageFormat(strSource, "_c", "JPG", true, false);
        assertTrue(strJpg.endsWith("src_c.jpg"));
        assertEquals("jpeg", formatOf(strJpg));

        String strBmp = ImageApi.convertImageFormat(strSource, "_c", "bmp", true, false);
        assertEquals("bmp", formatOf(strBmp));
        assertEquals(new Dimension(3, 2), ImageApi.getImageSize(strBmp));

        // Converting to the source's own format returns the source path itself, not a _c name.
        assertEquals(strSource, ImageApi.convertImageFormat(strSource, "_c", "png", true, false));
    }

    @Test
    public void resizeInPlace() throws Exception {
        String strSource = image("src.png", 8, 4, 0, 0);
        // Width 4 with height 0 keeps the ratio, so 8x4 becomes 4x2, written back over the source.
        ImageApi.convertImageSize(strSource, 4, 0);
        assertEquals(new Dimension(4, 2), ImageApi.getImageSize(strSource));

        // 50 percent of 4x2 is 2x1. Since the folder still holds one file, both resizes overwrote
        // the source in place.
        ImageApi.convertImageSizeByPercent(strSource, 50);
        assertEquals(2, read(strSource).getWidth());
        assertEquals(1, read(strSource).getHeight());
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void rotate() throws Exception {
        // 4x3 with red at (0,0)
        String strNinety = image("r90.png", 4, 3, 0, 0);
        // A 90-degree rotation swaps the sides to 3x4 and moves the red pixel from (0,0) to (0,3),
        // the bottom left, so the turn is counterclockwise.
        ImageApi.rotate(strNinety, 90);
        BufferedImage ninety = read(strNinety);
        assertEquals(3, ninety.getWidth());
        assertEquals(4, ninety.getHeight());
        assertEquals(RED, ninety.getRGB(0, 3));

        String strTwoSeventy = image("r270.png", 4, 3, 0, 0);
        // 270 degrees moves (0,0) to (2,0), the top right, which is the reverse of the 90-degree
        // turn.
        ImageApi.rotate(strTwoSeventy, 270);
        BufferedImage twoSeventy = read(strTwoSeventy);
        assertEquals(3, twoSeventy.getWidth());
        assertEquals(RED, twoSeventy.getRGB(2, 0));

        String strHalf = image("r180.png", 4, 3, 0, 0);
        // 180 degrees keeps 4x3 and moves the red pixel to the opposite corner, (3,2).
        ImageApi.rotate(strHalf, 180);
        BufferedImage half = read(strHalf);
        assertEquals(4, half.getWidth());
        assertEquals(RED, half.getRGB(3, 2));

        // a 16-bit RGB PNG decodes as a custom image type
        ColorModel deepModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        // The samples are 16-bit, and the rotation must still put red at (0,3), as in the 8-bit
        // case.
        BufferedImage deep = new BufferedImage(deepModel, deepModel.createCompatibleWritableRaster(4, 3), false, null);
        deep.setRGB(0, 0, RED);
        File deepFile = new File(tmp.getRoot(), "deep.png");
        ImageIO.write(deep, "png", deepFile);
        ImageApi.rotate(deepFile.getAbsolutePath(), 90);
        assertEquals(3, read(deepFile.getAbsolutePath()).getWidth());
        assertEquals(RED, read(deepFile.getAbsolutePath()).getRGB(0, 3));
    }

    @Test
    public void imageWaterMark() throws Exception {
        BufferedImage mark = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        File markFile = new File(tmp.getRoot(), "mark.png");
        ImageIO.write(mark, "png", markFile);

        String strSource = image("src.png", 10, 10, 5, 0);
        // The 2x2 black mark, placed bottom right with offsets of 1, starts at 10-2-1 = 7 and
        // covers (7,7) to (8,8). The last row and column stay white, and the red pixel at (5,0) is
        // untouched.
        ImageApi.setImageWaterMark(strSource, markFile.getAbsolutePath(), "BOTTOM", 1, "RIGHT", 1, 0);
        BufferedImage marked = read(strSource);
        assertEquals(BLACK, marked.getRGB(7, 7));
        assertEquals(BLACK, marked.getRGB(8, 8));
        assertEquals(WHITE, marked.getRGB(9, 9));
        assertEquals(WHITE, marked.getRGB(0, 0));
        assertEquals(RED, marked.getRGB(5, 0));

        // MIDDLE and CENTER with zero offsets start the mark at (10-2)/2 = 4, so (4,4) and (5,5)
        // turn black while (3,3) stays white.
        ImageApi.setImageWaterMark(strSource, markFile.getAbsolutePath(), "MIDDLE", 0, "CENTER", 0, 0);
        assertEquals(BLACK, read(strSource).getRGB(4, 4));
        assertEquals(BLACK, read(strSource).getRGB(5, 5));
        assertEquals(WHITE, read(strSource).getRGB(3, 3));
    }

    @Test
    public void textWaterMark() throws Exception {
        String strSource = image("src.png", 60, 40, 0, 0);
        TextWaterMarkVo vo = new TextWaterMarkVo("WW", "SansSerif", 14, "000000");
        ImageApi.setTextWaterMark(strSource, vo, "BOTTOM", 0, "RIGHT", 0, 0, 0);

        BufferedImage marked = read(strSource);
        int iDark = 0;
        // Any pixel that is neither white nor red counts as text. All such pixels must lie in the
        // bottom-right quarter (x at least 30, y at least 20) of the 60x40 image, and there must
        // be at least one.
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                if (marked.getRGB(x, y) != WHITE && marked.getRGB(x, y) != RED) {
                    iDark++;
                    assertTrue("text at " + x + "," + y, x >= 30 && y >= 20);
                }
            }
        }
        assertTrue(iDark > 0);
        assertEquals(RED, marked.getRGB(0, 0));
    }

    @Test
    public void crop() throws Exception {
        String strSource = image("src.png", 8, 6, 2, 1);
        // The margins 2,1,1,2 cut 8x6 down to 5x3, and the red pixel moves from (2,1) to (0,0).
        String strCrop = ImageApi.makeCropImage(strSource, "_c", 2, 1, 1, 2, false);
        BufferedImage cropped = read(strCrop);
        assertEquals(5, cropped.getWidth());
        assertEquals(3, cropped.getHeight());
        assertEquals(RED, cropped.getRGB(0, 0));

        String strNew = new File(tmp.getRoot(), "crops/c.bmp").getAbsolutePath();
        // Margins 2,0,1,0 remove two columns on the left and one row on top, so the red pixel at
        // (2,1) again lands at (0,0). The .bmp name makes the output BMP.
        assertEquals(strNew, ImageApi.makeCropImageEX(strSource, strNew, 2, 0, 1, 0, false));
        assertEquals("bmp", formatOf(strNew));
        assertEquals(RED, read(strNew).getRGB(0, 0));
    }

    @Test
    public void sizeAndFormat() throws Exception {
        assertEquals(new Dimension(5, 3), ImageApi.getImageSize(image("a.png", 5, 3, 0, 0)));
        assertEquals(new Dimension(6, 2), ImageApi.getImageSize(image("a.jpg", 6, 2, 0, 0)));
        assertEquals(new Dimension(7, 4), ImageApi.getImageSize(image("a.bmp", 7, 4, 0, 0)));

        String strSource = image("b.png", 40, 20, 0, 0);
        // 40x20 is not enlarged to width 80 while the flag is false. Height 5 gives 10x5, the flag
        // true allows 80x40, and zero for both keeps the size.
        assertEquals(new Dimension(40, 20), ImageApi.getImageNewSize(strSource, 80, 0, false));
        assertEquals(new Dimension(10, 5), ImageApi.getImageNewSize(strSource, 0, 5, false));
        assertEquals(new Dimension(80, 40), ImageApi.getImageNewSize(strSource, 80, 0, true));
        assertEquals(new Dimension(40, 20), ImageApi.getImageNewSize(strSource, 0, 0, true));

        String strJpegAsPng = image("c.jpg", 2, 2, 0, 0);
        File renamed = new File(tmp.getRoot(), "c.png");
        // After the rename to c.png the content is still JPEG, and getImageFormat answers jpg, so
        // the format comes from the bytes.
        assertTrue(new File(strJpegAsPng).renameTo(renamed));
        assertEquals("jpg", ImageApi.getImageFormat(renamed.getAbsolutePath()));
    }

    @Test
    public void cmykJpegIsReadAsRgb() throws Exception {
        // a 4x2 CMYK JPEG, its samples inverted as Adobe writes them: cyan on the left half, no
        // ink on the right
        WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 4, 2, 4, null);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 2; y++) {
                raster.setPixel(x, y, x < 2 ? new int[] {0, 255, 255, 255} : new int[] {255, 255, 255, 255});
            }
        }
        File cmyk = new File(tmp.getRoot(), "cmyk.jpg");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageOutputStream output = ImageIO.createImageOutputStream(cmyk);
        writer.setOutput(output);
        writer.write(new IIOImage(raster, null, null));
        output.close();
        writer.dispose();
        // an Adobe APP14 segment after SOI names the samples plain (inverted) CMYK, transform 0
        byte[] written = Files.readAllBytes(cmyk.toPath());
        // The length field of 14 counts its own two bytes and the twelve after them: the
        // five-letter identifier, a two-byte version, two two-byte flag words and the one-byte
        // transform.
        byte[] adobe = {(byte) 0xFF, (byte) 0xEE, 0, 14, 'A', 'd', 'o', 'b', 'e', 0, 100, 0, 0, 0, 0, 0};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The SOI bytes go first, then the new segment, then the rest of the written file, so the
        // segment comes before the frame header.
        data.write(written, 0, 2);
        data.write(adobe, 0, adobe.length);
        data.write(written, 2, written.length - 2);
        Files.write(cmyk.toPath(), data.toByteArray());

        ImageInputStream input = ImageIO.createImageInputStream(cmyk);
        BufferedImage rgb = CMYKJPEGImageReader.read(input, true);
        input.close();
        assertEquals(4, rgb.getWidth());
        int iLeft = rgb.getRGB(0, 0);
        int iRight = rgb.getRGB(3, 0);
        // Full cyan ink gives low red and high blue, and no ink gives high values in every
        // channel; thresholds rather than exact values allow for JPEG loss and colour conversion.
        assertTrue(Integer.toHexString(iLeft), (iLeft >> 16 & 0xFF) < 128 && (iLeft & 0xFF) > 128);
        assertTrue(Integer.toHexString(iRight), (iRight >> 16 & 0xFF) > 200 && (iRight & 0xFF) > 200);
    }
}
