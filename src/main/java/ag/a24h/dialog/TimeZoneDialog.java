/*
 * Warns that the device time zone differs from the account's and offers to align them: copy the
 * device zone to the account, open the system date settings, or cancel. showTime builds the
 * message from both zones and closes the dialog once they match by id or by raw UTC offset. It
 * runs again on a "restart" event. fixTime closes the dialog after the account update succeeds,
 * and every dismissal records a back-page metric.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.v4.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.TimeZone;

public class TimeZoneDialog extends EventDialog {
    private VerticalList listVertical;
    private TimeZone timeZone;
    private ApiViewAdapter mApiViewAdapter;

    public TimeZoneDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timeZone = TimeZone.getDefault();
        // The page metric carries the raw offset in milliseconds, for example 10800000 for UTC+3.
        Metrics.page("time_zone_dialog", timeZone.getRawOffset());

        try {
            setContentView(R.layout.dialog_time_zone);
            Window window = getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }

            listVertical = findViewById(R.id.listView);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(linearLayoutManager);

            showTime();
            list();

        } catch (RuntimeException | OutOfMemoryError e) {
            // Any runtime failure or out-of-memory error while building the view closes the dialog
            // instead of leaving it half built.
            dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        Metrics.event("cancel", 0);
        super.cancel();
    }

    private void showTime() {
        timeZone = TimeZone.getDefault();

        TextView name = findViewById(R.id.name);
        name.setText(getContext().getString(R.string.timezone_error_title));

        // Users.user and its timezone must be non-null, both here and in the equals check below.
        TimeZone timeZoneLogin = TimeZone.getTimeZone(Users.user.timezone);
        // Format arguments are the device short name without "GMT" and the device long name, then
        // the same pair for the account zone; a short name of GMT+03:00 becomes +03:00.
        Spanned text = Html.fromHtml(getContext().getString(R.string.timezone_error_description,
                removeGMT(timeZone.getDisplayName(false, TimeZone.SHORT)),
                timeZone.getDisplayName(),
                removeGMT(timeZoneLogin.getDisplayName(false, TimeZone.SHORT)),
                timeZoneLogin.getDisplayName()));

        TextView timeDescription = findViewById(R.id.description);
        timeDescription.setText(text);

        // The dialog closes when the zone ids match, or when the account offset in seconds equals
        // the device raw offset divided by 1000 (10800000 ms gives 10800). getRawOffset ignores
        // daylight saving, so only standard offsets are compared.
        if (Users.user.timezone.equals(timeZone.getID())) {
            Metrics.event("fix_device_time", timeZone.getRawOffset() / 1000);
            // When this runs from onCreate, the dialog is dismissed before list() runs, and list
            // still builds the adapter afterwards.
            dismiss();
        } else if (Users.user.timezone_utcoffset == timeZone.getRawOffset() / 1000) {
            Metrics.event("fix_device_time", timeZone.getRawOffset() / 1000);
            dismiss();
        }
    }

    protected void onEvent(String action, long param, final Intent intent) {
        super.onEvent(action, param, intent);
        switch (action) {
            case "restart":
                showTime();
        }
    }

    private String removeGMT(String offset) {
        return offset.replace("GMT", "");
    }

    public void dismiss() {
        super.dismiss();
        Metrics.backPage(0);
    }

    /**
     * Builds the action list once. Later calls only swap the data set and return early, skipping
     * the alert cleanup and focus request below.
     */
    private void list() {
        Name data[] = Name.fromStrings(
                TimeZoneDialog.this.getContext().getResources()
                        .getStringArray(R.array.timezone_error_action));

        final JObject[] data_copy = data;
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(data);
            return;
        } else {
            mApiViewAdapter = new ApiViewAdapter<>(data, (View view, JObject item, FocusType focusType) -> {
                if (focusType != FocusType.click) return;
                // The last entry cancels; with three entries that is id 2. The checks are separate
                // ifs, so an id that matches more than one rule runs each of them.
                if (item.getId() == (long) data_copy.length - 1) {
                    cancel();
                }
                if (item.getId() == 1) {
                    Metrics.event("show_network", 0);
                    showNetwork();
                }
                if (item.getId() == 0) {
                    Metrics.event("fix_time", 0);
                    fixTime();
                }
            }, SelectHolder.class, data[0].getId(), true);

            listVertical.setAdapter(mApiViewAdapter);

        }
        try {
            // Closes any global alert dialog still showing. IllegalArgumentException, which
            // dismissing a detached window can throw, is only logged.
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing())
                WinTools.getAlertDialog().dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        listVertical.requestFocus();
    }

    /**
     * Sends the device zone to the account. Success closes the dialog, an error is ignored and
     * leaves it open, and nothing happens when no user is loaded.
     */
    private void fixTime() {
        if (Users.user != null) {
            Users.user.timeZone(timeZone, new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    dismiss();
                }

                @Override
                public void onError(int code, Message message) {

                }

            });
        }
    }

    /**
     * Opens the system date and time settings with request code 0; failures such as no matching
     * activity are only logged.
     */
    private void showNetwork() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            ((Activity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
