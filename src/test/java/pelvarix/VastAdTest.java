package pelvarix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    @Test
    public void parsesVastDurationsIntoMilliseconds() throws Exception {
        VastAd vast = new VastParser("<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<Duration> 00:01:30.5 </Duration><TrackingEvents>"
                + "<Tracking event=\"progress\" offset=\"01:02:03\">http://localhost/p</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>").parse(new VastAd());

        // Surrounding spaces are ignored, and ".5" is half a second: 90 s plus 500 ms is 90500.
        assertEquals(90500, vast.parseDuration(vast.getDuration()), 0);
        // An offset without a fraction still parses: 1 h, 2 min and 3 s is 3723000 ms.
        assertEquals(3723000, vast.getTrackingEventsOfType("progress").get(0).getOffsetMillis(), 0);
        // null, bare seconds and mm:ss all give 0; only hh:mm:ss with an optional fraction is
        // parsed.
        assertEquals(0, vast.parseDuration(null), 0);
        assertEquals(0, vast.parseDuration("90"), 0);
        assertEquals(0, vast.parseDuration("01:30"), 0);
    }
}
