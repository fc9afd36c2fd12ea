/*
 * Main browsing screen. It loads the row sets, builds a search fragment plus one content fragment
 * per row set, and puts into main_container the fragment whose page id matches GeneralMenuDialog's
 * current page. Events reach call() by name and change shared state: the promo row, the slider
 * flags and the container's top margin. dispatchKeyEvent reads that same state to decide whether a
 * key opens the menu, moves to the slider or is consumed. Until the first successful load there
 * are no fragments, so showPage has nothing to show.
 */
package ag.a24h.general;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.pages.ProfileActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.service.WAMPClient;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.dmoral.toasty.Toasty;

public class GeneralActivity extends EventsActivity {
    /**
     * Created in onCreate; showMenu still checks it for null and only shows it when it is not
     * already visible.
     */
    private GeneralMenuDialog generalMenuDialog;
    /**
     * Set only by showPage; dispatchKeyEvent checks whether it is a GeneralContentFragment to
     * limit DPAD_DOWN.
     */
    protected Fragment currentFragment;
    /**
     * Index 0 holds the search fragment and index i holds the fragment for rowSets[i - 1]; it
     * stays null until RowSets.load succeeds.
     */
    private Fragment[] generalContentFragments;
    private FrameLayout mainContainer;
    private View mainSlider;
    /**
     * Row from the last "promo_bg" event; "select_object" only shows the slider while this is
     * non-null.
     */
    private RowSetsDetail.Row mainRow;
    /**
     * While true, DPAD_LEFT opens the menu unless the slider is selected.
     */
    private boolean select_left = true;
    /**
     * Id of the page last put into the container. It starts empty, so the first showPage with a
     * real page id is not skipped.
     */
    private String currentPage = "";
    /**
     * True after "slider_select". DPAD_DOWN, DPAD_UP on a visible slider, a page change and
     * "select_object" clear it.
     */
    private boolean sliderSelect = false;

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(
                savedInstanceState);
        // The post-increment passes the counter's value before it is increased.
        Metrics.page("general", String.valueOf(init_count++));
        Login2Activity.bFirstStart = false;
        setContentView(R.layout.activity_general);
        mainSlider = findViewById(R.id.mainSlider);
        // Stays hidden until a "promo_bg" event brings a row.
        mainSlider.setVisibility(View.GONE);
        mainContainer = findViewById(R.id.main_container);
        findViewById(R.id.mainGeneral)
                .requestFocus();
        generalMenuDialog = new GeneralMenuDialog(
                this);
        // Loading is deferred by 100 ms through a Handler created on the calling thread's looper.
        new Handler().postDelayed(this::initFragment, 100);
    }

    @Override
    public void onPostCreate(
            Bundle savedInstanceState,
            PersistableBundle persistentState) {
        super.onPostCreate(
                savedInstanceState,
                persistentState);

    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data);
        // Fall back to the default page when none or the search page is selected
        if(GeneralMenuDialog.getCurrentPage() == null || GeneralMenuDialog.getCurrentPage().equals("0")){
            GeneralMenuDialog.setCurrentPage("404630527987941488");
        }
        // Raises "general_change_page", which call() handles by re-running showPage for the
        // possibly new page.
        action(
                "general_change_page",
                0);
        // Focus is requested after a delay so it is applied once the page switch has been posted.
        new Handler().postDelayed(() -> findViewById(R.id.mainGeneral)
                .requestFocus(), 100);
    }

    @Override
    public boolean dispatchKeyEvent(
            KeyEvent event) {
        // Collects whether any rule below consumed the key; when true, super never sees the event.
        boolean block = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // A short back press opens the menu. A long press is handled separately in
            // onKeyLongPress.
            if (GlobalVar.isBack(event)) {
                action(
                        "show_menu",
                        0);
                block = true;
            }
            // On the search page ("0"), or with no page, the navigation rules below are skipped;
            // only the back rule applies.
            if(GeneralMenuDialog.getCurrentPage() == null || GeneralMenuDialog.getCurrentPage().equals("0")){
                return block || super.dispatchKeyEvent(event);
            }
            // Left opens the menu only when the left edge is allowed and the slider is not
            // selected.
            if (select_left && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && !sliderSelect){
                action("show_menu",0);
                block = true;
            }
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN){
                sliderSelect = false;
            }

            // Up while the promo slider is visible moves selection to it and is consumed.
            if (mainSlider.getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                sliderSelect = false;
                action("select_slider", 0);
                block = true;
            }

            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && currentFragment instanceof GeneralContentFragment){
                Log.i(TAG,"getSelectedPosition:"+((GeneralContentFragment)currentFragment).getSelectedPosition());
                // Blocks down on the second-to-last row. For example, with an adapter size of 5
                // and position 3, 3 + 2 == 5, so the key is consumed.
                if(((GeneralContentFragment)currentFragment).getSelectedPosition() + 2 == ((GeneralContentFragment)currentFragment).getAdapter().size()){
                    block = true;
                }
            }

        }
        if (block) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initFragment() {
        action(
                "show_main_loader",
                0);
        RowSets.load(
                new RowSets.Loader() {
                    @Override
                    public void onLoad(
                            RowSets[] rowSets) {
                        // One extra slot for the search fragment: 3 row sets give an array of 4.
                        generalContentFragments = new Fragment[rowSets.length + 1];
                        generalContentFragments[
                                0
                                ] = new GeneralSearchFragment();
                        int i = 1;
                        for (
                                RowSets row :
                                    rowSets) {
                            GeneralContentFragment generalContentFragment = new GeneralContentFragment();
                            generalContentFragment.setRowset(row);
                            generalContentFragments[i] = generalContentFragment;
                            i++;
                        }
                        // The page is shown before the loader is hidden.
                        showPage();
                        action(
                                "hide_main_loader",
                                0);
                    }

                    @Override
                    public void onError(
                            int error,
                            Message message) {
                        action(
                                "hide_main_loader",
                                0);
                        GlobalVar.GlobalVars().error(
                                message,
                                2L);
                        // On failure the load is retried every second with no limit, after the
                        // error has been reported.
                        new Handler().postDelayed(() -> initFragment(), 1000);
                    }
                });
    }

    @Override
    public boolean onKeyLongPress(
            int keyCode,
            KeyEvent event) {
        // A long back press asks to exit instead of opening the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WinTools.exitConfirm();
            return true;
        }
        return super.onKeyLongPress(
                keyCode,
                event);
    }

    private void showPage() {
        // Re-selecting the page that is already shown leaves the current fragment in place.
        if (currentPage.equals(GeneralMenuDialog.getCurrentPage())) {
            return;
        }
        // Before the load finishes there is nothing to show. currentPage is left unchanged, so the
        // call after the load still switches pages.
        if (generalContentFragments == null) {
            return;
        }
        // Every matching fragment is committed in turn. The search fragment is not a
        // GeneralContentFragment, so it also passes the non-search branch and is committed before
        // a matching content fragment replaces it; if no row set id matches, it stays.
        for (
                Fragment fragment :
                    generalContentFragments) {
            if (GeneralMenuDialog.getCurrentPage() != null && GeneralMenuDialog.getCurrentPage().equals("0")) {
                if (!(fragment instanceof GeneralSearchFragment)) {
                    continue;
                }
                ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin = GlobalVar.scaleVal(0);
            } else {
                if (fragment instanceof GeneralContentFragment) {
                    GeneralContentFragment generalContentFragment = (GeneralContentFragment) fragment;
                    if (generalContentFragment.getRowset() == null) {
                        continue;
                    }
                    if (!generalContentFragment.getRowset()
                            .getStringId()
                            .equals(GeneralMenuDialog.getCurrentPage())) {
                        continue;
                    }

                }
            }
            // commitAllowingStateLoss lets the switch happen even when the activity state has
            // already been saved, such as during async callbacks.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment)
                    .commitAllowingStateLoss();
            // Recording the shown page makes repeated change events for it do nothing.
            currentPage = GeneralMenuDialog.getCurrentPage();
            currentFragment = fragment;
            // The content fragment is activated right after its replace transaction is committed.
            if (fragment instanceof GeneralContentFragment) {
                ((GeneralContentFragment) fragment).active();
            }
        }
    }
    @Override
    public void call(
            String event,
            long value,
            JObject data) {
        // The base class handles the event first; the cases below add this screen's handling.
        super.call(
                event,
                value,
                data);
        switch (event) {
        case "show_menu":
            showMenu();
            break;
        case "general_change_page":
            showPage();
            sliderSelect = false;
            break;
        case "select_profile":
            selectProfile();
            break;
        case "show_settings":
            showSettings();
            break;

        case "promo_bg":
            // A null payload clears the promo row and hides the slider.
            mainRow = (RowSetsDetail.Row) data;
            mainSlider.setVisibility(data != null ? View.VISIBLE : View.GONE);
            break;
        case "show_top":
            ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin = -GlobalVar.scaleVal(320);
            break;
        case "select_left":
            // Any non-zero value enables the left-edge menu.
            select_left = (value != 0);
            break;
        case "slider_select":
            sliderSelect = true;
            break;
        case "select_object":

            // The slider reappears only when value is 1 and a promo row was received earlier.
            mainSlider.setVisibility(mainRow != null && value == 1 ? View.VISIBLE: View.GONE);
            sliderSelect = false;
            // On the search page the content moves down by 390 scaled units while an object is
            // given, and back to 0 when none is; on other pages the margin is 0.
            if(GeneralMenuDialog.getCurrentPage() != null && GeneralMenuDialog.getCurrentPage().equals("0")){
                if(data == null){
                    ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin = GlobalVar.scaleVal(0);
                }else {
                    ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin = GlobalVar.scaleVal(390);
                }
            }else {
                ((FrameLayout.LayoutParams) mainContainer.getLayoutParams()).topMargin = GlobalVar.scaleVal(0);
            }
            break;
        default:
            break;
        }
    }

    private void selectProfile() {
        startActivity(
                new Intent(
                        this,
                        ProfileActivity.class));
        // The saved profile id and the current profile are cleared before this screen finishes, so
        // the profile screen starts with no selection.
        GlobalVar.GlobalVars()
                .setPrefInt(
                        "LastProfileID",
                        0);
        Profiles.current = null;
        finish();
    }

    private void showMenu() {
        if (generalMenuDialog == null) {
            return;
        }
        if (generalMenuDialog.isShowing()) {
            return;
        }
        generalMenuDialog.show();
    }

    private void showSettings() {
        // A PIN is asked only when both parental-control preferences are true; otherwise settings
        // open directly with request code 100.
        if (GlobalVar.GlobalVars()
                        .getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars()
                        .getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(
                    this,
                    getString(
                            R.string.password_enter_title_dialog),
                    new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(
                                String value) {
                            // The entered code must equal the user's parental code. On a mismatch
                            // an error is logged, a toast is shown and false is returned.
                            boolean result = value.equals(Users.user.parental_code);
                            if (!result) {
                                GlobalVar.GlobalVars().error(
                                        new Message(
                                                getString(
                                                        R.string.settings_password_error)),
                                        4L);
                                Toasty.error(
                                        getBaseContext(),
                                        getString(
                                                R.string.settings_password_error),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                            return result;
                        }

                        @Override
                        public void onHide() {
                            // Opens settings with request code 0; onActivityResult ignores the
                            // code, so both paths refresh the page the same way.
                            Intent intent = new Intent(
                                    getBaseContext(),
                                    ActivityManager.settingsActivity);
                            startActivityForResult(
                                    intent,
                                    0);
                        }
                    });
        } else {
            startActivityForResult(
                    new Intent(
                            this,
                            ActivityManager.settingsActivity),
                    100);
        }
    }

    @Override
    protected void wamp(
            WAMPClient.WAMPObject rpc) {
        super.wamp(
                rpc);
        Log.i(
                TAG,
                "wamp: " + rpc.type + " value: " + rpc.value);
        switch (rpc.type) {
        case "reload_data":
            // Only a reload aimed at the page being shown is passed on as a "reload" event.
            if (rpc.value.equals(GeneralMenuDialog.getCurrentPage())) {
                action(
                        "reload",
                        0);
            }
            break;
        case "general_page":

            Log.i(TAG,"wamp: " + rpc.type + " value: " + rpc.value + " currentPage:"+GeneralMenuDialog.getCurrentPage());
            // Only stores the page id; the switch happens on the next "general_change_page" event,
            // for example after returning from another activity.
            GeneralMenuDialog.setCurrentPage(rpc.value);
            break;
        default:
            break;
        }
    }
}
