/*
 * Queues push notifications and shows them one at a time as dialogs, at most once every five
 * minutes. setPushNotification appends to a static list. runNotification, called repeatedly, takes
 * the head and either drops it when a rule excludes it or shows it when the current screen has the
 * message fragment. The dialog's dismiss and cancel handlers clear the open-dialog reference and
 * restart the five-minute wait; all of this state is shared through static fields.
 */
package ag.common.wrapper;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.dialog.NotificationDialog;
import ag.a24h.pages.InitAppActivity;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;

public class NotificationWrapper extends Wrapper {
    final private static String TAG = "OnlineChecker";
    /**
     * Works as a FIFO queue: index 0 is always the next candidate, and it is removed only when it
     * is skipped or shown.
     */
    private static final ArrayList<PushNotification> pushNotifications = new ArrayList<>();
    private static NotificationDialog notificationDialog = null;
    /**
     * Zero means the value has not been read yet, so a stored zero is re-read from preferences on
     * every call.
     */
    private static long AndroidChannelId = 0;

    public static long getAndroidChannelId() {
        if(AndroidChannelId ==0){
            AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannel", 0);
        }
        return AndroidChannelId;
    }

    public static void setPushNotification(PushNotification pushNotification) {
        pushNotifications.add(pushNotification);
        Log.i(TAG, "setPushNotification:" + pushNotifications.size());
    }
    private static long notificationTime = 0;

    /**
     * With the timestamp at zero, the elapsed time equals the whole clock value, so the next run
     * passes the five-minute gate at once.
     */
    public static void clearNotificationTime() {
        notificationTime = 0;
        runNotification();
    }

    public static void runNotification() {
        long checkTime = System.currentTimeMillis() - notificationTime;
        if(pushNotifications.size() > 0)
            Log.i(TAG, "runNotification checkTime:" + checkTime + " push:" + pushNotifications.size());
        // The gate is 5 * 60 * 1000 = 300000 ms between shown notifications.
        if (System.currentTimeMillis() - notificationTime > 5 * 60 * 1000) {
            if (pushNotifications.size() > 0) {
                Log.i(TAG, "runNotification:" + pushNotifications.size());
                final PushNotification pushNotification = pushNotifications.get(0);
                // Without a token the head stays queued and the timestamp is left unchanged.
                if (!HTTPTransport.tokenExist())
                    return;
                Activity activity = WinTools.CurrentActivity();

                // When there is no usable screen, the item stays queued and the timestamp moves
                // 320000 ms back, 20 s past the 300000 ms gate.
                if (activity == null || activity instanceof InitAppActivity) {
                    // shift the time back so the next check retries right away
                    notificationTime = System.currentTimeMillis() - 320000;
                    return;
                }
                // Casts the current activity, so any activity that gets this far, other than
                // InitAppActivity, is expected to be an EventsActivity. The fragment is null when
                // that screen has no message frame.
                EventsFrame fragment = (EventsFrame) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);

                // Checks a second activity accessor; when it reports the init screen, the head
                // stays queued and the timestamp is left unchanged.
                if (WinTools.getActivity() instanceof InitAppActivity) {
                    return;
                }


                if (activity instanceof PlayActivity) {
                    // On the player screen with the onlyTV preference set, the head is counted and
                    // discarded instead of shown.
                    if (GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false)) {
                        Metrics.event("notification_condition_skip_only_tv", pushNotification.id);
                        pushNotifications.remove(0);
                        return;
                    }
                }


                // The drop checks run in order: player preference, access rules, then expiry. Each
                // drop logs a metric named for its reason and ends the run, so at most one item is
                // removed per call.
                if (!pushNotification.access()) {
                    Metrics.event("notification_condition_skip_" + pushNotification.getSkipCondition(), pushNotification.id);
                    pushNotifications.remove(0);
                    return;
                }
                if (pushNotification.timeToLive != null) {
                    Log.i(TAG, "timeToLive:" + pushNotification.timeToLive);
                    // The notification has expired when its time-to-live instant is already in the
                    // past.
                    if (pushNotification.timeToLive.getTime() < System.currentTimeMillis()) {
                        Log.i(TAG, "timeToLive:" + pushNotification.timeToLive);
                        pushNotifications.remove(0);
                        Metrics.event("notification_ttl_skip", pushNotification.id);
                        return;
                    }
                }

                // Set before the fragment check, so when no dialog can be shown the item stays
                // queued and the next attempt waits another five minutes.
                notificationTime = System.currentTimeMillis();
                // Only one dialog exists at a time; the handlers below null the reference so the
                // next item can appear.
                if (fragment != null && notificationDialog == null) {
                    notificationDialog = new NotificationDialog(WinTools.getActivity());
                    notificationDialog.show(pushNotification);
                    notificationDialog.setOnDismissListener(dialog -> {
                        notificationDialog = null;
                        notificationTime = System.currentTimeMillis();
                    });
                    notificationDialog.setOnCancelListener(dialog -> {
                        // Cancel also records a back-navigation metric carrying the count of shown
                        // notifications.
                        Metrics.backPage(NotificationDialog.getNotification_count());
                        notificationDialog = null;
                        notificationTime = System.currentTimeMillis();
                    });

                    if(pushNotification.id > 0) {
                        try {
                            // Deletes from the TV provider the preview program whose id equals the
                            // notification id; an invalid id only prints the exception.
                            WinTools.getContext().getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pushNotification.id), null, null);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    // The head is removed only after its dialog has been shown.
                    pushNotifications.remove(0);
                }
            }
        }
    }

    public static void initChannelsRecommend() {
        // Notification channels exist only from API level O; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) WinTools.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = WinTools.getContext().getPackageName() + "_recommend";
            // The user-visible name of the channel.
            CharSequence name = WinTools.getContext().getString(R.string.app_name )+ " рекомендуют";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id is the package name plus "_recommend", and the channel has low
            // importance; lights, colour and vibration are configured before it is registered.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(WinTools.getContext().getColor(R.color.menuFocus));
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});



            // A null manager skips registration, but the id is still logged.
            if (manager != null) {
                manager.createNotificationChannel(mChannel);
            }
            Log.i(TAG, "initChannelsRecommend: " + mChannel.getId());
        }
    }

}
