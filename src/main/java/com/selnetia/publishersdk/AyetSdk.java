/*
 * Serves as the SDK's static entry point: the init methods store the app key, external ID and
 * balance callback in static fields, register an activity lifecycle monitor, and start a
 * background init request whose answer fills shared preferences and drives the balance callbacks.
 * While the monitor reports the app in the foreground, a one-shot payload timer refreshes user
 * data and re-arms itself through onTaskDone, and a conversion timer re-arms itself to report
 * packages installed shortly before. For video, showVideoAd decodes the flag bits, loadVideo asks
 * the server, and a backfill answer fetches VAST content from each provider in parallel and sends
 * it back in checks at about two seconds, five seconds and after the last provider answers; an
 * AtomicBoolean lets only the first outcome reach the caller. Most state is shared static fields,
 * so init must run before showOfferwall, showVideoAd or the timers are used.
 */
package com.selnetia.publishersdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnetia.publishersdk.interfaces.BalanceDeductCallback;
import com.selnetia.publishersdk.interfaces.ConversionCallback;
import com.selnetia.publishersdk.interfaces.DeductUserBalanceCallback;
import com.selnetia.publishersdk.interfaces.RewardedVideoAsyncCallbackHandler;
import com.selnetia.publishersdk.interfaces.RewardedVideoCallbackHandler;
import com.selnetia.publishersdk.interfaces.TaskCallback;
import com.selnetia.publishersdk.interfaces.UserBalanceCallback;
import com.selnetia.publishersdk.interfaces.VideoAsyncCallbackHandler;
import com.selnetia.publishersdk.interfaces.VideoCallback;
import com.selnetia.publishersdk.interfaces.VideoCallbackHandler;
import com.selnetia.publishersdk.messages.SdkUserBalance;
import com.selnetia.publishersdk.messages.SdkUserData;
import com.selnetia.publishersdk.messages.VideoResponseMessage;
import com.selnetia.publishersdk.models.VastTagReqData;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ApiClient;
import unnamed.ConversionTask;
import unnamed.DeductBalanceTask;
import unnamed.DeviceHelper;
import unnamed.IdEncoder;
import unnamed.RetentionHelper;
import unnamed.VideoAdType;

/**
 * Implements the main functionality of the SDK.
 *
 */
public class AyetSdk implements TaskCallback {

    /**
     * Public static flag used to enable or disable most of the SDK's logs.
     */
    public static boolean LOGS_ENABLED = true;

    public static final boolean DEBUG = false;


    /**
     * This is a singleton instance of `AyetSdk`, used to ensure that only one instance of the SDK is created
     * and used throughout the app.
     */
    private static AyetSdk instance;

    /**
     * This is a private field of type `Application`, used to store a reference to the application
     * in which the SDK is being used.
     */
    private static Application application;

    /**
     * This is a private static field of type `Context`, used to store the context of the application
     * in which the SDK is being used.
     */
    private static Context context;

    /**
     * This is a private static field of type `String`, used to store an external ID associated with the user.
     */
    private static String externalId = "";

    /**
     * This is a private static field of type `SdkUserData`, used to store user data after the initialization
     * process is completed.
     */
    private static SdkUserData userData;

    /**
     * This is a private static field of type `Boolean`, used to track whether the initialization process failed or not.
     */
    private static Boolean initFailed = false;

    /**
     * This is a private static field of type `String`, used to store the app key that identifies the app.
     */
    private static String appKey = "";

    /**
     * This is a private static field of type `UserBalanceCallback`, used to store a callback that
     * is notified when the user's balance is initialized or changes.
     */
    private static UserBalanceCallback balanceCallback;

    /**
     * This code defines two private static timer objects, payloadTimer and conversionTimer, both
     * initialized to null. These timers are used for periodic tasks such as refreshing user data and tracking
     * conversions.
     */
    private static Timer payloadTimer = null;
    /**
     * One-shot timer created by refreshConversions; its task calls refreshConversions(false),
     * which either schedules the next timer or clears this field when the reservation window has
     * ended.
     */
    private static Timer conversionTimer = null;


    /**
     * Number of provider requests of the current backfill that have not answered yet.
     */
    public static int videoPartnerCounter = 0;

    /**
     * Static reference to a video callback.
     */
    public static VideoCallback mVideoCallback = null;

    /**
     * This code defines a private static integer variable called rewardedCurrencyAmount,
     * which is used to store the amount of currency a user will receive when they watch a rewarded video ad.
     */
    private static int rewardedCurrencyAmount;

    // Provider VAST requests of the current backfill.
    private static ArrayList<VastTagReqData> vastTags;

    // Bitwise constants
    public static final int FLAG_SKIPPABLE = 1 << 0;
    /**
     * showVideoAd reads these bits by position with BigInteger.testBit (bit 0 skippable up to bit
     * 5 async); for example FLAG_REWARDED | FLAG_ASYNC is 2 + 32 = 34, which selects the rewarded
     * async path.
     */
    public static final int FLAG_REWARDED = 1 << 1;
    public static final int FLAG_WIFI_ONLY = 1 << 2;
    public static final int FLAG_ORIENTATION_PORTRAIT = 1 << 3;
    public static final int FLAG_ORIENTATION_LANDSCAPE = 1 << 4;
    public static final int FLAG_ASYNC = 1 << 5;
    public static final int FLAG_DEFAULT = 1 << 6;


    /**
     * This is a private static integer variable called `orientation`, which is used to store the video orientation.
     */
    private static int orientation = 0;

    /**
     * This is a protected static instance of the `AppStateMonitor` class, which is used to monitor
     * the application's lifecycle and determine whether the app is in the foreground.
     */
    protected static AppStateMonitor appStateMonitor;

    /**
     * This code defines a private static method called getInstance that is used to obtain the AyetSdk
     * singleton instance. It takes in two parameters: an Application object and a String object that represents
     * an application key.
     */
    private static AyetSdk getInstance(Application app, String appKey) {
        // The instance is created once; only that first call sets the context, and later calls
        // return the same object whatever Application they pass.
        if (instance == null) {
            Context ctx = app.getApplicationContext();
            instance = new AyetSdk();
            // getApplicationContext is requested again in the Activity case, so the stored context
            // is an application-level one in both branches.
            if (ctx instanceof Activity) {
                instance.setContext(ctx.getApplicationContext());
            } else {
                instance.setContext(ctx);
            }
        }
        // The key is only filled while still empty, so once any key is stored, later keys passed
        // to init are ignored. A null or empty argument falls back to the AYET_APP_KEY manifest
        // meta-data.
        if (AyetSdk.appKey == null || AyetSdk.appKey.equals("") || AyetSdk.appKey.length() < 1) {
            if (appKey != null && appKey.length() > 0) {
                AyetSdk.appKey = appKey;
            } else {
                AyetSdk.appKey = readAppKey(AyetSdk.context);
            }
        }
        return instance;

    }

    /**
     * Cancels the user refresh timer and clears the field so startPayloadTimer can create a new
     * one. The refreshConversions(true) call skips the package scan and only schedules a
     * conversion timer when none is pending, so conversion polling goes on while the refresh timer
     * is stopped.
     */
    protected static void stopPayloadTimer() {
        if (payloadTimer != null) {
            payloadTimer.cancel();
            payloadTimer.purge();
            payloadTimer = null;
        }
        refreshConversions(true);
    }

    /**
     * Schedules a single refresh, not a repeating one: the delay is ayet_payload_rt seconds,
     * default 300, so 300,000 ms. The chain continues because refreshUser reports back to
     * onTaskDone, which stops this timer and starts it again while the app is in the foreground. A
     * call while a timer is pending only touches the conversion timer.
     */
    protected static void startPayloadTimer() {
        if (payloadTimer == null) {
            payloadTimer = new Timer();
            payloadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getInstance(AyetSdk.application, AyetSdk.appKey);
                    // Passing the instance as callback sends the result to onTaskDone, which
                    // re-arms this timer.
                    refreshUser(getInstance(AyetSdk.application, AyetSdk.appKey).getContext(), getInstance(AyetSdk.application, AyetSdk.appKey), true);
                }
            }, 1000 * PreferenceManager.getDefaultSharedPreferences(AyetSdk.application.getApplicationContext()).getInt("ayet_payload_rt", 300));
        }
        refreshConversions(true);
    }

    /**
     * Used after a successful conversion so the balance is fetched again about five seconds later
     * instead of waiting for the full payload interval; the payload timer is stopped first and
     * onTaskDone starts it again after this refresh.
     */
    protected static void scheduleDelayedRefresh() {
        stopPayloadTimer();
        // This timer is not kept in a field. Each call creates its own Timer thread, which ends
        // when its single task has run.
        Timer neoTimer = new Timer();
        neoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside its own task ends the Timer thread once this run
                // finishes.
                neoTimer.cancel();
                getInstance(AyetSdk.application, AyetSdk.appKey);
                refreshUser(getInstance(AyetSdk.application, AyetSdk.appKey).getContext(), getInstance(AyetSdk.application, AyetSdk.appKey), true);
            }
        }, 5000);
    }

    /**
     * Each init overload resets the external ID and balance callback, so an init without them
     * clears values from an earlier call. The application must be stored before initSdk, which
     * registers the lifecycle monitor on it.
     */
    public static void init(Application app) {
        getInstance(app, null).setContext(app.getApplicationContext());
        getInstance(app, null).setApplication(app);
        getInstance(app, null).setExternalId("");
        getInstance(app, null).setBalanceCallback(null);
        initSdk(app, getInstance(app, null));
    }

    /**
     * Same as init(Application) but keeps the given external ID, which initSdk saves to
     * preferences.
     */
    public static void init(Application app, String externalId) {
        getInstance(app, null).setContext(app.getApplicationContext());
        getInstance(app, null).setApplication(app);
        getInstance(app, null).setExternalId(externalId);
        getInstance(app, null).setBalanceCallback(null);
        initSdk(app, getInstance(app, null));
    }

    /**
     * The callback receives userBalanceInitialized or initializationFailed once the init request
     * ends, and userBalanceChanged on later refreshes.
     */
    public static void init(Application app, String externalId, UserBalanceCallback callback) {
        getInstance(app, null).setContext(app.getApplicationContext());
        getInstance(app, null).setApplication(app);
        getInstance(app, null).setExternalId(externalId);
        getInstance(app, null).setBalanceCallback(callback);
        initSdk(app, getInstance(app, null));
    }

    /**
     * The given key is used only if no key is stored yet; with a null or empty key the manifest
     * value is read instead.
     */
    public static void init(Application app, String externalId, UserBalanceCallback callback, String appKey) {
        getInstance(app, appKey).setContext(app.getApplicationContext());
        getInstance(app, appKey).setApplication(app);
        getInstance(app, appKey).setExternalId(externalId);
        getInstance(app, appKey).setBalanceCallback(callback);
        initSdk(app, getInstance(app, appKey));
    }

    /**
     * This code defines a private static method called readAppKey that is used to read the app key from the app's manifest file.
     */
    private static String readAppKey(Context ctx) {
        // Returns "" when the meta-data bundle is missing, since the NullPointerException is
        // caught before the assignment, and null when the bundle lacks the key; both cases only
        // log an error.
        String appKey = "";
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            appKey = bundle.getString("AYET_APP_KEY");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
        // The check covers both the null and the empty result.
        if (appKey == null || appKey.equals("") || appKey.length() <= 0) {
            if (LOGS_ENABLED) {
                Log.e("AyetSdk", "AYET_APP_KEY is not declared in AndroidManifest.xml!");
            }
        }
        return appKey;
    }

    /**
     * This initiates the Offerwall activity.
     */
    public static void showOfferwall(Application application) {
        // Passing the current key keeps the stored one; this call only makes sure the instance
        // exists.
        getInstance(application, appKey);

        Context ctx = application.getApplicationContext();


        // appStateMonitor is only assigned in initSdk, so a null here means no init method has
        // run.
        if (appStateMonitor == null) {
            if (LOGS_ENABLED) {
                Log.d("AyetSdk", "Sdk initialization not completed. Call init method first!");
            }
            return;
        }
        // initFailed only turns true after the init response arrives with a non-success status;
        // while that request is still pending, the offerwall opens.
        if (initFailed) {
            if (LOGS_ENABLED) {
                Log.e("AyetSdk", "Sdk initialization not completed. Check if your AYET_APP_KEY is correct.");
            }

            return;
        }

        Intent intent = new Intent(ctx, OfferwallActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
        // context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // Both branches start the activity from an application-level context.
            if (ctx instanceof Activity) {
                ctx.getApplicationContext().startActivity(intent);
            } else {
                ctx.startActivity(intent);
            }
        } catch (Exception ex) {
            if (LOGS_ENABLED) {
                Log.d("AyetSdk", "Sdk setup incomplete. Please check if you added OfferwallActivity to your Android Manifest.");
            }
        }
    }

    /**
     * This method deducts the specified amount from the user's balance and returns the result through a callback.
     *
     * @param context The context in which to deduct the balance.
     * @param amount  The amount to deduct from the user's balance.
     * @param callback    The callback to be invoked with the result of the operation.
     */
    public static void deductUserBalance(Context context, int amount, DeductUserBalanceCallback callback) {
        // Creates the instance if needed so the static context and key are set before the task
        // runs.
        getInstance(AyetSdk.application, AyetSdk.appKey);

        // For amount 50 the body fragment is "&amount=50"; the value is sent as given, with no
        // range check here.
        String postData = "&amount=" + Integer.toString(amount);
        DeductBalanceTask task = new DeductBalanceTask(context, "Offers/sdk_deduct_balance", postData);
        task.execute(new BalanceDeductCallback() {
            @Override
            public void onResult(boolean success, SdkUserData updatedUserData) {
                if (success) {
                    // The server's updated balance is saved before the caller hears success, so
                    // getAvailableBalance already returns the new value in callback.success().
                    saveUserData(context, null, null, updatedUserData);
                    // A null callback means onTaskDone is not called, so this refresh does not
                    // touch the payload timer.
                    refreshUser(context, null, false);
                    if (callback != null) {
                        callback.success();
                    }
                } else if (callback != null) {
                    callback.failed();
                }
            }
        });
    }

    /**
     * These instance accessors read and write the shared static fields; there is one copy of each
     * value whichever object is used.
     */
    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setApplication(Application app) {
        this.application = app;
    }

    private void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    private void setBalanceCallback(UserBalanceCallback callback) {
        AyetSdk.balanceCallback = callback;
    }


    /**
     * Reads the balance saved by saveUserData in the "default" preferences file; -1 means no
     * successful init or refresh has saved a value yet.
     */
    public static int getAvailableBalance(Context context) {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("shared_user_available_currency", -1);
    }

    /**
     * Same rule as getAvailableBalance: -1 until a successful response has been saved.
     */
    public static int getPendingBalance(Context context) {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("shared_user_pending_currency", -1);
    }

    /**
     * Same rule as getAvailableBalance: -1 until a successful response has been saved.
     */
    public static int getSpentBalance(Context context) {
        return context.getSharedPreferences("default", Context.MODE_PRIVATE).getInt("shared_user_spent_currency", -1);
    }

    /**
     * This checks if the SDK has been initialized and if the initialization was successful.
     */
    public static boolean isInitialized() {
        // String.matches needs the whole status to match the pattern, so only the exact word
        // "success" counts.
        return userData != null && userData.getStatus() != null && userData.getStatus().matches("success");
    }


    /**
     * This initializes the SDK. It creates a new instance of the AppStateMonitor class to monitor the app's state,
     * saves the app key and external id to shared preferences and starts the RetentionHelper.
     * It then creates and executes a new instance of the InitTask class and sends the tracking init request.
     */
    private static void initSdk(Context context, TaskCallback cb) {
        // A new monitor is registered on every init call; the field refers to the one from the
        // latest call.
        appStateMonitor = new AppStateMonitor();
        application.registerActivityLifecycleCallbacks(appStateMonitor);
        // Stores the key and external ID in the "default" preferences; the null data argument
        // leaves any saved balance untouched.
        saveUserData(context, appKey, externalId, null);
        new RetentionHelper().initialize(context);
        // Builds the init request in the background and handles its result on the main thread.
        class InitTask extends AsyncTask<Void, Void, Boolean> {

            private Context context;
            private TaskCallback callback;

            public InitTask(Context context, TaskCallback callback) {
                this.context = context;
                this.callback = callback;
            }

            /**
             * Runs on a background thread, so network access and the synchronous commit below are
             * allowed here.
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
                    // The install referrer is read from the default shared preferences and sent
                    // URL-encoded only when non-empty.
                    String installRef = sharedPreferences.getString("ayet_install_receiver", "");
                    String postData = "";
                    if (installRef.length() > 0) {
                        postData = "&install_referrer=" + URLEncoder.encode(installRef, "UTF-8");
                    }
                    String rawJson = ApiClient.request(context, "Offers/sdk_init", postData);
                    // A null body counts as a network failure and leads to initializationFailed in
                    // onPostExecute.
                    if (rawJson == null) {
                        return false;
                    }
                    AyetSdk.userData = new Gson().fromJson(rawJson, SdkUserData.class);
                    // A null status throws inside getStatus().matches, which the catch turns into
                    // false; a non-success status returns true here and is rejected again in
                    // onPostExecute.
                    if (AyetSdk.userData == null || !AyetSdk.userData.getStatus().matches("success")) {
                        AyetSdk.initFailed = true;
                        if (AyetSdk.LOGS_ENABLED) {
                            Log.e("AyetSdk", "init() failed - please check your internet connection and verify that AYET_APP_KEY is correctly set in AndroidManifest.xml!");
                        }
                    } else {
                        AyetSdk.initFailed = false;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AyetSdk.context.getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();

                        // Only non-negative values are stored, so a negative field leaves the
                        // previous value or the default in place. The defaults used elsewhere are
                        // 1200 s for ct, 15 s for pt, 300 s for rt, 40 s for vt and 0 for vr.
                        if (AyetSdk.userData.getPayload_ct() >= 0) {
                            editor.putInt("ayet_payload_ct", AyetSdk.userData.getPayload_ct());
                        }
                        if (AyetSdk.userData.getPayload_pt() >= 0) {
                            editor.putInt("ayet_payload_pt", AyetSdk.userData.getPayload_pt());
                        }
                        if (AyetSdk.userData.getPayload_rt() >= 0) {
                            editor.putInt("ayet_payload_rt", AyetSdk.userData.getPayload_rt());
                        }
                        if (AyetSdk.userData.getPayload_vr() >= 0) {
                            editor.putInt("ayet_payload_vr", AyetSdk.userData.getPayload_vr());
                        }
                        if (AyetSdk.userData.getPayload_vt() >= 0) {
                            editor.putInt("ayet_payload_vt", AyetSdk.userData.getPayload_vt());
                        }
                        // commit writes synchronously, so the timers started after this task
                        // already see the new intervals.
                        editor.commit();

                        // A value of 1 makes the app list be sent from this background thread.
                        if (AyetSdk.userData.getPayload_al() == 1) {
                            sendAppList();
                        }
                        // Setting the one-time values to -1 leaves the stored preferences as the
                        // only place that keeps them.
                        AyetSdk.userData.setPayload_al(-1);
                        AyetSdk.userData.setPayload_ct(-1);
                        AyetSdk.userData.setPayload_pt(-1);
                        AyetSdk.userData.setPayload_rt(-1);
                        AyetSdk.userData.setPayload_vr(-1);
                        AyetSdk.userData.setPayload_vt(-1);

                    }
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }

            /**
             * Runs on the main thread, so the balance callbacks are delivered there.
             */
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);

                if (result) {
                    // The status is checked again because doInBackground returns true even when
                    // initFailed was set.
                    if (AyetSdk.userData != null && AyetSdk.userData.getStatus() != null && AyetSdk.userData.getStatus().equals("success")) {

                        AyetSdk.saveUserData(context, AyetSdk.appKey, AyetSdk.externalId, AyetSdk.userData);

                        // Copied here so getRewardedVideoCurrencyAmount returns it after a
                        // successful init.
                        AyetSdk.rewardedCurrencyAmount = AyetSdk.userData.getRewarded_video_currency_amount();
                        if (AyetSdk.balanceCallback != null) {
                            AyetSdk.balanceCallback.userBalanceInitialized(new SdkUserBalance(AyetSdk.userData.getAvailable_currency(), AyetSdk.userData.getSpent_currency(), AyetSdk.userData.getPending_currency()));

                        }

                        if (AyetSdk.userData != null && AyetSdk.userData.isCheckRetention()) {
                            new RetentionHelper().checkRetention(context);
                        }

                        // The first refresh passes the instance as callback, so its onTaskDone
                        // starts the payload timer cycle.
                        AyetSdk.refreshUser(AyetSdk.context, AyetSdk.getInstance(application, appKey), true);

                    } else {
                        if (AyetSdk.balanceCallback != null) {
                            AyetSdk.balanceCallback.initializationFailed();
                        }
                    }
                } else {
                    if (AyetSdk.balanceCallback != null) {
                        AyetSdk.balanceCallback.initializationFailed();
                    }
                }

            }
        }


        // AsyncTask.execute queues tasks on one serial executor, so the tracking init task runs
        // after InitTask's background work has finished.
        new InitTask(context, cb).execute();
        trackingInit(AyetSdk.context);
    }

    /**
     * This method is private and static, and it is used to send a list of the user's apps to a server.
     * It retrieves the list of installed apps from the user's device using PackageManager and sends it to a specific
     * endpoint using the ApiClient.request() method.
     */

    private static void sendAppList() {
        // Builds one query string with parallel array parameters per installed package: name, ms
        // since first install, ms since last update and version code. For a package installed
        // 10000 ms ago the install entry is "&ipkg_i[]=10000".
        String output = "";
        List<PackageInfo> pkgList = application.getPackageManager().getInstalledPackages(0);
        // One timestamp is taken for all packages so their ages are measured from the same moment.
        long now = System.currentTimeMillis();
        for (PackageInfo pkgInfo : pkgList) {
            try {
                String pkg = URLEncoder.encode(pkgInfo.packageName, "UTF-8");
                if (pkg == null || pkg.length() == 0) {
                    pkg = "0";
                }
                output = output + "&ipkg[]=" + pkg;
                String iInstall = now - pkgInfo.firstInstallTime + "";
                iInstall = URLEncoder.encode(iInstall, "UTF-8");
                output = output + "&ipkg_i[]=" + iInstall;
                String iUpdate = now - pkgInfo.lastUpdateTime + "";
                iUpdate = URLEncoder.encode(iUpdate, "UTF-8");
                if (iUpdate == null || iUpdate.length() == 0) {
                    iUpdate = "0";
                }
                output = output + "&ipkg_u[]=" + iUpdate;
                String iVersion = pkgInfo.versionCode + "";
                iVersion = URLEncoder.encode(iVersion, "UTF-8");
                if (iVersion == null || iVersion.length() == 0) {
                    iVersion = "0";
                }
                output = output + "&ipkg_v[]=" + iVersion;
            } catch (Exception ex) {

            }
        }

        // Sends the built string in the background; the request result is not used.
        class SendAppListTask extends AsyncTask<Void, Void, Boolean> {

            private Context context;
            private String appList;

            public SendAppListTask(Context context, String appList) {
                this.context = context;
                this.appList = appList;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                ApiClient.request(context, "Offers/sdk_send_al", appList);
                return true;
            }
        }

        // The context here is the static AyetSdk.context field.
        new SendAppListTask(context, output).execute();
    }

    /**
     * This code refreshes the 'conversions' for the installed apps of a user,
     * and creates/cancels a timer task to periodically refresh the conversions.
     *
     */
    private static synchronized void refreshConversions(boolean fromTimer) {
        // synchronized on the class, so timer runs and calls from the start and stop paths cannot
        // interleave. fromTimer true skips the scan and only makes sure a timer is pending; false
        // is passed by the timer task and runs one scan.
        if (!fromTimer) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
            // Example: a reservation stored 600 s ago with ayet_payload_ct 1200 gives delta
            // 600,000 ms below maxDelta 1,200,000 ms, so the scan runs. With no stored time, last
            // is 0, delta is the whole epoch time, and the else branch ends polling.
            long last = sharedPreferences.getLong("ayet_last_dl_reservation", 0);
            long delta = System.currentTimeMillis() - last;
            long maxDelta = 1000 * sharedPreferences.getInt("ayet_payload_ct", 1200);
            if (delta < maxDelta) {
                long reservationCount = sharedPreferences.getLong("ayet_last_dl_reservation_count", 0);
                // With ct 1200, maxDelta/5 is 240,000 ms, so one counted reservation cancels the
                // pending timer after 240 s and two or more cancel it at once. The steps after the
                // scan then decide whether a new timer is scheduled.
                if (reservationCount > 1 || (reservationCount > 0 && delta >= maxDelta / 5)) {
                    if (conversionTimer != null) {
                        conversionTimer.cancel();
                        conversionTimer.purge();
                        conversionTimer = null;
                    }
                }
                List<String> list = new ArrayList<String>();
                List<PackageInfo> pkgList = application.getPackageManager().getInstalledPackages(0);
                for (PackageInfo pkgInfo : pkgList) {
                    // Only packages first installed within ayet_payload_vt seconds, default 40 so
                    // 40,000 ms, are candidates.
                    if (System.currentTimeMillis() - pkgInfo.firstInstallTime < 1000 * (sharedPreferences.getInt("ayet_payload_vt", 40))) {
                        long blockedCheck = sharedPreferences.getInt("ayet_blocked_" + pkgInfo.packageName, 0);
                        // The ayet_blocked_ flag set below keeps a package from being reported
                        // twice.
                        if (blockedCheck == 0) {
                            list.add(pkgInfo.packageName);
                        }
                    }
                }
                String aid = context.getSharedPreferences("default", Context.MODE_PRIVATE).getString("shared_user_aid", "");
                // A stored ID shorter than 10 characters is replaced by one from
                // AdvertisingIdHelper; this runs on the timer thread, off the main thread.
                if (aid == null || aid.length() < 10) {
                    aid = AdvertisingIdHelper.getAdvertisingId(context);
                }
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                for (String pkgName : list) {
                    // The package is marked before the server answers, so a conversion that fails
                    // is not sent again.
                    editor.putInt("ayet_blocked_" + pkgName, 1);
                    String encodedAndroidId = IdEncoder.encode(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    String identifier = DeviceHelper.createIdentifier(context, pkgName, aid, encodedAndroidId);
                    Map<String, String> postData = ApiClient.buildParams("identifier", identifier);

                    ConversionTask task = new ConversionTask(context, "Offers/sdk_conversion", postData);
                    task.execute(new ConversionCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            if (success) {
                                if (message != null && message.length() > 0) {
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
                                // When ayet_payload_vr is 1, each successful conversion raises the
                                // reservation count used by the cancel rule above.
                                if (sharedPreferences.getInt("ayet_payload_vr", 0) == 1) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                                    SharedPreferences.Editor editor = sp.edit();

                                    long reservationCount = sharedPreferences.getLong("ayet_last_dl_reservation_count", 0);
                                    reservationCount = reservationCount + 1;
                                    editor.putLong("ayet_last_dl_reservation_count", reservationCount);
                                    editor.commit();
                                }
                                // Refreshes the user about five seconds later so the balance
                                // change from this conversion reaches the callback.
                                scheduleDelayedRefresh();
                            } else {
                                if (message != null && message.length() > 0) {
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
                // One commit stores all block flags from this scan.
                editor.commit();
            } else {
                // reservation window is over, stop polling
                if (conversionTimer != null) {
                    conversionTimer.cancel();
                    conversionTimer.purge();
                    conversionTimer = null;
                }
                return;
            }
        }


        // On a scan run the old timer is dropped so a fresh one is always scheduled below; on a
        // fromTimer call a pending timer is kept.
        if (!fromTimer) {
            if (conversionTimer != null) {
                conversionTimer.cancel();
                conversionTimer.purge();
                conversionTimer = null;
            }
        }
        if (conversionTimer == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
            // ayet_payload_pt seconds, default 15, so the next scan comes 15,000 ms later;
            // repeating this gives one scan per interval until the window ends.
            int ptInt = sharedPreferences.getInt("ayet_payload_pt", 15);
            conversionTimer = new Timer();
            conversionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshConversions(false);
                }
            }, ptInt * 1000);
        }
    }

    /**
     * Fetches fresh user data in the background and, on the main thread, reports balance changes,
     * shows any server message and replaces the stored data.
     */
    private static void refreshUser(Context context, TaskCallback callback, boolean fromTimer) {

        class RefreshUserTask extends AsyncTask<Void, Void, Boolean> {

            private Context context;
            private TaskCallback callback;
            private boolean fromTimer;
            private SdkUserData newData;

            public RefreshUserTask(Context context, TaskCallback callback, boolean fromTimer) {
                this.context = context;
                this.callback = callback;
                this.fromTimer = fromTimer;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    // A null post body sends the refresh with no extra parameters.
                    String rawJson = ApiClient.request(context, "Offers/sdk_neo_refresh", null);
                    if (rawJson == null) {
                        return false;
                    }
                    // A body that parses to null leaves newData null, which the checks below
                    // handle.
                    newData = new Gson().fromJson(rawJson, SdkUserData.class);
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);

                // The callback runs before userData is replaced, so it receives the previous data;
                // for the instance callback this re-arms the payload timer.
                if (callback != null) {
                    callback.onTaskDone(result, userData, fromTimer);
                }

                if (result) {

                    if (AyetSdk.balanceCallback != null) {
                        // Comparing the old static data with the new response fires
                        // userBalanceChanged only when a balance field differs.
                        if (AyetSdk.hasBalanceChanged(userData, newData)) {
                            AyetSdk.balanceCallback.userBalanceChanged(new SdkUserBalance(newData.getAvailable_currency(), newData.getSpent_currency(), newData.getPending_currency()));
                        }
                    }

                    if (newData != null && newData.getMessage() != null && newData.getMessage().length() > 0) {
                        Toast.makeText(context, newData.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Only a non-null response is saved, and saveUserData stores the balance only
                    // for a success status.
                    if (newData != null) {
                        AyetSdk.saveUserData(context, null, null, newData);
                    }

                    // The new data replaces the stored copy even when newData is null, which makes
                    // isInitialized return false.
                    userData = newData;

                }


            }
        }

        // The task is always created with fromTimer true, so onTaskDone re-arms the payload timer
        // after every refresh that has a callback.
        new RefreshUserTask(context, callback, true).execute();

    }

    /**
     * The refresh chain: stopping clears the pending timer, and a new one starts only while the
     * monitor reports foreground, so refreshes pause when the app leaves the foreground and resume
     * on the next lifecycle event.
     */
    @Override
    public void onTaskDone(boolean success, Object result, boolean fromTimer) {
        if (fromTimer) {
            stopPayloadTimer();
            if (appStateMonitor.isForeground()) {
                startPayloadTimer();
            }
        }
    }


    /**
     * Example: old available 100 and new available 120 with the other two fields equal returns
     * true. A missing new response never counts as a change; a missing old one always does when
     * new data exists.
     */
    private static boolean hasBalanceChanged(SdkUserData oldData, SdkUserData newData) {
        if (newData == null) {
            return false;
        }
        if (oldData == null) {
            return true;
        }
        if (oldData.getAvailable_currency() != newData.getAvailable_currency() || oldData.getPending_currency() != newData.getPending_currency() || oldData.getSpent_currency() != newData.getSpent_currency()) {
            return true;
        }
        return false;
    }

    /**
     * Null arguments leave their keys unchanged; balances are written only for a status equal to
     * "success" ignoring case, so failed responses keep the last saved balance.
     */
    private static void saveUserData(Context context, String appKey, String externalId, SdkUserData data) {
        SharedPreferences sp = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (appKey != null) {
            edit.putString("shared_app_key", appKey);
        }
        if (externalId != null) {
            edit.putString("shared_external_id", externalId);
        }
        if (data != null && data.getStatus() != null && data.getStatus().equalsIgnoreCase("success")) {
            edit.putInt("shared_user_available_currency", data.getAvailable_currency());
            edit.putInt("shared_user_pending_currency", data.getPending_currency());
            edit.putInt("shared_user_spent_currency", data.getSpent_currency());
        }

        // commit blocks until written, so the getters read the new values straight after this
        // call.
        edit.commit();
    }


    /**
     * Every failure path ends in callback.nofill(), and a null callback is allowed throughout.
     */
    private static void loadVideo(Context context, VideoAdType advertType, boolean allowSkip, boolean videoMetered, VideoCallback callback) {
        getInstance(application, appKey);

        // Uses the data from the last init or refresh, so a video cannot load before init has
        // succeeded.
        if (userData == null || userData.getStatus() == null || !userData.getStatus().equalsIgnoreCase("success")) {
            if (LOGS_ENABLED) {
                Log.d("AyetSdk", "Sdk initialization not completed. Call init method first or check if your AYET_APP_KEY is correct.");
            }

            if (callback != null) callback.nofill();
            return;
        }

        // The wifi-only check runs on the device before any request, so no server call is made
        // without WiFi.
        if (videoMetered) {
            boolean connected = DeviceHelper.isWifiConnected(context);
            if (!connected) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "Device should be connected to WiFi in order to see video ad.");
                }
                if (callback != null) callback.nofill();
                return;
            }
        }

        // Only the two rewarded types send rewarded=true to the server.
        boolean vRewarded = advertType == VideoAdType.VIDEO_REWARDED_AD || advertType == VideoAdType.VIDEO_REWARDED_AD_ASYNC;

        // The first request has no provider, VAST content or click ID; the empty values are left
        // out of the post body.
        requestVideoAd(context, vRewarded, allowSkip, videoMetered, null, null, "", "", "", new TaskCallback() {

            @Override
            public void onTaskDone(boolean success, Object response, boolean fromTimer) {

                // A missing or empty status falls to the nofill at the end; the four known
                // statuses are handled in turn and any other value also gives nofill.
                if (success && ((VideoResponseMessage) response).getStatus() != null && ((VideoResponseMessage) response).getStatus().length() >= 1) {

                    if (((VideoResponseMessage) response).getStatus().equals("failed")) {
                        if (callback != null) callback.nofill();
                        return;
                    }

                    if (((VideoResponseMessage) response).getStatus().equals("nofill")) {
                        if (callback != null) callback.nofill();
                        return;
                    }

                    if (((VideoResponseMessage) response).getStatus().equals("fill")) {
                        // A fill without a click ID is treated as no fill, since dispatchVideo
                        // needs that ID.
                        if (((VideoResponseMessage) response).getClick_id() != null) {
                            dispatchVideo(context, advertType, response, allowSkip, ((VideoResponseMessage) response).getClick_id(), callback);
                        } else {
                            // nofill
                            if (callback != null) callback.nofill();
                        }
                        return;
                    }

                    if (((VideoResponseMessage) response).getStatus().equals("backfill")) {

                        // A backfill needs at least one provider; with none the caller gets nofill
                        // at once.
                        if (((VideoResponseMessage) response).getProviders() == null || ((VideoResponseMessage) response).getProviders().size() <= 0) {
                            if (callback != null) callback.nofill();
                            return;

                        }
                        videoPartnerCounter = ((VideoResponseMessage) response).getProviders().size();

                        // This callback runs from onPostExecute on the main thread. A WebView is
                        // created only to read the default user agent string, then destroyed.
                        WebView webView = new WebView(context);
                        // Must run on the main thread, which holds because this callback comes
                        // from onPostExecute.
                        final String userAgent = webView.getSettings().getUserAgentString();
                        webView.destroy();

                        final String clickId = ((VideoResponseMessage) response).getClick_id();
                        // The list must exist before the provider loop adds entries and before the
                        // timers read it.
                        vastTags = new ArrayList<>();
                        // Shared by all checks of this backfill; compareAndSet lets only the first
                        // one call dispatchVideo or nofill, and every later result is dropped.
                        final AtomicBoolean reported = new AtomicBoolean(false);

                        Timer timer = new Timer();
                        // First check, two seconds after the provider requests start. If no
                        // provider has completed by then, a single second check runs three seconds
                        // later, at about five seconds. These timers run independently of the
                        // provider countdown further below; only the first of them to report
                        // reaches callback.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                // Collects the provider answers finished so far and sends them as
                                // one JSON array.
                                ArrayList<VastTagReqData> completedVideoTagReqData = new VastTagHelper().getCompletedTags(vastTags);
                                if (completedVideoTagReqData.size() > 0) {
                                    String vastTagContentArray = new Gson().toJson(completedVideoTagReqData);
                                    // first check of the collected VAST responses, two seconds after the provider requests started
                                    requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, vastTagContentArray, "video_first_check", new TaskCallback() {
                                        @Override
                                        public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                            if (success && ((VideoResponseMessage) response).getStatus() != null && ((VideoResponseMessage) response).getStatus().equals("fill")) {
                                                vastTags = new VastTagHelper().removeFinished(vastTags);
                                                if (reported.compareAndSet(false, true)) dispatchVideo(context, advertType, response, allowSkip, clickId, callback);
                                            } else {
                                                Timer timer = new Timer();
                                                timer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        timer.cancel();
                                                        // second check, three seconds after a failed first check
                                                        ArrayList<VastTagReqData> completedVideoTagReqData = new VastTagHelper().getCompletedTags(vastTags);
                                                        // If nothing has completed at the second check, this
                                                        // path reports nothing and the provider countdown
                                                        // decides the outcome.
                                                        if (completedVideoTagReqData.size() > 0) {
                                                            String vastTagContentArray = new Gson().toJson(completedVideoTagReqData);
                                                            requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, vastTagContentArray, "video_second_check", new TaskCallback() {

                                                                @Override
                                                                public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                                                    if (success && ((VideoResponseMessage) response).getStatus() != null && ((VideoResponseMessage) response).getStatus().equals("fill")) {
                                                                        vastTags = new VastTagHelper().removeFinished(vastTags);
                                                                        if (reported.compareAndSet(false, true)) dispatchVideo(context, advertType, response, allowSkip, clickId, callback);
                                                                    } else {
                                                                        vastTags = new VastTagHelper().removeFinished(vastTags);
                                                                        // A second check without a fill reports nofill
                                                                        // unless another check already reported.
                                                                        if (reported.compareAndSet(false, true) && callback != null) callback.nofill();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, 3000);
                                            }
                                        }
                                    });
                                } else {
                                    // No provider had completed after two seconds, so the second
                                    // check runs three seconds later, at about five seconds.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            ArrayList<VastTagReqData> completedVideoTagReqData = new VastTagHelper().getCompletedTags(vastTags);
                                            if (completedVideoTagReqData.size() > 0) {
                                                String vastTagContentArray = new Gson().toJson(completedVideoTagReqData);
                                                // sends 2nd request
                                                requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, vastTagContentArray, "video_second_check", new TaskCallback() {

                                                    @Override
                                                    public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                                        if (success && ((VideoResponseMessage) response).getStatus() != null && ((VideoResponseMessage) response).getStatus().equals("fill")) {
                                                            vastTags = new VastTagHelper().removeFinished(vastTags);
                                                            if (reported.compareAndSet(false, true)) dispatchVideo(context, advertType, response, allowSkip, clickId, callback);
                                                        } else {
                                                            vastTags = new VastTagHelper().removeFinished(vastTags);
                                                            if (reported.compareAndSet(false, true) && callback != null) callback.nofill();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // With no completed answers at five seconds, the
                                                // server is told none is available and the caller
                                                // gets nofill, provided hasTags reports entries.
                                                if (new VastTagHelper().hasTags(vastTags)) {
                                                    // The result of this request is ignored; it only
                                                    // informs the server.
                                                    requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, "", "video_not_available_check", new TaskCallback() {
                                                        @Override
                                                        public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                                        }
                                                    });
                                                    vastTags = new VastTagHelper().removeFinished(vastTags);
                                                    if (reported.compareAndSet(false, true) && callback != null) callback.nofill();
                                                }
                                            }
                                        }
                                    }, 3000);
                                }
                            }}, 2000);


                        // request data from providers
                        for (Map.Entry<String, String> item : ((VideoResponseMessage) response).getProviders().entrySet()) {
                            String provider = item.getKey();
                            String baseURL = item.getValue();

                            // Each entry is added before its request starts, so indexOfVastTag can
                            // find it when the answer arrives.
                            VastTagReqData vastTagReqData = new VastTagReqData(provider, baseURL);
                            vastTags.add(vastTagReqData);

                            // Provider requests use the thread pool executor, so they run in
                            // parallel and are not queued behind the serial video requests.
                            postRequest(context, baseURL, userAgent, new TaskCallback() {
                                public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                    // The decrement runs in onPostExecute on the main thread, so
                                    // provider answers do not race on the counter.
                                    videoPartnerCounter--;
                                    int pos = indexOfVastTag(vastTags, baseURL);
                                    if (pos > -1) {
                                        vastTags.get(pos).setRequestDone(true);
                                        vastTags.get(pos).setRequestSuccess(success);

                                        // A failed or empty answer stores "" so the entry is
                                        // marked done without content.
                                        if (success && response != null && !response.toString().isEmpty()) {
                                            vastTags.get(pos).setVastTagContent(response.toString());
                                        } else {
                                            vastTags.get(pos).setVastTagContent("");
                                        }
                                    }

                                    // Runs once, when the last provider answers; a fill from an
                                    // earlier timed check has already set reported, so this check
                                    // cannot report twice.
                                    if (videoPartnerCounter == 0) {
                                        if (new VastTagHelper().hasTags(vastTags)) {
                                            ArrayList<VastTagReqData> completedVideoTagReqData = new VastTagHelper().getCompletedTags(vastTags);
                                            if (completedVideoTagReqData.size() > 0) {
                                                String vastTagContentArray = new Gson().toJson(completedVideoTagReqData);
                                                // last check once every provider has answered
                                                requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, vastTagContentArray, "video_last_provider_response_check", new TaskCallback() {
                                                    public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                                        if (success && ((VideoResponseMessage) response).getStatus() != null && ((VideoResponseMessage) response).getStatus().equals("fill")) {
                                                            vastTags = new VastTagHelper().removeFinished(vastTags);
                                                            if (reported.compareAndSet(false, true)) dispatchVideo(context, advertType, response, allowSkip, clickId, callback);
                                                        } else {
                                                            // A non-fill here reports nofill unless an earlier
                                                            // check already reported.
                                                            if (reported.compareAndSet(false, true) && callback != null) callback.nofill();

                                                        }
                                                    }
                                                });
                                            } else {
                                                // The result of this request is ignored; it only
                                                // tells the server no provider returned content.
                                                requestVideoAd(context, vRewarded, allowSkip, videoMetered, "", "", clickId, "", "video_not_available_check", new TaskCallback() {
                                                    @Override
                                                    public void onTaskDone(boolean success, Object response, boolean fromTimer) {
                                                    }
                                                });

                                                // nofill
                                                vastTags = new VastTagHelper().removeFinished(vastTags);
                                                if (reported.compareAndSet(false, true) && callback != null) callback.nofill();
                                            }
                                        }
                                    }

                                }
                            });


                        }

                    } else {
                        if (callback != null) callback.nofill();
                    }
                } else {
                    if (callback != null) callback.nofill();
                }
            }
        });


    }


    /**
     * This code is a static method called dispatchVideo() that is used to dispatch an advertisement video
     * to the user. It takes in a Context, an advertisement type, a response object,
     * a boolean value for allowing skip, a string for the click ID, and a video callback object.
     */

    private static void dispatchVideo(Context context, VideoAdType advertType, Object response, boolean allowSkip, String cacheId, VideoCallback callback) {
        // The server's orientation applies only when showVideoAd did not fix one from the flags.
        if (((VideoResponseMessage) response).getPreferred_orientation() != null) {
            setOrientation(((VideoResponseMessage) response).getPreferred_orientation());
        }
        // Plain types show the video at once; async types hand the prepared interstitial to
        // ready() without showing it, and do nothing if the callback is not of the matching async
        // type.
        switch (advertType) {
            case VIDEO_AD:
                new VideoAdInterstitial(context, ((VideoResponseMessage) response).getVideo_cache_id(), ((VideoResponseMessage) response).getProvider(), VideoAdType.VIDEO_AD, allowSkip, cacheId, orientation, callback).showVideo();
                break;
            case VIDEO_AD_ASYNC:
                if (callback != null && callback instanceof VideoAsyncCallbackHandler) {
                    ((VideoAsyncCallbackHandler) callback).ready(new VideoAdInterstitial(context, ((VideoResponseMessage) response).getVideo_cache_id(), ((VideoResponseMessage) response).getProvider(), VideoAdType.VIDEO_AD_ASYNC, allowSkip, cacheId, orientation, callback));
                }
                break;
            case VIDEO_REWARDED_AD:
                new VideoAdInterstitial(context, ((VideoResponseMessage) response).getVideo_cache_id(), ((VideoResponseMessage) response).getProvider(), VideoAdType.VIDEO_REWARDED_AD, allowSkip, cacheId, orientation, callback).showVideo();
                break;
            case VIDEO_REWARDED_AD_ASYNC:
                if (callback != null && callback instanceof RewardedVideoAsyncCallbackHandler) {
                    ((RewardedVideoAsyncCallbackHandler) callback).ready(new VideoAdInterstitial(context, ((VideoResponseMessage) response).getVideo_cache_id(), ((VideoResponseMessage) response).getProvider(), VideoAdType.VIDEO_REWARDED_AD_ASYNC, allowSkip, cacheId, orientation, callback));
                }
                break;
        }
    }

    /**
     * This code snippet is a static method called indexOfVastTag,
     * which is used to return the index of a given URL within an ArrayList of VastTagReqData objects.
     */
    private static int indexOfVastTag(ArrayList<VastTagReqData> vastTagReqData, String baseURL) {
        // Returns the first entry whose URL equals baseURL, or -1; a null entry or null URL
        // reached before a match ends the search with -1.
        if (vastTagReqData == null || vastTagReqData.size() < 1)
            return -1;

        // Iterate through the ArrayList of VastTagReqData objects
        for (int i = 0; i < vastTagReqData.size(); i++) {
            if (vastTagReqData.get(i) == null)
                return -1;
            if (vastTagReqData.get(i).getVastTagUrl() == null)
                return -1;

            if (vastTagReqData.get(i).getVastTagUrl().equals(baseURL))
                return i;
        }

        return -1;
    }


    /**
     * Flags are read by bit position, so combined flags work in any order; for example 34
     * (rewarded and async) needs a RewardedVideoAsyncCallbackHandler and loads
     * VIDEO_REWARDED_AD_ASYNC.
     */
    public static void showVideoAd(Context context, int flags, VideoCallback callback) {
        boolean allowSkip = BigInteger.valueOf(flags).testBit(0);
        boolean rewarded = BigInteger.valueOf(flags).testBit(1);
        boolean wifiOnly = BigInteger.valueOf(flags).testBit(2);
        boolean orientationPortrait = BigInteger.valueOf(flags).testBit(3);
        boolean orientationLandscape = BigInteger.valueOf(flags).testBit(4);
        boolean async = BigInteger.valueOf(flags).testBit(5);


        // A callback of the wrong interface for the chosen type makes the call return after a log
        // line, without calling the callback.
        if (callback != null) { // Handle incorrect callback implementations
            if (rewarded && !async && !(callback instanceof RewardedVideoCallbackHandler)) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "Wrong video callback interface. You should use RewardedVideoCallbackHandler instead ");
                }
                return;
            } else if (rewarded && async && !(callback instanceof RewardedVideoAsyncCallbackHandler)) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "Wrong video callback interface. You should use RewardedVideoAsyncCallbackHandler instead ");
                }
                return;
            } else if (!rewarded && !async && !(callback instanceof VideoCallbackHandler)) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "Wrong video callback interface. You should use VideoCallbackHandler instead ");
                }
                return;
            } else if (!rewarded && async && !(callback instanceof VideoAsyncCallbackHandler)) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "Wrong video callback interface. You should use VideoAsyncCallbackHandler instead ");
                }
                return;
            }
        } else if (async) {
            if (rewarded) {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "You should use RewardedVideoAsyncCallbackHandler.");
                }
            } else {
                if (LOGS_ENABLED) {
                    Log.d("AyetSdk", "You should use VideoAsyncCallbackHandler.");
                }
            }
            return;
        }


        // Landscape wins when both orientation bits are set; with neither, 0 lets the server's
        // preferred orientation apply.
        if (orientationLandscape) {
            AyetSdk.orientation = FLAG_ORIENTATION_LANDSCAPE;
        } else if (orientationPortrait) {
            AyetSdk.orientation = FLAG_ORIENTATION_PORTRAIT;
        } else {
            AyetSdk.orientation = 0;
        }


        // Rewarded videos are always loaded as skippable, so FLAG_SKIPPABLE only matters for
        // non-rewarded ads.
        if (rewarded) {
            if (async) {
                loadVideo(context, VideoAdType.VIDEO_REWARDED_AD_ASYNC, true, wifiOnly, callback);
            } else {
                loadVideo(context, VideoAdType.VIDEO_REWARDED_AD, true, wifiOnly, callback);
            }
        } else {
            if (async) {
                loadVideo(context, VideoAdType.VIDEO_AD_ASYNC, allowSkip, wifiOnly, callback);
            } else {
                loadVideo(context, VideoAdType.VIDEO_AD, allowSkip, wifiOnly, callback);
            }
        }
    }


    /**
     * Posts one video ad request in the background and passes the parsed VideoResponseMessage to
     * callback on the main thread; result is false on a null body or any exception.
     */
    private static void requestVideoAd(Context context, boolean isRewarded, boolean allowSkip, boolean isWifiOnly, String provider, String vastContent, String clickId, String vastContentArray, String providerResponsesCheck, TaskCallback callback) {


        class VideoOfferTask extends AsyncTask<Void, Void, Boolean> {

            private Context context;
            private TaskCallback callback;

            private boolean rewarded = false;
            private boolean skippable = false;
            private boolean wifiOnly = false;
            private String vastContent;
            private String provider;
            private String vastContentArray;
            private VideoResponseMessage response;
            private String providerResponsesCheck = "";

            public VideoOfferTask(Context context, TaskCallback callback, boolean rewarded, boolean skippable, boolean wifiOnly, String provider, String vastContent, String vastContentArray, String providerResponsesCheck) {
                this.context = context;
                this.callback = callback;
                this.rewarded = rewarded;
                this.skippable = skippable;
                this.wifiOnly = wifiOnly;
                this.vastContent = vastContent;
                this.provider = provider;
                this.vastContentArray = vastContentArray;
                this.providerResponsesCheck = providerResponsesCheck;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    Log.d("AyetSdk", "doInBackground()");

                    String postData = "";
                    // Example: rewarded true, skippable true and wifi-only false give
                    // "&rewarded=true&skippable=true&only_wifi=false".
                    postData += "&rewarded=" + Boolean.toString(rewarded);
                    postData += "&skippable=" + Boolean.toString(skippable);
                    postData += "&only_wifi=" + Boolean.toString(wifiOnly);

                    // A VAST content array takes precedence, so single VAST content and provider
                    // are sent only when no array is given.
                    if (vastContentArray != null && vastContentArray.length() > 0) {
                        postData += "&vast_content_array=" + URLEncoder.encode(vastContentArray, "UTF-8");
                    } else {
                        if (vastContent != null && vastContent.length() > 0) {
                            postData += "&vast_content=" + URLEncoder.encode(vastContent, "UTF-8");
                        }

                        if (provider != null && provider.length() > 0) {
                            postData += "&provider=" + URLEncoder.encode(provider, "UTF-8");
                        }
                    }

                    // clickId is read from the enclosing method's parameter, not from a task
                    // field.
                    if (clickId != null && clickId.length() > 0) {
                        postData += "&click_id=" + URLEncoder.encode(clickId, "UTF-8");
                    }

                    if (providerResponsesCheck != null && providerResponsesCheck.length() > 0) {
                        postData += "&provider_responses_check=" + URLEncoder.encode(providerResponsesCheck, "UTF-8");
                    }


                    String rawJson = ApiClient.request(context, "Offers/get_video_ad", postData);
                    if (rawJson == null) {
                        return false;
                    }

                    // Gson returns null for an empty body, so the callback can receive a null
                    // response with success true.
                    response = new Gson().fromJson(rawJson, VideoResponseMessage.class);

                } catch (Exception ex) {
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (callback != null) {
                    // false marks this as a non-timer result, so an instance callback would not
                    // restart the payload timer.
                    callback.onTaskDone(result, response, false);
                }
            }
        }

        new VideoOfferTask(context, callback, isRewarded, allowSkip, isWifiOnly, provider, vastContent, vastContentArray, providerResponsesCheck).execute();

    }

    /**
     * Fetches a provider URL with the WebView user agent and returns the body through callback on
     * the main thread.
     */
    private static void postRequest(Context context, String baseURL, String userAgent, TaskCallback callback) {

        class PostRequestTask extends AsyncTask<Void, Void, Boolean> {

            private Context context;
            private TaskCallback callback;
            private String baseURL;
            private String userAgent;
            private String response = "";

            public PostRequestTask(Context context, String baseURL, String userAgent, TaskCallback callback) {
                this.context = context;
                this.baseURL = baseURL;
                this.userAgent = userAgent;
                this.callback = callback;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                Log.d("AyetSdk", "Start task execution for " + baseURL);

                try {
                    // A null body counts as failure; response then holds null, which the backfill
                    // callback handles as empty content.
                    response = ApiClient.fetch(context, baseURL, userAgent);
                    if (response == null) {
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (callback != null) {
                    callback.onTaskDone(result, response, false);
                }

            }
        }
        // The thread pool executor lets all provider fetches of a backfill run at the same time.
        new PostRequestTask(context, baseURL, userAgent, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns 0 until an init has succeeded.
     */
    public static int getRewardedVideoCurrencyAmount() {
        return AyetSdk.rewardedCurrencyAmount;
    }

    private static void setOrientation(String preferred_orientation) {
        // An orientation fixed by the caller's flags is kept; only a value of 0 can be replaced.
        if (AyetSdk.orientation == FLAG_ORIENTATION_LANDSCAPE || AyetSdk.orientation == FLAG_ORIENTATION_PORTRAIT) {
            return;
        }
        // Only "landscape" and "portrait" are recognised; any other value leaves the orientation
        // at 0.
        if (preferred_orientation != null && preferred_orientation.length() > 1) {
            if (preferred_orientation.equals("landscape")) {
                AyetSdk.orientation = FLAG_ORIENTATION_LANDSCAPE;
            } else if (preferred_orientation.equals("portrait")) {
                AyetSdk.orientation = FLAG_ORIENTATION_PORTRAIT;
            }
        }
    }


    /**
     * Sends the tracking init request in the background; the result is always true and exceptions
     * are only printed.
     */
    private static void trackingInit(Context context) {


        class TrackingInitTask extends AsyncTask<Void, Void, Boolean> {
            Context context;

            public TrackingInitTask(Context context) {
                this.context = context;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The short sleep delays the request after the task starts; since this task
                    // runs on the serial executor, it also holds back tasks queued after it.
                    Thread.sleep(100);
                    ApiClient.request(context, "S2s/sdk_neo/init", null);
                    Log.i("AyetSdk", "trackingInit");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        new TrackingInitTask(context).execute();
    }


    /**
     * Sends one named event; the name is URL-encoded, so spaces and symbols are allowed.
     */
    public static void trackEvent(Context context, String eventName) {


        class TrackEventTask extends AsyncTask<Void, Void, Boolean> {
            Context context;
            String eventName;

            public TrackEventTask(Context context, String eventName) {
                this.context = context;
                this.eventName = eventName;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Thread.sleep(100);
                    String postData = "&event_name=" + URLEncoder.encode(eventName, "UTF-8");
                    ApiClient.request(context, "S2s/sdk_neo/event", postData);
                    Log.i("AyetSdk", "trackEvent(" + eventName + ")");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        new TrackEventTask(context, eventName).execute();
    }

    /**
     * Same as trackEvent(Context, String) but adds the value as a decimal string, for example 3
     * becomes "&event_quantity=3", and waits 500 ms first.
     */
    public static void trackEvent(Context context, String eventName, int value) {


        class TrackEventQuantityTask extends AsyncTask<Void, Void, Boolean> {
            Context context;
            String eventName;
            String quantity;

            public TrackEventQuantityTask(Context context, String eventName, int value) {
                this.context = context;
                this.eventName = eventName;
                this.quantity = value + "";
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Thread.sleep(500);
                    String postData = "&event_name=" + URLEncoder.encode(eventName, "UTF-8") + "&event_quantity=" + URLEncoder.encode(quantity, "UTF-8");
                    ApiClient.request(context, "S2s/sdk_neo/event", postData);
                    Log.i("AyetSdk", "trackEvent(" + eventName + ", " + quantity + ")");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        new TrackEventQuantityTask(context, eventName, value).execute();


    }

    /**
     * Tracks activity lifecycle events to tell whether the app is in the foreground.
     */
    private static class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started minus stopped activities; isForeground does not read it.
         */
        protected int startCount = 0;
        /**
         * Counts resumed minus paused activities, floored at 0; above 0 means foreground.
         */
        protected int foregroundState = 0;
        /**
         * Raised on every resume and every pause, so it is 0 only before the first of either
         * event.
         */
        protected int resumeCount = 0;
        /**
         * Name of the activity whose first resume was skipped because the state had been forced to
         * 1.
         */
        protected String forcedResumeActivity = null;

        public AppStateMonitor() {
        }

        /**
         * This checks if the app is currently in the foreground.
         */
        public boolean isForeground() {
            // When init runs after an activity is already on screen, no resume is seen; the first
            // query with no events forces the state to 1. Example: a start event calls this with
            // resumeCount 0, the state becomes 1, and the following first resume is skipped so the
            // count stays 1.
            if (resumeCount == 0 && foregroundState == 0) {
                Log.d("AyetSdk.AppStateMonitor", "initial onResume missed, forcing fg state");
                foregroundState = 1;
            }
            Log.d("AyetSdk.AppStateMonitor", "request fg state:" + foregroundState);
            return foregroundState > 0;
        }

        /**
         * This method logs the name of the activity that was created.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d("AyetSdk.AppStateMonitor", "created " + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("AyetSdk.AppStateMonitor", "destroyed " + activity.getLocalClassName());
        }

        /**
         * This is a method that is called when an Android activity is resumed.
         */
        public void onActivityResumed(Activity activity) {
            this.resumeCount++;
            // The forced state already stands for this activity, so counting its resume would
            // leave the state too high by one.
            if (this.resumeCount == 1 && this.foregroundState == 1) {
                Log.d("AyetSdk.AppStateMonitor", "resumed - skipping fg state change since forced state is active");
                this.forcedResumeActivity = activity.getLocalClassName();
            } else {
                this.foregroundState++;
            }

            Log.d("AyetSdk.AppStateMonitor", "resumed (state: " + this.foregroundState + ") " + activity.getLocalClassName());
            this.onStateChanged();
        }

        public void onActivityPaused(Activity activity) {
            this.resumeCount++;
            // If a different activity pauses than the one whose resume was skipped, the skipped
            // resume is counted now. Example: forced state 1 for activity A, then B pauses, so the
            // state goes to 2 and then back to 1 below.
            if (this.forcedResumeActivity != null && !this.forcedResumeActivity.equalsIgnoreCase(activity.getLocalClassName())) {
                ++this.foregroundState;
                Log.d("AyetSdk.AppStateMonitor", "paused - mixed up fg states (force-skipped resume of " + this.forcedResumeActivity + " and paused " + activity.getLocalClassName() + "), adjust fg state to " + this.foregroundState);
            }

            // The floor keeps extra pauses from making the state negative.
            if (this.foregroundState > 0) {
                --this.foregroundState;
            }

            // Cleared after any pause, so the adjustment above applies only to the first pause
            // after a forced state.
            this.forcedResumeActivity = null;
            Log.d("AyetSdk.AppStateMonitor", "paused (state: " + this.foregroundState + ") " + activity.getLocalClassName());
            this.onStateChanged();
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityStarted(Activity activity) {
            Log.d("AyetSdk.AppStateMonitor", "started " + activity.getLocalClassName());
            ++this.startCount;
            this.onStateChanged();
        }

        public void onActivityStopped(Activity activity) {
            --this.startCount;
            Log.d("AyetSdk.AppStateMonitor", "stopped " + activity.getLocalClassName());
            this.onStateChanged();
        }

        /**
         * Any lifecycle event while in the foreground calls startPayloadTimer, which creates a
         * timer only when none is pending but always lets refreshConversions(true) schedule
         * conversion polling.
         */
        public void onStateChanged() {
            if (isForeground()) {
                // The null key keeps the stored key; the call only makes sure the instance exists.
                AyetSdk.getInstance(AyetSdk.application, null);
                AyetSdk.startPayloadTimer();
            }

        }
    }

}
