/*
 * Checks the app lifecycle hooks. Before any ad type is initialised they return false; after the
 * video ad and full banner are initialised they return true and send their logs. The install,
 * device-info and launch logs are expected once each, while every pause is logged, and the
 * first-launch flag in shared preferences ends false.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends LibadTestBase {

    @Test
    public void launchLogsGoOutOncePauseAndExitEachTime() throws Exception {
        assertFalse(MadAdManager.onAppLifeCycleStart());
        assertFalse(MadAdManager.onAppLifeCyclePause());
        assertFalse(MadAdManager.onAppLifeCycleExit());

        MadAdManager.initVideoAd(host, "demo-app", true);
        MadAdManager.initFullBanner(host, "demo-app", true);
        assertTrue(MadAdManager.onAppLifeCycleStart());
        assertTrue(MadAdManager.onAppLifeCyclePause());
        // Two pauses are expected to give two Pause logs, checked below.
        assertTrue(MadAdManager.onAppLifeCyclePause());
        assertTrue(MadAdManager.onAppLifeCycleExit());
        await("the exit log", () -> received("POST /App/Exit", "demo-app") == 1);

        assertEquals(1, received("POST /App/Inst", "demo-app"));
        assertEquals(1, received("POST /di", "\"OSV\":\"35\""));
        // The device is told apart by the hash of its ANDROID_ID
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ANDROID_ID.getBytes());
        // %064x prints the 32 hash bytes as 64 hex digits with leading zeros, so the expected DUID
        // matches even when the hash starts with a zero byte. BigInteger(1, hash) keeps the value
        // positive.
        assertEquals(1, received("POST /App/Exec", String.format("\"DUID\":\"%064x\"", new BigInteger(1, hash))));
        assertEquals(2, received("POST /App/Pause"));
        // The next launch is no first launch
        assertFalse(app.getSharedPreferences("MAD_SDK_PREF", Context.MODE_PRIVATE).getBoolean("MAD_PREF_IS_FIRST_LAUNCHING", true));
    }
}
