/*
 * Shows the studio page in a WebView and gives it a JavaScript bridge named "Pocket" whose methods
 * call PocketExportClient and return JSON text. Most calls send the WebView's cookie for the
 * client's endpoint. activate and refresh send only their arguments. Every reply is either
 * {"status","body"} taken from the client's Result or {"error", message} when the call throws, so
 * the page never receives a Java exception.
 */
package com.beldatra.tattoobooking;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        WebView web = findViewById(R.id.web);
        // Without JavaScript the page could not call the bridge at all.
        web.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge through this global name, and MainActivityTest looks the
        // interface up by the same name.
        web.addJavascriptInterface(new Pocket(), "Pocket");
        web.loadUrl(PocketExportClient.STUDIO_URL);
    }

    public static final class Pocket {
        private static String cookie() {
            // CookieManager returns null when no cookie is stored for that URL, so the client may
            // receive a null cookie.
            return CookieManager.getInstance().getCookie(PocketExportClient.ENDPOINT);
        }

        private static String json(Callable<PocketExportClient.Result> call) {
            try {
                PocketExportClient.Result r = call.call();
                // Map.of rejects null values, so a Result with a null field throws here and is
                // reported through the catch below.
                return new JSONObject(Map.of("status", r.status, "body", r.body)).toString();
            } catch (Exception e) {
                // An exception with no message gives the text "null" rather than a null value,
                // which Map.of would reject.
                return new JSONObject(Map.of("error", String.valueOf(e.getMessage()))).toString();
            }
        }

        /**
         * WebView only exposes methods carrying this annotation, and it calls them on its own
         * background thread rather than the UI thread.
         */
        @JavascriptInterface
        public String export() { return json(() -> PocketExportClient.download(cookie())); }

        @JavascriptInterface
        public String access() { return json(() -> PocketExportClient.send(cookie(), PocketExportClient.Action.ACCESS)); }

        @JavascriptInterface
        public String selfLicense(String device) { return json(() -> PocketExportClient.selfLicense(cookie(), device)); }

        @JavascriptInterface
        public String activate(String code, String device) { return json(() -> PocketExportClient.activate(code, device)); }

        @JavascriptInterface
        public String refresh(String token, String device) { return json(() -> PocketExportClient.refresh(token, device)); }
    }
}
