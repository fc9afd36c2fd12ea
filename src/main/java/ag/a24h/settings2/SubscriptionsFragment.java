package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.system.ActivityManager;

import android.content.Intent;

import java.util.List;

/**
 * The user's subscriptions: a row for the tariff (opens the tariff choice 201) followed by the
 * additional packets (each opens the packet page 202).
 */
public class SubscriptionsFragment extends TariffFragment {
    /**
     * The tariff row's id, which open() uses to tell it apart from packet rows.
     */
    private static final int TARIFF = -201;

    public SubscriptionsFragment() {
    }

    /**
     * Rows are the non-base packets, with the tariff row inserted before them; it shows the
     * current base packet's name, or a "no tariff" text when there is none.
     */
    @Override
    protected SettingsTypeMenu[] menu(Packet[] packets) {
        List<SettingsTypeMenu> rows = rows(packets, false);
        Subscription base = DataMain.instance().getBase();
        rows.add(0, new SettingsTypeMenu(TARIFF, "tariff", getString(R.string.settings_main_tariff),
                base == null ? getString(R.string.settings_tarif_no) : base.packet.name));
        return rows.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Packet rows open the packet page through the parent; only the tariff row opens the tariff
     * choice 201.
     */
    @Override
    protected void open(int id) {
        if (id != TARIFF) {
            super.open(id);
            return;
        }
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("page", 201);
        getActivity().startActivityForResult(intent, 1);
    }
}
