/*
 * Packs a list of photo byte arrays into the bytes of one video file via jcodec, using a temporary
 * file as the channel target.
 */
package com.dordelia.uprox.consoleunified.services.utility.encoder;

import com.dordelia.uprox.consoleunified.domain.exceptions.AviConvertingException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

public class PhotoToAviDataConverter {

    /**
     * Static helper only; no instances.
     */
    private PhotoToAviDataConverter() {

    }

    /**
     * Each photo becomes one frame at 1 frame per second. IOExceptions, and a photo that is no
     * picture, are rethrown as AviConvertingException.
     */
    public static byte[] convertImagesToAvi(List<byte[]> photos) {
        try {
            File tempFile = Files.createTempFile("tempAvi", ".avi").toFile();
            // The channel is closed and the file deleted also when a photo fails.
            try (SeekableByteChannel channel = NIOUtils.writableChannel(tempFile)) {
                AWTSequenceEncoder encoder = new AWTSequenceEncoder(channel, Rational.R(1, 1));
                for (byte[] bytes : photos) {
                    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
                        // ImageIO.read returns null when no installed reader recognizes the bytes,
                        // hence the explicit check.
                        BufferedImage image = ImageIO.read(inputStream);
                        if (image == null) {
                            throw new IOException("Not a picture");
                        }
                        encoder.encodeImage(image);
                    }
                }
                // finish must run before the file is read, or the remaining encoded data is not
                // yet written.
                encoder.finish();
                // The file is read while the channel is still open; try-with-resources closes it
                // only after this return value is computed.
                return Files.readAllBytes(tempFile.toPath());
            } finally {
                Files.deleteIfExists(tempFile.toPath());
            }
        } catch (IOException e) {
            throw new AviConvertingException(e);
        }
    }
}
