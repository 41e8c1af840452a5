/*
 * Converts between byte arrays and standard Base64 text with '=' padding, using a 64-character
 * alphabet and a reverse table built once in the static initializer. Encoding packs three bytes
 * into 24 bits and emits four 6-bit characters; decoding gathers 6 bits per recognised character
 * and emits a byte once 8 are buffered.
 */
package com.brivoza.watch;

public final class B64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Reverse table indexed by character code; -1 marks anything outside the alphabet, so decode
     * can skip it.
     */
    private static final int[] LOOKUP = new int[128];

    static {
        for (int i = 0; i < LOOKUP.length; i++) LOOKUP[i] = -1;
        for (int i = 0; i < ALPHABET.length; i++) LOOKUP[ALPHABET[i]] = i;
    }

    private B64() {}

    public static String encode(byte[] input) {
        if (input == null) return "";
        StringBuilder out = new StringBuilder(((input.length + 2) / 3) * 4);
        int i;
        for (i = 0; i + 2 < input.length; i += 3) {
            int n = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8) | (input[i + 2] & 0xff);
            out.append(ALPHABET[(n >>> 18) & 0x3f]);
            out.append(ALPHABET[(n >>> 12) & 0x3f]);
            out.append(ALPHABET[(n >>> 6) & 0x3f]);
            out.append(ALPHABET[n & 0x3f]);
        }
        // One or two leftover bytes are zero-filled to 24 bits; e.g. 0x4D 0x61 give n = 0x4D6100,
        // emitting T, W, E and one '='.
        int remaining = input.length - i;
        if (remaining == 1) {
            int n = (input[i] & 0xff) << 16;
            out.append(ALPHABET[(n >>> 18) & 0x3f]);
            out.append(ALPHABET[(n >>> 12) & 0x3f]);
            out.append("==");
        } else if (remaining == 2) {
            int n = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8);
            out.append(ALPHABET[(n >>> 18) & 0x3f]);
            out.append(ALPHABET[(n >>> 12) & 0x3f]);
            out.append(ALPHABET[(n >>> 6) & 0x3f]);
            out.append('=');
        }
        return out.toString();
    }

    public static byte[] decode(String input) {
        if (input == null || input.isEmpty()) return new byte[0];
        int end = input.length();
        while (end > 0 && input.charAt(end - 1) == '=') end--;
        // Four characters carry three bytes; e.g. "TWE=" trims to 3 characters, so 3*3/4 = 2
        // bytes.
        byte[] output = new byte[end * 3 / 4];
        int buffer = 0;
        int bits = 0;
        int written = 0;
        for (int i = 0; i < end; i++) {
            char ch = input.charAt(i);
            // Characters outside the alphabet are skipped
            if (ch >= 128) continue;
            int value = LOOKUP[ch];
            if (value < 0) continue;
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                if (written < output.length) output[written++] = (byte) ((buffer >>> bits) & 0xff);
            }
        }
        // Skipped characters leave fewer bytes than estimated, so the array is cut to what was
        // written.
        if (written == output.length) return output;
        byte[] result = new byte[written];
        System.arraycopy(output, 0, result, 0, written);
        return result;
    }
}
