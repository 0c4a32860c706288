package pelvarix;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Base64;
import java.util.Random;

public class Base64EncoderTest {

    @Test
    public void decodeReadsWhatJavaEncodesWithAndWithoutLineBreaks() {
        // A fixed seed makes any failing length reproducible.
        Random random = new Random(7);
        // Lengths 0 to 119 cover every remainder mod 3, and past 57 bytes (76 characters) the MIME
        // encoder breaks lines.
        for (int length = 0; length < 120; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            assertArrayEquals(data, Base64Encoder.decode(Base64.getEncoder().encodeToString(data)));
            assertArrayEquals(data, Base64Encoder.decode(Base64.getMimeEncoder().encodeToString(data)));
            assertArrayEquals(data, Base64Encoder.decode(new String(Base64Encoder.encode(data, true))));
        }
    }
}
