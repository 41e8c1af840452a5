/*
 * Checks B64 on padding and round trips. Three, two and one input bytes must encode with zero, one
 * and two '=' pads. Short and full byte runs must survive encoding and decoding, and decoding must
 * skip characters outside the alphabet.
 */
package com.brivoza.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class B64Test {

    @Test
    public void roundTripWithOneAndTwoByteTails() {
        assertEquals("TWFu", B64.encode("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", B64.encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TQ==", B64.encode("M".getBytes(StandardCharsets.US_ASCII)));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) all[i] = (byte) i;
        // n from 0 to 5 covers empty input, every tail length and a full group plus tail, using
        // bytes 251 to 255, which are negative as Java bytes.
        for (int n = 0; n <= 5; n++) {
            byte[] part = java.util.Arrays.copyOfRange(all, 251, 251 + n);
            assertArrayEquals(part, B64.decode(B64.encode(part)));
        }
        assertArrayEquals(all, B64.decode(B64.encode(all)));
    }

    @Test
    public void decodeSkipsCharactersOutsideTheAlphabet() {
        assertArrayEquals("Man".getBytes(StandardCharsets.US_ASCII), B64.decode(" TW\nF-u手"));
    }
}
