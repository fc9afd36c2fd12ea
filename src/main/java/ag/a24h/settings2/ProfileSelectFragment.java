/*
 * Lists the startup profile choices and stores the one picked. menu() builds two fixed rows plus
 * one row for each profile loaded by Profiles.list; it is rebuilt once the profiles arrive. A
 * click calls select(), which writes the "autologin" and "autosave" preferences and, for a profile
 * row, binds that profile to the device. It then finishes with update_view so the caller
 * refreshes.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Which profile starts the app: ask every time (autologin off), the last used one (autologin and
 * autosave) or a fixed profile bound to the device (autologin only), as ProfileFragment reads it.
 */
public class ProfileSelectFragment extends Base24hFragment {
    /**
     * Negative ids, so they never collide with the profile rows, whose ids are array indexes 0 to
     * n-1.
     */
    private static final int ASK = -1, LAST = -2;
    private RestrictionsFragment.ListAdapter adapter;
    private TextView description;
    /**
     * Empty until loaded, so menu() can build the two fixed rows before the server answers.
     */
    private Profiles[] profiles = new Profiles[0];

    public ProfileSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        // First shown with only the "ask" and "last" rows.
        list.setAdapter(adapter = new RestrictionsFragment.ListAdapter(menu()));
        description = mMainView.findViewById(R.id.description);
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] all) {
                // Kept so that select() can map a row index back to a profile id.
                profiles = all;
                if (getContext() != null) adapter.set(menu());
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
        return mMainView;
    }

    /**
     * Every row shares the same description text and uses the SELECT type.
     */
    private SettingsTypeMenu[] menu() {
        String text = getString(R.string.settings_restrictions_profile_description);
        List<SettingsTypeMenu> rows = new ArrayList<>();
        rows.add(new SettingsTypeMenu(ASK, "profile_ask", getString(R.string.settings_restrictions_autologin_no), text, SettingsTypeMenu.MenuType.SELECT));
        rows.add(new SettingsTypeMenu(LAST, "profile_last", getString(R.string.settings_restrictions_autosave_yes), text, SettingsTypeMenu.MenuType.SELECT));
        for (int i = 0; i < profiles.length; i++)
            rows.add(new SettingsTypeMenu(i, "profile_" + profiles[i].id, profiles[i].name, text, SettingsTypeMenu.MenuType.SELECT));
        return rows.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * The preferences come out as follows: ASK sets autologin false and autosave false, LAST sets
     * true and true, and a profile index sets true and false.
     */
    private void select(int id) {
        GlobalVar.GlobalVars().setPrefBoolean("autologin", id != ASK);
        GlobalVar.GlobalVars().setPrefBoolean("autosave", id == LAST);
        // The bounds check keeps a stale index from a reloaded list from reading past the array;
        // without a device, only the preferences change.
        if (id >= 0 && id < profiles.length && Device.device != null) {
            Device.device.setProfile(profiles[id].id);
            // The device update runs in the background; only its errors are shown.
            Device.device.update(true, new Device.loadDevice() {
                @Override
                public void onLoad(Device item) {
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 4);
                }
            });
        }
        // The page closes right away, without waiting for the device update to finish.
        if (getActivity() != null) {
            getActivity().setResult(ActivityResult.update_view.index());
            getActivity().finish();
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        Object obj = data == null ? null : data.getSerializableExtra("obj");
        if (!(obj instanceof SettingsTypeMenu)) return;
        SettingsTypeMenu menu = (SettingsTypeMenu) obj;
        if ("select_menu".equals(event))
            description.setText(Html.fromHtml(menu.description));
        else if ("click_menu".equals(event))
            select(menu.id);
    }
}
