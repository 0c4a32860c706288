package com.pelvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.LayoutInflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import pelvarix.Logger;
import pelvarix.ResourceResolver;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Logger writes under "Pelvarix/" plus the tag it is given, so a log of "UtilsTest" lands
     * under this tag.
     */
    private static final String TAG = "Pelvarix/UtilsTest";

    @Before
    public void clearLog() {
        // The exact-count assertions below must see only this test's log entries.
        ShadowLog.clear();
    }

    @After
    public void restoreLogging() {
        // The logging level is global static state, so it is turned back on to keep a failing test
        // from silencing the tests that follow.
        Utils.on();
    }

    @Test
    public void offSilencesTheLogAndOnBringsItBack() {
        Utils.off();
        Logger.error("UtilsTest", "hidden");
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
        // The in-read ad view logs as it is inflated; off silences that too.
        android.content.Context context = RuntimeEnvironment.getApplication();
        LayoutInflater.from(context).inflate(
                ResourceResolver.getIdentifier(context, "layout", "vpon_inread_ad_container"), null);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("onFinishInflate")));

        Utils.on();
        Logger.debug("UtilsTest", "shown");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }

    @Test
    public void onSLetsOnlyTheSummaryThrough() {
        // onS passes info and drops debug, so only the second call below is logged.
        Utils.onS();
        Logger.debug("UtilsTest", "detail");
        Logger.info("UtilsTest", "summary");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        assertEquals(1, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("summary", logs.get(0).msg);
    }
}
