/*
 * Handles three broadcast actions, each checked on its own. After device boot it opens the start
 * activity if the auto_start preference is set. For DEBT it runs a payment check inside the active
 * app, or otherwise launches the start activity with the DEBT action. For NOTIFICATION it parses
 * the JSON extra into NotificationWrapper when the app is active, or otherwise launches the start
 * activity carrying the raw JSON. An intent that matches none of these only produces a log line.
 * cancelAlarm cancels an alarm whose PendingIntent points at this receiver.
 */
package ag.service;

import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.pages.InitAppActivity;
import ag.common.wrapper.NotificationWrapper;
import ag.system.ActivityManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * @brief Автозапуск приложения после загрузки, обработка DEBT и NOTIFICATION
 *
 */
public class AutoStartReceiver extends BroadcastReceiver {
    private static final String TAG = AutoStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Auto start is opt-in: a missing preference reads as false, so nothing is launched
            // after boot.
            if ((prefs != null) && (prefs.getBoolean("auto_start", false))) {
                Intent activityIntent = new Intent(context, ActivityManager.getStartActivity());
                // NEW_TASK is needed because the activity is started from a receiver or
                // application context, not from an activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
        }

        Log.i(TAG, "action:" + intent.getAction());

        // запуск для проверки DEBT
        if ("DEBT".equals(intent.getAction())) {
            // While the app is active the payment check runs in place with a null argument, and no
            // activity is opened.
            if (a24hApplication.isActive()) {
                InitAppActivity.checkPayment(null);
            } else {
                Intent activityIntent = new Intent(context, ActivityManager.getStartActivity());
                // The data and the DEBT action are copied so the start activity can tell that it
                // was launched for a debt check.
                activityIntent.setData(intent.getData());
                activityIntent.setAction("DEBT");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.i(TAG, "activityIntent:" + activityIntent.toString());
                // The application context is used when it exists; otherwise the receiver's own
                // context starts the activity.
                if (a24hApplication.getSelf() != null) {
                    Log.i(TAG, "Start Application");
                    a24hApplication.getSelf().startActivity(activityIntent);
                } else {
                    Log.i(TAG, "Start context");
                    context.startActivity(activityIntent);
                }
            }
        }

        // запуск для нотификаций
        if ("NOTIFICATION".equals(intent.getAction())) {
            String notification = intent.getStringExtra("notification");
            if (a24hApplication.isActive()) {
                // A null or empty extra is skipped. Malformed JSON only prints a stack trace and
                // leaves the stored notification unchanged.
                if (notification != null && !notification.isEmpty()) {
                    try {
                        PushNotification pn = new Gson().fromJson(notification, PushNotification.class);
                        NotificationWrapper.setPushNotification(pn);
                        NotificationWrapper.clearNotificationTime();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "notification: " + notification);
                Intent activityIntent = new Intent(context, ActivityManager.getStartActivity());
                activityIntent.setData(intent.getData());
                activityIntent.setAction("NOTIFICATION");
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The JSON is passed on unparsed under the same extra name, so the start activity
                // reads it the same way this receiver does.
                activityIntent.putExtra("notification", notification);

                Log.i(TAG, "activityIntent:" + activityIntent.toString());
                if (a24hApplication.getSelf() != null) {
                    Log.i(TAG, "Start Application");
                    a24hApplication.getSelf().startActivity(activityIntent);
                } else {
                    Log.i(TAG, "Start context");
                    context.startActivity(activityIntent);
                }
            }

        }


    }

    public void cancelAlarm(Context context) {
        // The lookup uses request code 0 and no flags; cancel only affects an alarm registered
        // with an equivalent intent, meaning this component with no action or data.
        Intent intent = new Intent(context, AutoStartReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.i(TAG, "cancelAlarm");

    }

}
