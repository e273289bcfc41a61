/*
 * Checks that each answer of the ad server, and a refused connection, reaches the listener as one
 * failure callback carrying a particular ErrDesc. errorOf initialises MadClient for an app id,
 * requests one ad type and returns the first callback recorded, and the tests call it in turn.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest extends LibadTestBase {

    /** The one callback that a request of this app and type ends in. */
    private String errorOf(String appId, String adType) throws Exception {
        // Clearing first makes events.get(0) the callback of this request, not one left from an
        // earlier call in the same test.
        events.clear();
        MadClient.init(app, appId);
        MadClient.reqAd(adType, null);
        // The answer comes on a background thread, so await idles the main looper until an event
        // is recorded, failing after 500 rounds of 20 ms.
        await("the callback of " + appId, () -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void serverAnswersMapToErrDesc() throws Exception {
        assertEquals("onFailToInit ERR_INVALID_APP", errorOf("unknown-app", "Popup_P"));
        assertEquals("onFailToReceiveAd ERR_NO_ASSIGNED_AD", errorOf("empty-app", "Banner_N"));
        assertEquals("onFailToReceiveAd ERR_ETC", errorOf("code-app", "Popup_P"));
        assertEquals("onFailToReceiveAd ERR_RES_NOT_FOUND", errorOf("empty-app", "Popup_P"));
        // The failure is also expected to be posted to the log server with code 2003 and the app
        // id; it goes out after the callback, hence the wait.
        await("the empty list's error log", () -> received("POST /AD/Error", "empty-app", "2003") == 1);
        assertEquals("onFailToReceiveAd ERR_PARAM_PARSING_FAIL", errorOf("text-app", "Popup_P"));
        await("the parse error log", () -> received("POST /AD/Error", "text-app", "2002") == 1);
    }

    @Test
    public void refusedConnectionIsConnFail() throws Exception {
        // Stopping closes both ports so the connection is refused; the finally restarts the server
        // even when the assertion fails.
        AdServer.stop();
        try {
            assertEquals("onFailToReceiveAd ERR_CONN_FAIL", errorOf("demo-app", "Popup_P"));
        } finally {
            AdServer.start();
        }
    }
}
