/*
 * Builds the list of payment ways and starts the next payment page for the chosen row. loadData()
 * asks the server for the account's pay forms and fills the list adapter: a saved-card row first,
 * if a card exists, then one row for each active form. Selecting a row shows its HTML description;
 * clicking it calls pay(). pay() copies "price" and "packet" from this activity's intent into the
 * next page's intent, and the presence of "packet" decides the branch.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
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
 * Choice of the payment way, as in PaymentDialog: the saved card (id -10) and the active pay
 * forms (id = index in Users.payForms). Without a "packet" extra (page 3) the balance is topped
 * up through the amount page 301; with one (page 300) the packet price is paid at once: saved
 * card 305, phone 331, card form 330.
 */
public class PaymentSystemFragment extends Base24hFragment {
    /**
     * Starts empty and is filled once the pay forms load.
     */
    private RestrictionsFragment.ListAdapter adapter;
    private TextView description;

    public PaymentSystemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        list.setAdapter(adapter = new RestrictionsFragment.ListAdapter(new SettingsTypeMenu[0]));
        description = mMainView.findViewById(R.id.description);
        loadData();
        return mMainView;
    }

    private void loadData() {
        // Without an account nothing is requested and the list stays empty.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0) return;
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(Users.Account.PayForms[] items) {
                if (getContext() == null) return;
                List<SettingsTypeMenu> menu = new ArrayList<>();
                // The saved card uses id -10, which pay() resolves to no form.
                if (Users.cardCount() > 0)
                    menu.add(new SettingsTypeMenu(-10, "m0",
                            getString(R.string.payment_saved_card, GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number)),
                            getString(R.string.payment_saved_card_description)));
                // A row id is the index in items, which pay() then looks up in Users.payForms.
                // Inactive forms are skipped, so ids can have gaps.
                for (int i = 0; i < items.length; i++)
                    if (items[i].is_active)
                        menu.add(new SettingsTypeMenu(i, "m" + items[i].id,
                                Users.cardCount() > 0 && menu.size() == 1 ? getString(R.string.settings_new_card) : items[i].title,
                                items[i].description == null ? "" : items[i].description));
                adapter.set(menu.toArray(new SettingsTypeMenu[0]));
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    private void pay(int which) {
        if (getActivity() == null) return;
        Intent source = getActivity().getIntent();
        // A negative id such as -10, or an index outside Users.payForms, gives null, which means
        // the saved card.
        Users.Account.PayForms form = which >= 0 && Users.payForms != null && which < Users.payForms.length ? Users.payForms[which] : null;
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("price", source.getFloatExtra("price", 0f));
        intent.putExtra("packet", source.getSerializableExtra("packet"));
        // Without a packet the amount page 301 receives the chosen form under "payment", which may
        // be null for the saved card.
        if (source.getSerializableExtra("packet") == null) {
            intent.putExtra("page", 301);
            intent.putExtra("payment", form);
        } else if (form == null) {
            intent.putExtra("page", 305);
        } else {
            // A form that has a phone goes to the phone page 331; any other form goes to the card
            // form 330.
            intent.putExtra("page", form.hasPhone() ? 331 : 330);
            intent.putExtra("payForms", form);
            // Asks to save the card only for card forms, and only when the use_save_card resource
            // is true.
            intent.putExtra("payment_subscribe", !form.hasPhone() && getResources().getBoolean(R.bool.use_save_card));
        }
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        // Only menu rows are handled; events whose "obj" is not a SettingsTypeMenu are ignored
        // after the base handling.
        Object obj = data == null ? null : data.getSerializableExtra("obj");
        if (!(obj instanceof SettingsTypeMenu)) return;
        SettingsTypeMenu menu = (SettingsTypeMenu) obj;
        if ("select_menu".equals(event))
            description.setText(Html.fromHtml(menu.description));
        else if ("click_menu".equals(event))
            pay(menu.id);
    }
}
