/*
 * Builds a parental-control settings screen with two lists: a main list holding the enable
 * checkbox (511) and the change-code action (513), and a sub-list of restriction options (521–523)
 * whose container shows only while the checkbox is on. Item interactions arrive as named events in
 * onEvent: checks log a metric and may toggle that container, focus changes fill the description,
 * clicks either start the code change or schedule a device settings save, and "update_view"
 * redraws visible sub-list rows. Changing the code runs two numeric dialogs in turn: the old code
 * is compared with the current user's code, then the new code is held in a field and sent when its
 * dialog hides.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class ParentControlFragment extends Base24hFragment {
    private RecyclerView list;
    private RecyclerView subList;
    private TextView description;
    /**
     * Set by the new-code dialog's onSubmit and read in its onHide, which sends it to the server.
     */
    private String new_password;
    /**
     * Container of the sub-list, visible only while parental control is enabled.
     */
    private View restrictionType;
    /**
     * Kept so the "update_view" branch knows how many sub-list positions to walk.
     */
    private SettingsTypeMenu[] subSettingsMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_parent_control, container, false);

        init();
        SettingsTypeMenu[] settings = baseMenu();

        list = mMainView.findViewById(R.id.mainList); // Находим наш RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        this.list.setLayoutManager(layoutManager);// Присваиваем нашему RecyclerView layoutManager
        subList = mMainView.findViewById(R.id.subList); // Находим наш RecyclerView
        LinearLayoutManager subLayoutManager = new LinearLayoutManager(mMainView.getContext());
        this.subList.setLayoutManager(subLayoutManager);// Присваиваем нашему RecyclerView layoutManager

        description = mMainView.findViewById(R.id.description);

        // Both lists use the adapter from RestrictionsFragment, which renders entries by their
        // MenuType.
        RestrictionsFragment.ListAdapter adapter = new RestrictionsFragment.ListAdapter(settings);
        this.list.setAdapter(adapter);


        restrictionType = mMainView.findViewById(R.id.restriction_type);

        // The preference key matches the key of entry 511, so the initial visibility reflects the
        // stored checkbox state; it defaults to hidden.
        boolean state = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
        restrictionType.setVisibility(state ? View.VISIBLE : View.GONE);

        if (getActivity() != null) {
            getActivity().setResult(ActivityResult.update_view.index());

            subSettingsMenu = advancedMenu();

            this.subList.setAdapter(new RestrictionsFragment.ListAdapter(subSettingsMenu));
        }

        return mMainView;

    }

    /**
     * Ids 511 and 513 are the values onEvent branches on; the key of each entry is also the metric
     * name logged on checks.
     */
    public static SettingsTypeMenu[] baseMenu() {
        SettingsTypeMenu[] settings = {
            new SettingsTypeMenu(511, "settings_restrictions_parent_controls", WinTools.getString(R.string.settings_restrictions_parent_controls),
                WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.CHECKBOX),
            new SettingsTypeMenu(513, "changePassword",  WinTools.getString(R.string.settings_restrictions_change_password),
                    WinTools.getString(R.string.settings_restrictions_change_password_description), SettingsTypeMenu.MenuType.CLICK),
        };

        return settings;
    }

    /**
     * Entry 523 is a SELECT item whose value is advanced on click rather than toggled.
     */
    public static SettingsTypeMenu[] advancedMenu() {
        return new SettingsTypeMenu[]{
                new SettingsTypeMenu(521, "settingsAccess",  WinTools.getString(R.string.settings_restrictions_settingsAccess),
                        WinTools.getString(R.string.settings_restrictions_settingsAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new SettingsTypeMenu(522, "ageAccess", WinTools.getString(R.string.settings_restrictions_ageAccess),
                        WinTools.getString(R.string.settings_restrictions_ageAccess_description), SettingsTypeMenu.MenuType.CHECKBOX),
                new SettingsTypeMenu(523, "ageTime", WinTools.getString(R.string.settings_restrictions_ageTime),
                        WinTools.getString(R.string.settings_restrictions_ageTime_description), SettingsTypeMenu.MenuType.SELECT),
        };
    }

    @Override
    protected void onEvent(String event, long key, Intent args) {
        super.onEvent(event, key, args);

        switch (event) {
        case "check_menu": {
            // For checkbox events the key is the new state, so checking 511 arrives with key 1 and
            // shows the restriction container, while unchecking hides it.
            DataObject obj = (DataObject) args.getSerializableExtra("obj");
            if (obj instanceof SettingsTypeMenu) {
                Metrics.event(((SettingsTypeMenu) obj).key, key);
                if (obj.getId() == 511)
                    restrictionType.setVisibility(key == 1 ? View.VISIBLE : View.GONE);
            }
            break;
        }
        case "select_menu":
            final DataObject obj = (DataObject) args.getSerializableExtra("obj");
            // The focused entry's HTML description replaces the text panel on each focus change.
            Metrics.event("focus_menu", obj.getId());

            if (obj instanceof SettingsTypeMenu) {
                description.setText(Html.fromHtml(((SettingsTypeMenu) obj).description));
            }
            break;
            case "click_menu":
                final SettingsTypeMenu obj2 = (SettingsTypeMenu) args.getSerializableExtra("obj");
                if (obj2 != null) {
                    // Advancing the age-time value is followed by an "update_view" action so the
                    // sub-list rows redraw and show it, and the metric logs the new value n.
                    if (obj2.id == 523) {
                        int n = AgeTime.next_value();

                        action("update_view", 0);
                        Metrics.event(obj2.key, n);
                    }
                    // The code change returns early through break, so it skips the delayed
                    // settings save below; the dialog is posted to run 10 ms later instead of
                    // inside the event handler.
                    if (obj2.getId() == 513) {
                        new Handler().postDelayed(this::change_password, 10);
                        break;
                    }

                }
                // Every other click, including 523 and a missing obj, saves device settings 100 ms
                // later, and only when a device is loaded.
                new Handler().postDelayed(() -> {
                    if (Device.device != null)
                        Device.device.updateSettingsSave(null);
                }, 100);
                break;
            case "update_view":
                // findViewHolderForAdapterPosition returns null for rows without a bound view, so
                // off-screen rows are skipped.
                for (int i = 0; i < subSettingsMenu.length; i++) {
                    RestrictionsFragment.ListAdapter.ItemHolder item = (RestrictionsFragment.ListAdapter.ItemHolder) subList.findViewHolderForAdapterPosition(i);
                    if (list != null && list.getAdapter() != null && item != null)
                            ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(item);
                }
                break;
        }
    }
    /**
     * onSubmit returns true only when the typed code equals the user's parental code; with no user
     * it returns false, and a mismatch reports an error at level 4 plus a toast. onHide posts the
     * new-code dialog 10 ms later.
     */
    private void change_password() {
        NumbersDialog.run((EventsActivity)getActivity(), getString(R.string.old_password_enter_title_dialog), new NumbersDialog.Result() {

            @Override
            public boolean onSubmit(String text) {
                if (Users.user == null)
                    return false;
                boolean ok = text.equals(Users.user.parental_code);
                if (!ok) {
                    GlobalVar.GlobalVars().error(new Message( getString(R.string.settings_password_error)),4);
                    if (getActivity() != null)
                        Toasty.info(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                }
                return ok;
            }

            @Override
            public void onHide() {
                new Handler().postDelayed(ParentControlFragment.this::new_password, 10);
            }
        });
    }
    /**
     * Any entered text is accepted and stored; on hide it is sent via Users.user.parentalCode,
     * with a toast on success and a level-2 error report on failure.
     */
    private void new_password() {
        NumbersDialog.run((EventsActivity)getActivity(), getString(R.string.new_password_enter_title_dialog), new NumbersDialog.Result() {

            @Override
            public boolean onSubmit(String text) {
                new_password = text;
                return true;
            }

            @Override
            public void onHide() {
                Users.user.parentalCode(new_password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        if (getActivity() != null)
                            Toasty.info(getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int status, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                    }
                });
            }
        });
    }
}
