/*
 * Starts MainActivity under Robolectric against the local Studio server and calls each Pocket
 * bridge method directly, checking the JSON text the page would receive. Export and access succeed
 * for session sid=s1, while the three license calls come back as 403 LICENSE_REFUSED.
 */
package com.beldatra.tattoobooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * 64 characters is a device id the client accepts; "ABC" is rejected with BAD_DEVICE in
     * PocketExportClientTest.
     */
    private static final String DEVICE = "0".repeat(64);
    private static final String REFUSED = "{\"error\":\"LICENSE_REFUSED\"}";
    private WebView web;
    private MainActivity.Pocket pocket;

    @Before
    public void start() {
        // Reading Studio.URL first runs Studio's static initializer, which starts the server and
        // sets studio.url before the activity is built. The stub maps sid=s1 to a studio with 3
        // clients and pocket access.
        CookieManager.getInstance().setCookie(Studio.URL, "sid=s1");
        web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web);
        // Takes the exact object the activity registered, so the test goes through the same Pocket
        // instance the page would use.
        pocket = (MainActivity.Pocket) shadowOf(web).getJavascriptInterface("Pocket");
    }

    /**
     * Only fits success replies; error replies carry no status or body field.
     */
    private static void assertReply(int status, String body, String reply) throws Exception {
        JSONObject o = new JSONObject(reply);
        assertEquals(status, o.getInt("status"));
        assertEquals(body, o.getString("body"));
    }

    @Test
    public void startLoadsTheStudio() {
        assertEquals(Studio.URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void exportReturnsTheStudioData() throws Exception {
        assertReply(200, "{\"clients\":3}", pocket.export());
        // Without the session cookie the stub answers 401 NO_SESSION, which comes back as a status
        // rather than an error.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(401, new JSONObject(pocket.export()).getInt("status"));
    }

    @Test
    public void accessReturnsPocketAccess() throws Exception {
        assertReply(200, "{\"access\":true}", pocket.access());
    }

    @Test
    public void selfLicenseIsRefused() throws Exception {
        assertReply(403, REFUSED, pocket.selfLicense(DEVICE));
    }

    @Test
    public void activateIsRefused() throws Exception {
        assertReply(403, REFUSED, pocket.activate("ABCDE-12345-FGHIJ-67890", DEVICE));
        // "abc" fails the client's own input check, so json() returns the exception message
        // instead of a status.
        assertEquals("BAD_INPUT", new JSONObject(pocket.activate("abc", DEVICE)).getString("error"));
    }

    @Test
    public void refreshIsRefused() throws Exception {
        // This token passes the client's shape check, while "short.token" is rejected with
        // BAD_INPUT in PocketExportClientTest.
        assertReply(403, REFUSED, pocket.refresh("abcdefghij." + "x".repeat(40), DEVICE));
    }
}
