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

public class PhotoToAviDataConverter {

    private PhotoToAviDataConverter() {

    }

    /**
     * Each photo becomes one frame at 1 frame per second. IOExceptions are rethrown as
     * AviConvertingException.
     */
    public static byte[] convertImagesToAvi(List<byte[]> photos) {
        try {
            File tempFile = Files.createTempFile("tempAvi", ".avi").toFile();
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(tempFile, 1);
            for (byte[] bytes : photos) {
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
                    BufferedImage image = ImageIO.read(inputStream);
                    encoder.encodeImage(image);
                }
            }
            // finish() must run before the file is read, so that all frames are written out.
            encoder.finish();
            byte[] aviBytes = Files.readAllBytes(tempFile.toPath());
            Files.deleteIfExists(tempFile.toPath());
            return aviBytes;
        } catch (IOException e) {
            throw new AviConvertingException(e);
        }
    }
}
