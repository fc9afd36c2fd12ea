/*
 * Holds static Analytics, Remote Config and Crashlytics handles that initFireBase fills in, so
 * initFireBase must run before the other helpers are useful. logEvent does nothing while the
 * analytics handle is null, and recordException does nothing while the Crashlytics handle is null.
 * initFireBase starts Firebase, turns on crash and performance collection, then loads Remote
 * Config defaults and fetched values. Once those load, performance collection is switched by the
 * "perf_disable" flag. A background thread finally tags Crashlytics with the device's unique id.
 */
package ag.common.wrapper;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.common.tools.WinTools;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class FirebaseWrapper extends Wrapper {
    private static final String TAG = FirebaseWrapper.class.getCanonicalName();

    /**
     * These stay null until initFireBase sets them; initialisation errors are caught there, so
     * they can remain null afterwards.
     */
    public static FirebaseAnalytics mFireBaseAnalytics = null;
    public static FirebaseRemoteConfig mFireBaseRemoteConfig = null;
    public static FirebaseCrashlytics firebaseCrashlytics = null;


    /**
     * Each event carries the SDK level and device model as string parameters.
     */
    public static void logEvent(String event_name) {
        if (mFireBaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            params.putString("MODEL", Build.MODEL);
            mFireBaseAnalytics.logEvent(event_name, params);
        }
    }

    public static FirebaseRemoteConfig getFireBaseRemoteConfig() {
        return mFireBaseRemoteConfig;
    }

    public static FirebaseAnalytics getFireBaseAnalytics() {
        return mFireBaseAnalytics;
    }

    /**
     * Creates the Crashlytics instance on first use and reuses it afterwards.
     */
    public static FirebaseCrashlytics getFirebaseCrashlytics(){
        if(firebaseCrashlytics==null){
            firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        }
        return firebaseCrashlytics;
    }

    /**
     * Only records when the handle already exists, so this never creates the Crashlytics instance
     * itself.
     */
    public static void recordException(Throwable throwable) {
        if(firebaseCrashlytics!=null)
            FirebaseWrapper.getFirebaseCrashlytics().recordException(throwable);
    }

    public static void initFireBase(){

        try {
            FirebaseApp.initializeApp(WinTools.getContext());
            FirebaseWrapper.getFirebaseCrashlytics().setCrashlyticsCollectionEnabled(true);
            mFireBaseAnalytics = FirebaseAnalytics.getInstance(WinTools.getContext());

            // Sets a static flag on the login activity as a side effect of initialisation.
            Login2Activity.bFirstStart = true;
            Map<String, String> attributesMap = FirebasePerformance.getInstance().getAttributes();
            Gson gson = new Gson();

            Log.i(TAG, gson.toJson(attributesMap));
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);

            mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Once the XML defaults are applied, performance collection is set to the opposite of
            // "perf_disable".
            mFireBaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(task -> {
                try {
                    if (task.isSuccessful()) {
                        boolean perfDisable = mFireBaseRemoteConfig.getBoolean("perf_disable");
                        Log.i(TAG, "perf_disable: " + perfDisable);
                        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perfDisable);
                    } else {
                        Log.i(TAG, "perf_disable: An error occurred while setting default parameters" + mFireBaseRemoteConfig.getBoolean("perf_disable"));
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            });
            // Fetches with a 3600-second cache expiry. A failed fetch rethrows its exception,
            // which fails the chained task and skips activate, so only the error log below runs.
            mFireBaseRemoteConfig.fetch(3600).continueWithTask(task -> {
                if (task.isSuccessful()) {
                    Log.i(TAG, ">perf_disable: !fetch");
                } else {
                    Exception e = task.getException();
                    if (e != null) {
                        throw e;
                    }
                }
                return mFireBaseRemoteConfig.activate();
            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    boolean perfDisable = mFireBaseRemoteConfig.getBoolean("perf_disable");
                    Log.i(TAG, "perf_disable: " + perfDisable);
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(!perfDisable);
                } else {
                    Log.i(TAG, ">perf_disable: Handle errors");
                }
            });


            // This runs before the async fetch completes, so it logs the values active at this
            // moment, not fetched ones.
            Map<String, FirebaseRemoteConfigValue> all = mFireBaseRemoteConfig.getAll();
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : all.entrySet()) {
                Log.i(TAG, "FirebaseRemoteConfig Key: " + entry.getKey() + " Value: " + entry.getValue().asString());
            }

            // The 600-second minimum fetch interval is applied asynchronously, after the fetch
            // above has already been issued.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(600)
                    .build();

            mFireBaseRemoteConfig.setConfigSettingsAsync(configSettings);

            String x = mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString();
            Log.i(TAG, "fpr_session_max_duration_min: " + x);
            mFireBaseRemoteConfig.activate();

            // The task's boolean result is true when fetched values were newly activated.
            mFireBaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            String y = mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString();
                            Log.i(TAG, "OnCompleteListener fpr_session_max_duration_min: " + y);
                        }
                    });

        } catch (NullPointerException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError | ClassCircularityError | RejectedExecutionException | IllegalStateException | ArrayIndexOutOfBoundsException | VerifyError e) {
            e.printStackTrace();
        } catch (LinkageError | ClassCastException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        (new Thread(() -> {
            try {
                String uniqueId = ag.a24h.api.Device.getUniqueID();
                FirebaseWrapper.getFirebaseCrashlytics().setCustomKey("device_serial", uniqueId);
                Log.i(TAG, "FirebaseCrashlytics:" + uniqueId);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        })).start();
    }

    /**
     * Logs a "select_content" event with the channel id and name. If analytics was never set up,
     * the resulting NullPointerException is caught and printed.
     */
    public static void stat(long channel_id, String channel_name){
        try {
            Bundle params = new Bundle();
            params.putString("item_id", String.valueOf(channel_id));
            params.putString("item_name", channel_name);
            mFireBaseAnalytics.logEvent("select_content", params);

        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags Crashlytics with the device id and enables performance collection. Only null-pointer
     * and illegal-state failures are caught.
     */
    public static void initProperty(){
        try {
            FirebaseWrapper.getFirebaseCrashlytics().setCustomKey("device_serial", ag.a24h.api.Device.getUniqueID());
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
