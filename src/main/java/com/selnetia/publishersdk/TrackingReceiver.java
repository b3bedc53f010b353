/*
 * Turns an incoming broadcast into an install report off the main thread. onReceive delegates to
 * the static trackInstall, which also accepts any context and intent directly. trackInstall starts
 * a local AsyncTask whose background step flattens the intent's String extras into a query string.
 * It saves that string in the default shared preferences and then passes it to ApiClient.request.
 */
package com.selnetia.publishersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;

import unnamed.ApiClient;

// Stores the broadcast's string extras and reports them as an install event.
public class TrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        trackInstall(context, intent);
    }


    public static void trackInstall(Context context, Intent intent) {

        class InstallTracker extends AsyncTask<Void, Void, Boolean> {
            Context appContext;
            Intent intent;

            public InstallTracker(Context appContext, Intent intent) {
                this.appContext = appContext;
                this.intent = intent;
            }

            protected Boolean sendInstallEvent(Void... args) {
                try {
                    String uri = "";
                    // Non-String extras are skipped, and each String pair is URL-encoded and
                    // appended with a leading &, so extras a="x y" and b=5 give "&a=x+y".
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        if (value instanceof String) {
                            uri = uri + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(intent.getExtras().getString(key), "UTF-8");
                        }
                    }

                    // Save locally
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("ayet_install_receiver", uri);
                    // commit blocks until the value is written, and here it runs on the background
                    // thread rather than the main one.
                    editor.commit();

                    Log.i("AyetSdk", "trackingInstall");
                    ApiClient.request(appContext, "S2s/sdk_neo/install", uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Any exception, including an intent with no extras, is only printed, so the task
                // reports true in every case.
                return true;
            }


            @Override
            protected Boolean doInBackground(Void... arg0) {
                return sendInstallEvent();
            }
        }

        new InstallTracker(context, intent).execute();
    }

}
