/*
 * Activity opened from a trigger notification. Both onCreate and onNewIntent pass the intent to
 * showPage. showPage looks the trigger up by the cosnot.id extra and, when a page URL can be
 * built, shows it in a new WebView. In every other case the activity finishes.
 */
package com.valtatec.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Opened from a trigger notification: reports the opening and shows the trigger's page, if it has
 * a URL page.
 */
public class valtatecNotification extends Activity {
    private static final String TAG = "valtatecNotification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent now shown.
        setIntent(intent);
        showPage(intent);
    }

    private void showPage(Intent intent) {
        JSONObject trigger = Triggers.execPage(intent.getStringExtra("cosnot.id"));
        try {
            if (trigger != null) {
                // getJSONObject and getString throw when page, url or tid is missing, which leads
                // through the catch to finish.
                String url = Triggers.buildTriggerUrl(trigger.getJSONObject("page").getString("url"), trigger.getString("tid"));
                Cos.log(TAG, "Showing trigger page " + url);
                WebView webView = new WebView(this);
                setContentView(webView);
                webView.loadUrl(url);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for a null trigger or any failure, so the activity does not stay open without
        // content.
        finish();
    }
}
