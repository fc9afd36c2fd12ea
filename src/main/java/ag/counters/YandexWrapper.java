package ag.counters;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Hook of the Yandex app analytics. No analytics library is part of the app, so it keeps what
 * the callers set: the application, the user and the activity in the foreground.
 */
public class YandexWrapper {
    private static final String TAG = "YandexWrapper";
    private static Application application;
    private static String userId;
    private static boolean guest;
    private static String deviceId;
    private static Activity resumed;

    public static void initYandex(Application app) {
        application = app;
    }

    public static void user(String id, boolean isGuest, String device) {
        userId = id;
        guest = isGuest;
        deviceId = device;
        Log.i(TAG, "user:" + userId + " guest:" + guest + " device:" + deviceId);
    }

    public static void Resume(Activity activity) {
        if (application != null)
            resumed = activity;
    }

    public static void Pause(Activity activity) {
        if (resumed == activity)
            resumed = null;
    }
}
