package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.c.a.b.d_2;
import com.galnovio.wonderfie.util.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
