/*
 * Assorted helpers for writing a JSON HTTP response, encoding strings in a named charset,
 * zero-padding, hex account formatting, random strings and formatting coordinates as degrees,
 * minutes, seconds and tenths.
 */
package com.dordelia.uprox.consoleunified.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Random;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.springframework.util.Assert;

@Log4j2
@UtilityClass
public class Utils {

    /**
     * Check if string is empty or null
     *
     * @param incoming - string which should be checked
     * @return true if string is empty or null otherwise false
     */
    public boolean isEmptyString(String incoming) {
        return incoming == null || incoming.isEmpty();
    }

    /**
     * Write an object to response
     *
     * @param object   - object which should be written into response
     * @param response - should contain object
     * @throws IOException - handle IO error with setup response
     */
    public void writeObjectToResponse(Object object, HttpServletResponse response) throws IOException {
        // Spring's Assert throws IllegalArgumentException for a null object before anything is
        // written.
        Assert.notNull(object, "object can not be null");
        response.getWriter().write(new ObjectMapper().writeValueAsString(object));
        response.setContentType("application/json");
        response.setStatus(HttpServletResponse.SC_OK);
    }


    public byte[] convertStringToByteArrayInEncoding(String input, String encoding) {
        ByteBuffer buffer = Charset.forName(encoding)
                .encode(input);
        // the backing array may be larger than the encoded content
        byte[] res = new byte[buffer.remaining()];
        buffer.get(res);
        return res;
    }

    /**
     * The account is rendered in lower-case hex and front-padded to four digits, for example 255
     * gives "00ff". Longer values are kept whole, and null gives "0000".
     */
    public static String convertAccount(Long deviceAccount) {
        if (deviceAccount == null) {
            log.error("We received event with empty account");
            return "0000";
        }
        String account = Long.toHexString(deviceAccount);
        return leadingZeroString(account, 4);
    }

    /**
     * Null input is treated as empty, so the result is all zeros. Input already long enough is
     * returned unchanged and never truncated.
     */
    public String leadingZeroString(String input, int leadingZerosCount) {
        StringBuilder res = new StringBuilder();
        if (input != null) {
            res = new StringBuilder(input);
        }
        while (res.length() < leadingZerosCount) {
            res.insert(0, "0");
        }
        return res.toString();
    }

    /**
     * nextFloat is below 1, so the index stays within 0 to 35.
     */
    public String getRandomString(int length) {
        final String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder res = new StringBuilder();
        Random rnd = new Random();
        while (res.length() < length) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            res.append(SALTCHARS.charAt(index));
        }
        return res.toString();
    }

    public String convertLatitude(double latitude) {
        String latDegree = latitude >= 0 ? "N" : "S";
        return latDegree + convertToMinutesSecondsTenths(latitude);
    }

    public String convertLongitude(double longitude) {
        String longDegree = longitude >= 0 ? "E" : "W";
        return longDegree + convertToMinutesSecondsTenths(longitude);
    }

    private String convertToMinutesSecondsTenths(double value) {
        double seconds = Math.abs(value) % 1 * 3600;
        int degree = Math.abs((int) value);
        int minutes = (int) seconds / 60;
        int sec = (int) (seconds) % 60;
        int tenths = (int) (((seconds % 60) - sec) * 10);
        return Math.abs(degree) + "." + minutes + "." + sec + "." + tenths;
    }

    /**
     * An empty or all-zero string returns "0" rather than an empty string.
     */
    public String trimLeadingZeros(String source) {
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) != '0') return source.substring(i);
        }
        return "0";
    }

    /**
     * Null becomes empty and is then front-filled with zeros, so null with minLength 3 gives
     * "000".
     */
    public String fitToMinSize(String source, int minLength) {
        if (source == null) {
            source = "";
        }
        StringBuilder sourceBuilder = new StringBuilder(source);
        while (sourceBuilder.length() < minLength) {
            sourceBuilder.insert(0, "0");
        }
        source = sourceBuilder.toString();
        return source;
    }

    private final char[] hexArray = "0123456789ABCDEF".toCharArray();

}
