/*
 * Encrypts data with AES in CBC mode with PKCS7 padding under a 16-byte key. The string overload
 * decodes the Base64 key, encrypts the text's bytes in the platform default charset, and returns
 * the ciphertext as unwrapped Base64 text.
 */
package pelvarix;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    // key is Base64-encoded; the result is Base64 without line wraps
    public static String encrypt(String key, String cleartext) throws Exception {
        byte[] rawKey = Base64Encoder.decode(key);
        // getBytes() with no argument uses the platform default charset.
        byte[] input = cleartext.getBytes();
        byte[] encrypted = encrypt(rawKey, input);
        return new String(Base64Encoder.encode(encrypted, false));
    }

    public static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        // Only 16-byte keys are accepted, which makes this AES-128, so a Base64 key passed to the
        // string overload must decode to exactly 16 bytes.
        if (raw.length != 16) {
            throw new IllegalArgumentException("Key length should be 16.");
        }
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        byte[] zeroIV = new byte[16];
        Arrays.fill(zeroIV, (byte) 0x00);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(zeroIV);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        return cipher.doFinal(clear);
    }
}
