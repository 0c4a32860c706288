package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {

    /**
     * 16 ASCII bytes, an AES-128 key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void encryptedTextDecryptsBackWithoutLineBreaks() throws Exception {
        // Long enough that a line-wrapping encoder would break the output.
        String text = "udid=abc&loc=25.03,121.56&ts=1700000000&padding-to-pass-seventy-six-characters";

        // encrypt takes the key as a Base64 string, not as raw bytes.
        String out = AesUtil.encrypt(Base64.getEncoder().encodeToString(KEY), text);

        // The 78-byte text pads to 80 bytes, which is 108 Base64 characters, past the 76 at which
        // MIME encoding wraps.
        assertFalse(out.contains("\n") || out.contains("\r"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // This decrypts with the settings encrypt is expected to use: CBC, PKCS7 padding and a
        // 16-byte IV of zeros.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        assertEquals(text, new String(cipher.doFinal(Base64.getDecoder().decode(out))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void keyThatIsNot16BytesThrows() throws Exception {
        // "short key" is 9 bytes, so encrypt must reject it.
        AesUtil.encrypt(Base64.getEncoder().encodeToString("short key".getBytes()), "text");
    }
}
