/*
 * Builds the main settings menu, shows it in a RecyclerView through
 * RestrictionsFragment.ListAdapter, and turns list events into actions. onCreateView must run
 * first, because every event handler reads the list, the description view and the adapter it sets
 * up. Focusing a row shows that row's description, and clicking a row opens the settings activity
 * on the page named by the row's id. A locale change rebuilds the rows and then polls until the
 * language row can take focus.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsMainFragment extends Base24hFragment {
    // класс фрагмента основных настроек
    private SettingsTypeMenu []settingsMenu;
    private RecyclerView list;
    private TextView description;
    /**
     * Kept so that a locale change can swap the rows in place and selectLanguage can move the
     * adapter's focus.
     */
    protected RestrictionsFragment.ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        init();

        // The array is built before the adapter, which takes it. "update_view" later loops over
        // this same array's length.
        settingsMenu = generateMenu();

        list = mMainView.findViewById(R.id.mainList);

        LinearLayoutManager  list_layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager( list_layoutManager );
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter( settingsMenu ));
        description = mMainView.findViewById(R.id.description);

        return mMainView;
    }

    /**
     * Row ids 1 to 8 become the "page" extra on click. Rows 1, 5, 6 and 7 are always added. Row 8
     * needs the flag and more than one available language. Rows 2 and 3 need payment, and without
     * payment row 2 can still come from show_tariffs. Row 4 needs show_promo_key. Example: no
     * language row, payment off, show_tariffs on and promo off gives ids 1, 2, 5, 6, 7.
     */
    protected SettingsTypeMenu[] generateMenu(){
        List<SettingsTypeMenu> list_menu = new ArrayList<>();

        list_menu.add(new SettingsTypeMenu(1, "", getString(R.string.settings_main_base), getString(R.string.settings_main_base_description)));
        if (getResources().getBoolean(R.bool.use_language_interface_main) && Users.network != null
                && Users.network.getAvailable_languages() != null && Users.network.getAvailable_languages().length > 1) {
            list_menu.add(new SettingsTypeMenu(8, "language_interface", getString(R.string.settings_main_language), getString(R.string.settings_main_language_description)));
        }
        if( Users.allowPayment() ){
            list_menu.add(new SettingsTypeMenu(2, "", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)));
            list_menu.add(new SettingsTypeMenu(3, "", getString(R.string.settings_main_payment), getString(R.string.settings_main_payment_description)));
        }else if (getResources().getBoolean(R.bool.show_tariffs))
            list_menu.add(new SettingsTypeMenu(2, "", getString(R.string.settings_main_subscribe), getString(R.string.settings_main_subscribe_description)));

        if( getResources().getBoolean(R.bool.show_promo_key)) {
            list_menu.add(new SettingsTypeMenu(4, "", getString(R.string.settings_main_promocode), getString(R.string.settings_main_promocode_description)));
        }
        list_menu.add(new SettingsTypeMenu(5, "", getString(R.string.settings_main_restrictions), getString(R.string.settings_main_restrictions_description)));
        list_menu.add(new SettingsTypeMenu(6, "", getString(R.string.settings_main_support), getString(R.string.settings_main_support_description)));
        list_menu.add(new SettingsTypeMenu(7, "", getString(R.string.settings_main_exit), getString(R.string.settings_main_exit_description)));

        return list_menu.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Retries every 10 ms, up to 101 tries, until the row at position has a view holder. It then
     * gives that row focus and tells the adapter, so the row shows as selected.
     */
    protected void selectLanguage(int position, int retry) {
        if( retry > 100 ) return;
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(position);
        if( vh == null ){
            // элемент ещё не создан - повторяем попытку позже
            new Handler().postDelayed(() -> selectLanguage(position, retry + 1), 10);
        }else {
            vh.itemView.requestFocus();
            if( listAdapter != null ) {
                listAdapter.focus(true, position, vh.itemView, listAdapter.get(position));
            }
        }
    }

    @Override
    protected void onEvent(String key, long number, Intent event) {
        super.onEvent(key, number, event);
        SettingsTypeMenu menu;
        switch (key) {
            case "update_view":
                // Only rows that are laid out have a holder, so rows off screen are skipped and
                // refresh when they are bound.
                for(int i=0; i < settingsMenu.length; i++){
                    RestrictionsFragment.ListAdapter.ItemHolder vh = (RestrictionsFragment.ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition(i);
                    if( vh != null && list.getAdapter() != null )
                        ((RestrictionsFragment.ListAdapter)list.getAdapter()).showValue(vh);
                }
                break;
            case "select_menu":
                DataObject dat = (DataObject) event.getSerializableExtra("obj");
                // Only menu rows update the text. The extra is read a second time to get the typed
                // object.
                if (dat instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", dat.getId());

                    menu = (SettingsTypeMenu)event.getSerializableExtra("obj");
                    if( menu != null){
                        // Descriptions may hold HTML markup, so they are parsed instead of set as
                        // plain text.
                        Spanned spanned = Html.fromHtml(menu.description);
                        description.setText(spanned);
                    }
                }
                break;
            case "click_menu":
                menu = (SettingsTypeMenu) event.getSerializableExtra("obj");
                if (menu != null) {
                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                    // A guest who clicks promo code (4), subscription (2) or payment (3) gets the
                    // "accessCode" action with that id instead of the page.
                    if ((menu.getId() == 4 || menu.getId() == 2 || menu.getId() == 3) && Users.user != null && Users.user.is_guest) {
                        action("accessCode", menu.getId());
                    } else {
                        // The row id picks the page that the settings activity opens, with request
                        // code 1.
                        intent.putExtra("page", menu.id);
                        if (getActivity() != null)
                            getActivity().startActivityForResult(intent, 1);
                    }
                }
                break;
            case "updating_locale":
                if (listAdapter != null) {
                    listAdapter.set(generateMenu());
                }
                // The language row sits at position 1, right after the base row, when the flag is
                // on; otherwise position 0 is focused. The 10 ms delay lets the new rows bind
                // first.
                new Handler().postDelayed(()->{selectLanguage(getResources().getBoolean(R.bool.use_language_interface_main) ? 1 : 0, 0);},10 );
                break;
        }
    }

}
