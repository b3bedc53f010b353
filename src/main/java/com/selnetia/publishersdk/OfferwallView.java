/*
 * Shows the offerwall page from an OfferwallResponse in a WebView with JavaScript enabled. Normal
 * page loads show and hide the host's progress indicator. A link to a store app page is taken as
 * an offer click: the view records a download reservation, starts the SDK's payload timer and
 * hands the link to the system through an ACTION_VIEW intent instead of loading it.
 */
package com.selnetia.publishersdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnetia.publishersdk.interfaces.ProgressDisplay;
import com.selnetia.publishersdk.messages.OfferwallResponse;

/**
 * Shows the offerwall page. A link to an app's store page is an offer click: it reserves the
 * download, so that the conversion polling reports the app once it is installed, and opens the
 * store.
 */
public class OfferwallView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public OfferwallView(Context context, OfferwallResponse offerwall, final ProgressDisplay progressDisplay) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other address itself.
                if (!url.startsWith("market://") && !url.startsWith("https://play.google.com/store/apps/")) {
                    return false;
                }
                // commit writes synchronously. The reservation time and its count, reset to 0, are
                // stored before the timer starts and before the store page opens.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit()
                        .putLong("ayet_last_dl_reservation", System.currentTimeMillis())
                        .putLong("ayet_last_dl_reservation_count", 0)
                        .commit();
                AyetSdk.startPayloadTimer();
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // true tells the WebView not to load the store link itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDisplay.showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDisplay.hideProgressDialog();
            }
        });
        loadUrl(offerwall.getOfferwall_url());
    }
}
