/*
 * Builds a menu of packets with their prices and end dates and opens a packet's page when it is
 * clicked. load() fetches the subscriptions without cache, then the packet list, and then fills
 * the adapter with menu(). Subclasses change the rows by overriding menu() and open(). Selecting a
 * row shows its HTML description.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.system.ActivityManager;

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
 * The base tariffs on offer; a row opens the packet page 202, where it is subscribed or
 * cancelled. A current subscription shows its end date. The list is reloaded on "update_view".
 */
public class TariffFragment extends Base24hFragment {
    /**
     * Starts empty and is replaced on each load().
     */
    private RestrictionsFragment.ListAdapter adapter;
    private TextView description;

    public TariffFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        list.setAdapter(adapter = new RestrictionsFragment.ListAdapter(new SettingsTypeMenu[0]));
        description = mMainView.findViewById(R.id.description);
        load();
        return mMainView;
    }

    /**
     * The packets are requested only after the subscriptions have loaded; an error at either step
     * is shown and leaves the old rows.
     */
    private void load() {
        Users.subscriptionsNoCache(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                Packet.packets(new Packet.Loader() {
                    @Override
                    public void onLoad(Packet[] packets) {
                        // Skips the update if the fragment is detached when the data arrives.
                        if (getContext() != null)
                            adapter.set(menu(packets));
                    }

                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * The base list; SubscriptionsFragment overrides this to show the other packets instead.
     */
    protected SettingsTypeMenu[] menu(Packet[] packets) {
        return rows(packets, true).toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Rows of the base (or additional) packets, each with its price and subscription end.
     */
    protected List<SettingsTypeMenu> rows(Packet[] packets, boolean base) {
        List<SettingsTypeMenu> rows = new ArrayList<>();
        for (Packet packet : packets) {
            // A packet whose base flag is null is in neither list; a packet with base true appears
            // only when base is true.
            if (packet.base == null || packet.base != base) continue;
            String text = packet.description == null ? "" : packet.description;
            Subscription sub = DataMain.instance().getSubscription(packet.id);
            if (sub != null && sub.endAt != null)
                text = getString(R.string.settings_packages_on_to, TimeFunc.dayHumanFormat().format(TimeFunc.parse(sub.endAt))) + "<br/>" + text;
            // The row id is the packet id, which open() looks up again in Packet.packets.
            rows.add(new SettingsTypeMenu(packet.id, "packet", packet.toString(), text));
        }
        return rows;
    }

    /**
     * Finds the packet by id in the loaded list and sends the whole object to page 202; an id that
     * does not match any packet does nothing.
     */
    protected void open(int id) {
        if (Packet.packets == null || getActivity() == null) return;
        for (Packet packet : Packet.packets) {
            if (packet.id != id) continue;
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 202);
            intent.putExtra("obj", packet);
            getActivity().startActivityForResult(intent, 1);
            return;
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        // A returning page's update_view reloads the list, so new subscriptions and end dates are
        // shown.
        if ("update_view".equals(event)) {
            load();
            return;
        }
        Object obj = data == null ? null : data.getSerializableExtra("obj");
        if (!(obj instanceof SettingsTypeMenu)) return;
        SettingsTypeMenu menu = (SettingsTypeMenu) obj;
        if ("select_menu".equals(event))
            description.setText(Html.fromHtml(menu.description));
        else if ("click_menu".equals(event))
            open(menu.id);
    }
}
