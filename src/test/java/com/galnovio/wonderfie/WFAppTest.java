/*
 * Checks that the application object Robolectric builds from the manifest is the one
 * WFApp.getInstance returns, that its setup ran, and that config.ini from the assets is read. The
 * second test sets the Debug section's debug flag to true in the live Properties, logs a warning,
 * and resets it in finally so later reads see false again.
 */
package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WFAppTest {
    @Test
    public void applicationStartsAndReadsConfig() {
        // The manifest names WFApp; its onCreate sets up the image loader.
        WFApp app = (WFApp) RuntimeEnvironment.getApplication();
        assertSame(app, WFApp.getInstance());
        assertTrue(d_2.a().isInited());
        // config.ini comes from the assets: [Debug] debug=false.
        assertEquals("false", ConfigManager.getInstance().getString("Debug", "debug"));
        assertEquals(false, app.isDebug());
    }

    @Test
    public void inDebugModeTheLogGetsTheMessage() {
        Properties debug = ConfigManager.getInstance().getProperties("Debug");
        // getProperties returns the object the config holds, so setting a value here changes what
        // AppLog reads.
        debug.setProperty("debug", "true");
        try {
            AppLog.warn(WFAppTest.class, "hello");
        } finally {
            debug.setProperty("debug", "false");
        }
        // The message is prefixed with the calling class's simple name and method in brackets,
        // under the tag "hv".
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("hv").get(0);
        assertEquals("[WFAppTest:inDebugModeTheLogGetsTheMessage] : hello", item.msg);
    }
}
