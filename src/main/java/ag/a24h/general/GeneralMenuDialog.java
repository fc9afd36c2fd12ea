/*
 * Shows a full-screen menu dialog that lists the row sets fetched by RowSets.load, with account,
 * settings and exit buttons around the list. The selected page id lives in a static field that
 * GeneralMenuFragment also reads, and setCurrentPage raises general_change_page whenever it
 * changes. Each load is wrapped in show_main_loader and hide_main_loader actions, and a successful
 * load reports main_menu_show 1. Dismissing reports main_menu_show 0. Key handling moves D-pad
 * focus between the grid and the buttons.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.squareup.picasso.Picasso;

public class GeneralMenuDialog extends EventDialog {
    private final static String TAG = GeneralMenuDialog.class.getSimpleName();
    /**
     * The selected page id is static, so it outlives each dialog instance and GeneralMenuFragment
     * can read it. It keeps this initial id until setCurrentPage or the set_start_page event
     * replaces it.
     */
    private static String currentPage = "404630527987941488";
    private VerticalGrid verticalGrid;
    /**
     * Holds the last list delivered by RowSets.load. It stays null until a load succeeds, so
     * dispatchKeyEvent checks it before using its length.
     */
    private RowSets[] rowsets;

    public GeneralMenuDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_general_menu);

        Window window = getWindow();
        if (window != null) {
            // The dialog fills the screen but has a transparent background.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.MenuDialogTheme;
            getWindow().setBackgroundDrawableResource(R.color.transparent);
        }

        initProfile();
        initRowsets();

        // Each of these handlers logs a metric, fires its action and then closes the dialog.
        findViewById(R.id.account_name).setOnClickListener(view -> profile());
        findViewById(R.id.general_settings).setOnClickListener(view -> settings());
        findViewById(R.id.general_exit).setOnClickListener(view -> exit());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; every other action gets default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        boolean res = false;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With 5 rows and row 4 selected, down moves focus to the settings button. If
                // settings or exit already holds focus, default handling takes over.
                if (rowsets != null && verticalGrid.getVerticalGridView().getSelectedPosition() == rowsets.length - 1) {
                    if (!findViewById(R.id.general_settings).isFocused() && !findViewById(R.id.general_exit).isFocused()) {
                        findViewById(R.id.general_settings).requestFocus();
                        res = true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // Pressing up on the first row jumps focus to the account name.
                if (verticalGrid.getVerticalGridView().getSelectedPosition() == 0) {
                    findViewById(R.id.account_name).requestFocus();
                    res = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right always closes the menu and consumes the key.
                cancel();
                res = true;
                break;
        }
        if (!res) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    public void show() {
        Metrics.page("general_menu",0);
        super.show();
        // The list is reloaded on every show, so the selection follows the current page.
        initRowsets();
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String currentPage) {
        GeneralMenuDialog.currentPage = currentPage;
        GlobalVar.GlobalVars().action("general_change_page", 0L);
    }

    private void initRowsets() {
        // The constructor's handler must be a FragmentActivity whose layout holds the rowsetsList
        // fragment, or this cast fails.
        verticalGrid = (VerticalGrid) (((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.rowsetsList));
        verticalGrid.setOnItemViewClickedListener((Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder itemViewHolder, Row row) -> {
            RowSets rowset = (RowSets) item;
            if (item == null)
                return;
            // Stores the chosen page, redraws the list so the highlight moves, then closes.
            setCurrentPage(rowset.getStringId());
            ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
            dismiss();
        });
        Log.i(TAG, "show_main_loader:dialog");
        action("show_main_loader", 0L);
        RowSets.load(new RowSets.Loader() {
            @Override
            public void onLoad(RowSets[] rows) {
                rowsets = rows;
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(rowsets);
                int i = 0;
                // Selects and focuses the row whose id matches the current page. If no row
                // matches, the selection is left unchanged.
                for (RowSets rowset : rowsets) {
                    if (getCurrentPage() != null && getCurrentPage().equals(rowset.getStringId())) {
                        verticalGrid.setSelectedPosition(i);
                        boolean f = verticalGrid.getVerticalGridView().requestFocus();
                        Log.i(TAG, "show_main_loader:dialog focus:" + f);
                        break;
                    }
                    i++;
                }
                Log.i(TAG, "show_main_loader:dialog:hide");
                action("hide_main_loader", 0L);
                // This is sent only on success; the error path just hides the loader.
                action("main_menu_show", 1);
            }

            @Override
            public void onError(int errNum, Message err) {
                // On failure the error is reported, the loader is hidden and rowsets keeps its
                // previous value.
                GlobalVar.GlobalVars().error(err, 2L);
                Log.i(TAG, "show_main_loader:error dialog");
                action("hide_main_loader", 0L);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reports the menu as closed after the dialog itself is dismissed.
        action("main_menu_show", 0);
    }

    private void initProfile() {
        ((TextView) findViewById(R.id.account_name)).setText(Profiles.current == null ? "" : Profiles.current.name);
        ImageView icon = findViewById(R.id.profile_image);
        if (Profiles.current != null) {
            // Asks for the icon at a width and height of 40 run through GlobalVar.scaleVal, passed
            // as query parameters.
            String url = Profiles.current.icon + "?w=" + GlobalVar.scaleVal(40) + "&h=" + GlobalVar.scaleVal(40);
            Picasso.get().load(url).into(icon);
        }
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        // Resets to the start row set; setCurrentPage then raises general_change_page.
        if ("set_start_page".equals(event))
            setCurrentPage(RowSets.getStartRowSet());
    }

    public void profile() {
        Metrics.event("general_menu_open_profile", 0L);
        action("select_profile", 0L);
        dismiss();
    }

    public void exit() {
        Metrics.event("general_menu_exit", 0L);
        // The dialog closes right after the exit confirmation is requested.
        WinTools.exitConfirm();
        dismiss();
    }

    public void settings() {
        Metrics.event("general_menu_settings", 0L);
        action("show_settings", 0L);
        dismiss();
    }
}
