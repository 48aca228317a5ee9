package com.galvilio.keditor.common.cmyk.jpeg;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the JPEGs that ImageIO's own reader refuses (CMYK, YCCK) into an RGB image, handing the
 * decoding on to TwelveMonkeys' JPEG reader.
 */
public class CMYKJPEGImageReader {

    /**
     * @param pInput the JPEG data
     * @param pInverted taken for the callers' form; the reader takes the colour transform and the
     *        Adobe inversion from the file's own markers
     * @return the decoded image, in RGB
     */
    public static BufferedImage read(ImageInputStream pInput, boolean pInverted) throws IOException {
        // the reader hands the baseline work to the JDK's JPEG reader, which the provider finds
        // only when it is registered
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Reuses the provider already in the default registry, so repeated reads register it once;
        // later readers of the registry find it too.
        JPEGImageReaderSpi provider = registry.getServiceProviderByClass(JPEGImageReaderSpi.class);
        if (provider == null) {
            provider = new JPEGImageReaderSpi();
            registry.registerServiceProvider(provider, ImageReaderSpi.class);
        }
        // A fresh reader per call, disposed in the finally whether decoding succeeds or throws.
        // Only the first image is read, and the caller keeps and closes the stream.
        ImageReader reader = provider.createReaderInstance();
        try {
            reader.setInput(pInput);
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }
}
