/*
 * Shows a full-screen dialog with a selectable action list for two situations. showConnectError()
 * covers a lost connection: recheck the network, open Wi-Fi settings, or exit the app.
 * needUpdate() covers an app update: each chosen id goes to the caller's SelectCallback, and the
 * last entry cancels. Both entry points call show() first, so that onCreate builds the layout and
 * the list view, and only then fill in the text and the actions. list() and updateList() share one
 * adapter field. Each also closes any alert dialog tracked by WinTools and moves focus to the
 * list.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.models.JObject;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NetworkConnectionErrorDialog extends EventDialog {

    private VerticalList listVertical;
    /**
     * Shared by list() and updateList(). Whichever runs first builds it along with its click
     * handler. A later call on the same dialog only swaps the items, so the first handler and the
     * array or callback it captured stay in use.
     */
    private ApiViewAdapter mApiViewAdapter;

    public NetworkConnectionErrorDialog(EventsHandler eHandler) {
        super(eHandler, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            setContentView(R.layout.dialog_network_connection_error);

            if (getWindow() != null) {
                getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }

            listVertical = findViewById(R.id.listView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(layoutManager);

            // Html.fromHtml turns the markup in the string resource into styled text.
            // showConnectError replaces this description with its own text.
            Spanned styledText = Html.fromHtml(((Activity) activity).getString(R.string.network_error_connection));
            ((TextView) findViewById(R.id.description)).setText(styledText);
        } catch (RuntimeException | OutOfMemoryError | ClassCircularityError e) {
            // If the layout or window setup fails with one of these errors, the dialog closes
            // instead of staying on screen half built.
            dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Loads the network-error action labels and builds the adapter on the first call only. It then
     * closes any other tracked alert dialog and focuses the list.
     */
    private void list() {

        Name[] actions = Name.fromStrings(getContext().getResources()
                .getStringArray(R.array.network_error_action));
        final Name[] list = actions;
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(actions);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<Name>(actions, (view, item, action) -> {// run the selected action
            if (action != FocusType.click) return;
            // Item ids are compared against array positions: the last entry exits, 1 opens Wi-Fi
            // settings and 0 requests a recheck. With three actions, id 2 exits the app.
            if (item.getId() == list.length - 1) {
                // Exiting closes the dialog, then reports exit_app as the activity result and
                // finishes the activity.
                dismiss();
                ((Activity) activity).setResult(ActivityResult.exit_app.index());
                ((Activity) activity).finish();
            }
            if (item.getId() == 1) {
                showNetwork();
            }
            if (item.getId() == 0) {
                action("recheck_network", 0L);
                dismiss();
            }
        }, SelectHolder.class, actions[0].getId(), true
        );

        listVertical.setAdapter(mApiViewAdapter);

        /* closing other alert dialogs so that they do not overlap the current one */
        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                WinTools.getAlertDialog().dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Focusing the list lets D-pad or remote navigation start on the actions.
        listVertical.requestFocus();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismissal, including one reached through cancel(), reports leaving the page after
        // the dialog is closed.
        Metrics.backPage(0);
    }

    /**
     * Shows a window with network connection settings
     */
    private void showNetwork() {
        try {
            Metrics.page("network_error", 0);
            // Opens the system Wi-Fi settings screen with request code 0. A failure such as having
            // no activity to handle the intent is only printed.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            ((Activity) activity).startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showConnectError() {
        Metrics.page("connect_error", 0);
        // show() has to come before list(), because onCreate runs on the first show and creates
        // listVertical, which list() uses.
        show();
        list();
        Spanned styledText = Html.fromHtml(((Activity) activity).getString(R.string.auth_error_connection));

        ((TextView) findViewById(R.id.description)).setText(styledText);
        ((TextView) findViewById(R.id.name)).setText(((Activity) activity)
                .getString(R.string.auth_error_connection_title));

        // Cancelling, for example with the back key, sends the same recheck action as choosing
        // entry 0.
        this.setOnCancelListener(dialog -> {
            action("recheck_network", 0L);
        });
    }


    public void needUpdate(int version, SelectCallback action) {
        Metrics.page("need_update", 0);
        show();
        try {/* Attempting to load an image can lead to memory shortage and system crash */
            ((ImageView) findViewById(R.id.preview))
                    .setImageDrawable(getContext()
                            .getResources().getDrawable(R.drawable.selfupdate));
        } catch (OutOfMemoryError e) {
            // When memory runs out, the activity is asked to free memory and the preview is left
            // without the image.
            if (WinTools.getActivity() != null) {
                WinTools.getActivity().freeMemory();
            }
        }
        ((TextView) findViewById(R.id.name)).setText(((Activity) activity).getString(R.string.app_update_title));
        // This flag chooses both the message text and which action array is shown.
        boolean withMarket = !Vendor.isWildRed();
        // The message is formatted with the requested version and the app's own version number
        // from the integer resource.
        Spanned styledText = Html.fromHtml(((Activity) activity)
                .getString(withMarket ? R.string.app_update_message2 : R.string.app_update_no_market,
                        version,
                        (((Activity) activity).getResources().getInteger(R.integer.ver))
                ));
        ((TextView) findViewById(R.id.description)).setText(styledText);

        updateList(action, withMarket);
    }

    private void updateList(SelectCallback callback, boolean withMarket) {
        final Name[] actions = Name.fromStrings(getContext().getResources()
                .getStringArray(withMarket ? R.array.update_action : R.array.update_action_no_market));
        final JObject[] list = actions;
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(actions);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<Name>(actions, (view, item, action) -> {// run the selected action
            if (action != FocusType.click) return;
            // The last entry cancels the dialog. Every other entry is passed to the caller's
            // callback with its id.
            if (item.getId() == list.length - 1) {
                this.cancel();
            } else {
                callback.action(item.getId());
            }
        }, SelectHolder.class, actions[0].getId(), true
        );
        listVertical.setAdapter(mApiViewAdapter);

        /* closing other alert dialogs so that they do not overlap the current one */
        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                WinTools.getAlertDialog().dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        listVertical.requestFocus();
    }

    /**
     * Receives the id of the chosen update action. The last entry never reaches it.
     */
    public interface SelectCallback {
        void action(long id);
    }
}
