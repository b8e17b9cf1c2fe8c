package com.dordelia.uprox.consoleunified.services.utility.encoder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dordelia.uprox.consoleunified.domain.exceptions.AviConvertingException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PhotoToAviDataConverterTest {

    private static long tempAviFiles() {
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("tempAvi"));
        return files == null ? 0 : files.length;
    }

    @Test
    void aPhotoThatIsNoPictureIsAConversionErrorThatLeavesNoFile() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        long before = tempAviFiles();

        assertThatThrownBy(() -> PhotoToAviDataConverter.convertImagesToAvi(List.of(png.toByteArray(), "text".getBytes())))
                .isInstanceOf(AviConvertingException.class);
        assertThat(tempAviFiles()).isEqualTo(before);
    }
}
