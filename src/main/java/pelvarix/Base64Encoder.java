/*
 * Converts bytes to standard Base64 text and back with '=' padding. encode turns each 3 input
 * bytes into 4 characters and can add CRLF after every 76 characters. decode skips anything
 * outside the table, so it reads encode's output with or without line breaks.
 */
package pelvarix;

import java.util.Arrays;

final public class Base64Encoder {
   private static final char[] ENCODE_TABLE =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    private static final int[] DECODE_TABLE = new int[256];

    static {
        Arrays.fill(DECODE_TABLE, -1);
        int nEncodeLength = ENCODE_TABLE.length;
        for (int i = 0; i < nEncodeLength; i++) {
            DECODE_TABLE[ENCODE_TABLE[i]] = i;
        }
        // '=' decodes as 0 so padding passes decode's filter and adds zero bits; decode counts it
        // separately to shorten the result.
        DECODE_TABLE['='] = 0;
    }

    public static final byte[] encode(byte[] data, boolean lineBreaks) {
        byte[] baResult = new byte[0];
        int nRestBytes = 0;
        int nDataLength = data != null ? data.length : 0;

        if (nDataLength == 0) {
            return baResult;
        }

        int nLoopLength = nDataLength / 3 * 3;
        int nEffectiveSize;
        int nLastLineLength = 0;

        // Allows 4 characters per started 3-byte group plus 2 bytes per CRLF, one for each full 76
        // characters except at the very end. For 58 bytes: 20 groups give 80 characters, (80 - 1)
        // / 76 = 1 break, so 82 bytes.
        baResult = new byte[(nEffectiveSize = ((nDataLength - 1) / 3 + 1) << 2) +
                (lineBreaks ? (((nEffectiveSize - 1) / 76) << 1) : 0)];

        int n = 0;
        int result = 0;
        int b0 = 0;
        int b1 = 0;
        int b2 = 0;
        int b3 = 0;

        for (n = 0, result = 0; n < nLoopLength;) {
            b0 = data[n++] & 0xFF;
            b1 = data[n++] & 0xFF;
            b2 = data[n++] & 0xFF;
            b3 = (b0 << 16) | (b1 << 8) | b2;

            baResult[result++] = (byte) ENCODE_TABLE[(b3 >>> 18) & 0x3F];
            baResult[result++] = (byte) ENCODE_TABLE[(b3 >>> 12) & 0x3F];
            baResult[result++] = (byte) ENCODE_TABLE[(b3 >>> 6) & 0x3F];
            baResult[result++] = (byte) ENCODE_TABLE[b3 & 0x3F];

            // 19 groups of 4 make a 76-character line; the length test drops a break that would
            // fall after the last character, as with exactly 57 input bytes.
            if ((lineBreaks)&&((++nLastLineLength) == 19) && (result < (baResult.length - 2))) {
                baResult[result++] = '\r';
                baResult[result++] = '\n';
                nLastLineLength = 0;
            }
        }

        if ((nRestBytes = nDataLength - nLoopLength) > 0) {
            // Packs the 1 or 2 leftover bytes into bits 17 to 2, read as three 6-bit groups. For
            // the single byte 77: (77 << 10) >> 12 = 19 and (77 & 3) << 4 = 16, then two '='.
            b0 = ((data[nLoopLength] & 0xFF) << 10);
            if (nRestBytes == 2) {
                b0 |= ((data[nDataLength - 1] & 0xFF) << 2);
            }

            baResult[baResult.length - 4] =
                    (byte) ENCODE_TABLE[(b0 >> 12)];
            baResult[baResult.length - 3] =
                    (byte) ENCODE_TABLE[((b0 >>> 6) & 0x3F)];
            baResult[baResult.length - 2] =
                    (nRestBytes == 2) ? (byte) ENCODE_TABLE[((b0 & 0x3F))] : (byte) '=';
            baResult[baResult.length - 1] = '=';
        }
        return baResult;
    }

    /**
     * Decodes Base64 text. Characters outside the alphabet (such as the CRLF line breaks encode
     * writes) are skipped; trailing '=' padding only shortens the result.
     */
    public static final byte[] decode(String data) {
        int nDataLength = data != null ? data.length() : 0;
        int[] values = new int[nDataLength];
        int nValues = 0;
        int nPadding = 0;

        for (int i = 0; i < nDataLength; i++) {
            char c = data.charAt(i);
            if (c < DECODE_TABLE.length && DECODE_TABLE[c] != -1) {
                if (c == '=') {
                    nPadding++;
                }
                values[nValues++] = DECODE_TABLE[c];
            }
        }

        // Each character carries 6 bits; whole bytes only, minus one byte per padding character.
        // For example, "TWE=" gives 4 * 6 / 8 - 1 = 2 bytes.
        int nResultLength = Math.max(nValues * 6 / 8 - nPadding, 0);
        byte[] baResult = new byte[nResultLength];

        int buffer = 0;
        int nBits = 0;
        int result = 0;
        // Each value shifts 6 bits into buffer; once 8 or more are held, the top 8 become a byte
        // and are masked off. The result < nResultLength test drops padding bits, so "TWE=" stops
        // after 2 of a possible 3 bytes.
        for (int i = 0; i < nValues && result < nResultLength; i++) {
            buffer = (buffer << 6) | values[i];
            nBits += 6;
            if (nBits >= 8) {
                nBits -= 8;
                baResult[result++] = (byte) (buffer >>> nBits);
                buffer &= (1 << nBits) - 1;
            }
        }
        return baResult;
    }
}
