/*
 * Shows a push notification full screen with a title, a body, an image and three kinds of action:
 * run, remind later and close. show(PushNotification) starts an auto-hide timer from the
 * configured display time, fills the views and builds the action list. Choosing run passes the
 * notification's destination to the message fragment. Choosing remind schedules an alarm broadcast
 * that carries the notification as JSON. dismiss() stops any pending auto-hide, so closing by hand
 * and closing on the timer do not overlap.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class NotificationDialog extends EventDialog {
    public static int getNotification_count() {
        return notification_count;
    }

    private static int notification_count = 0;
    private static final String TAG = NotificationDialog.class.getSimpleName();

    /**
     * Timer that runs autoHide. Each show replaces it, and it is set to null once the timer fires
     * or the dialog is dismissed.
     */
    private Handler closeHandler = new Handler();
    private ListVertical listVertical;
    private ApiViewAdapter mApiViewAdapter;
    private PushNotification pushNotification;

    /**
     * closeHandler is cleared before cancel(), so the dismiss that follows skips removing a task
     * that has already run.
     */
    protected Runnable autoHide = () -> {
        closeHandler =null;
        Metrics.event("auto_hide",0);
        this.cancel();
    };

    public NotificationDialog(EventsHandler eHandler) {
        super(eHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        listVertical = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(layoutManager);
    }

    public void show(PushNotification pushNotification) {
        closeHandler = new Handler();

        Log.i(TAG, "auto_hide: " + Configuration.getPushOnDisplayTime());
        // The display time is in seconds. A value of 10 posts autoHide after 10 * 1000 = 10000 ms.
        closeHandler.postDelayed(autoHide, Configuration.getPushOnDisplayTime() * 1000);

        show();

        // The notification is stored before loadImage() and actions(), because both read it.
        this.pushNotification = pushNotification;
        Metrics.page("notification_show",pushNotification.id);

        loadImage();

        // Each view and each field is checked, so a layout without a view or a notification
        // without a title or body leaves that text unchanged.
        if (findViewById(R.id.name) != null && pushNotification.title != null) {
            ((TextView) findViewById(R.id.name)).setText(pushNotification.title);
        }
        if (findViewById(R.id.description) != null && pushNotification.body != null) {
            ((TextView) findViewById(R.id.description)).setText(pushNotification.body);
        }

        actions();
    }

    private void loadImage() {
        try {
            ImageView preview = findViewById(R.id.preview);
            if (preview != null) {
                // An empty or missing icon URL falls back to the bundled logo, centred rather than
                // scaled.
                if (pushNotification != null && pushNotification.icon != null && !pushNotification.icon.isEmpty()) {
                    Picasso.get().load(pushNotification.icon).into(preview);
                } else {
                    preview.setImageDrawable(getContext()
                            .getResources().getDrawable(R.drawable.logo_dark_bg));
                    preview.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules an alarm that later broadcasts to AutoStartReceiver with the notification
     * serialized as JSON.
     */
    protected void remind() {
        Intent intent = new Intent(WinTools.CurrentActivity(), AutoStartReceiver.class);
        // The data URI includes the notification id. PendingIntent matching compares data, so
        // reminders for different ids stay separate even though the request code is always 0.
        intent.setData(Uri.parse("content://" + a24hApplication.getSelf().getPackageName() + "/notification/" + pushNotification.getId()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("NOTIFICATION");
        Log.i(TAG, "notification:" + new Gson().toJson(pushNotification));

        intent.putExtra("notification", new Gson().toJson(pushNotification));

        AlarmManager am = (AlarmManager) WinTools.CurrentActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(WinTools.CurrentActivity(), 0, intent, 0);

        int minute = getContext().getResources().getInteger(R.integer.remind_min);

        // The delay is remind_min minutes in milliseconds. With 5, the alarm fires 5 * 1000 * 60 =
        // 300000 ms from now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minute * 1000 * 60, pi);

    }

    private void actions() {
        String[] selectActions = getContext().getResources().getStringArray(R.array.notification_action);

        // A notification may supply its own label for the first (run) action in place of the
        // resource text.
        if (pushNotification.action != null) {
            selectActions[0] = pushNotification.action;
        }
        Name[] actions = Name.fromStrings(selectActions);

        final JObject[] list = actions;
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(actions);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<Name>(actions, (view, item, action) -> {// run the selected action
            if (action != FocusType.click) return;
            // Ids are compared against positions: the last entry only cancels, 1 schedules a
            // reminder, and 0 runs the destination and dismisses.
            if (item.getId() == list.length - 1) {
                cancel();
            }
            if (item.getId() == 1) {
                Metrics.event("remind", pushNotification.id);
                remind();
                cancel();
            }
            if (item.getId() == 0) {
                Metrics.event("run", pushNotification.id);
                NotificationDialog.this.run();
                dismiss();
            }
        }, SelectHolder.class, actions[0].getId(), true
        );

        // Without the list view the adapter is still kept, but nothing is displayed.
        if (listVertical != null) {
            listVertical.setAdapter(mApiViewAdapter);
        }
    }

    @Override
    public void dismiss() {
        if (closeHandler != null) {
            closeHandler.removeCallbacks(autoHide);
        }
        closeHandler = null;
        super.dismiss();
    }

    /**
     * Works only when the host is a FragmentActivity. It hands the fragment in the messageFragment
     * container to the notification's destination.
     */
    private void run() {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            EventsFrame fragment = ((EventsFrame) fm.findFragmentById(R.id.messageFragment));
            pushNotification.destination.run(fragment);
        }
    }
}
