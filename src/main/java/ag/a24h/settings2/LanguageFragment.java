/*
 * Builds the language settings page from Users.network. It holds an interface language row (801),
 * then an audio title row (802) followed by one row per audio language slot, then a subtitle
 * checkbox (803). When the "language_subtitle" preference is true, one row per subtitle slot
 * follows. Slot rows carry ids made of a base plus a 1-based index: 810 for audio and 820 for
 * subtitles. A click subtracts the base to tell Users.Network which slot to cycle. Toggling
 * subtitles changes the row count, so the menu is rebuilt and focus returns to 803. A locale
 * change sets the activity result and refocuses 801.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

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

public class LanguageFragment extends Base24hFragment {
    private RecyclerView list;
    private TextView description;
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Holds the menu built at view creation. Later rebuilds pass fresh arrays to the adapter and
     * leave this field unchanged.
     */
    private SettingsTypeMenu[] settingsMenu;
    public LanguageFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_language, container, false);
        init();
        settingsMenu = getSettingsMenu();
        description = (TextView) mMainView.findViewById(R.id.description);
        list = (RecyclerView) mMainView.findViewById(R.id.mainList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu));
        return mMainView;
    }

    /**
     * With two audio languages this adds ids 811 and 812, titled with slot numbers 1 and 2, and
     * only slot 1 uses the first-slot description string. Subtitle slots follow the same scheme
     * from 821. With no network loaded, the array is empty.
     */
    private SettingsTypeMenu[] getSettingsMenu() {
        List<SettingsTypeMenu> list = new ArrayList<>();
        if (Users.network != null) {
            if (Users.network.getAvailable_languages() != null) {
                list.add(new SettingsTypeMenu(801, "language_interface", getString(R.string.settings_language_interface), getString(R.string.settings_language_interface_description), SettingsTypeMenu.MenuType.SELECT));
            }
            if (Users.network.getAudioLanguages().length > 0) {
                list.add(new SettingsTypeMenu(802, "language_audio_title", getString(R.string.settings_language_audio), "", SettingsTypeMenu.MenuType.TITLE));
                int _id = 1;
                for (Users.Network.Language item : Users.network.getAudioLanguages()) {
                    SettingsTypeMenu obj = new SettingsTypeMenu(810 + _id, "language_audio", getString(R.string.settings_language_audio_item, _id), getString(_id == 1 ? R.string.settings_language_audio_description1 : R.string.settings_language_audio_description), SettingsTypeMenu.MenuType.SELECT);
                    list.add(obj);
                    _id++;
                }
            }
            if (Users.network.getSubtitleLanguages().length > 0) {
                list.add(new SettingsTypeMenu(803, "language_subtitle", getString(R.string.settings_language_subtitle), "", SettingsTypeMenu.MenuType.CHECKBOX));
                // Subtitle slot rows exist only while the "language_subtitle" preference is true.
                // The 803 handlers rebuild the menu so the list follows that preference.
                if (GlobalVar.GlobalVars().getPrefBoolean("language_subtitle", false)) {
                    int _id = 1;
                    for (Users.Network.Language item : Users.network.getSubtitleLanguages()) {
                        SettingsTypeMenu obj = new SettingsTypeMenu(820 + _id, "language_subtitle", getString(R.string.settings_language_subtitle_item, _id), getString(_id == 1 ? R.string.settings_language_subtitle_item1_description : R.string.settings_language_subtitle_item_description, _id), SettingsTypeMenu.MenuType.SELECT);
                        list.add(obj);
                        _id++;
                    }
                }
            }
        }
        return list.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Polls every 10 ms, for at most 101 lookups, until the row with the given item id has a view
     * holder. It then focuses that row and has the adapter highlight it, finding the item by id
     * rather than by position.
     */
    protected void selectLanguage(long id, int tryed) {
        if (tryed > 100) {
            return;
        }
        // Вернем фокус на текущий язык
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(id);
        if (holder == null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                selectLanguage(id, tryed + 1);
            }, 10);
        } else {
            holder.itemView.requestFocus();
            listAdapter.focus(true, 0, holder.itemView, listAdapter.getItemBy(id));
        }
    }

    @Override
    protected void onEvent(String action, long position, Intent data) {
        super.onEvent(action, position, data);
        switch (action) {
            // Refreshes the shown value of every row that currently has a view holder; rows that
            // are not laid out are skipped.
            case "update_view":{
                for (int i=0; i < listAdapter.getItemCount(); i++) {
                    if (list.findViewHolderForAdapterPosition(i) != null && list.getAdapter() != null) {
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue((RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i));
                    }
                }
                break;
            }
            case "updating_locale": {
                // Rebuilding picks up titles in the new locale. The update_language result informs
                // the launching activity of the change, and refocusing 801 waits 100 ms for the
                // rebuilt list.
                listAdapter.set(getSettingsMenu());
                if (getActivity() != null) {
                    getActivity().setResult(ActivityResult.update_language.index());
                }
                // Вернем фокус на текущий язык, задержка нужна для обновления меню
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    selectLanguage(801, 0);
                }, 100);
                break;
            }
            case "click_menu": {
                DataMain.instance().setLoadMetaData(false);

                RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int)position);
                SettingsTypeMenu obj = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (obj != null) {
                    // Slot rows are matched by key, and the id minus the base gives the slot: id
                    // 812 becomes 812 - 810 = 2, the second audio language.
                    switch (obj.key) {
                        case "language_audio":{
                            Users.Network.nextAvailableAudioLanguages((int) (obj.getId() - 810));
                            break;
                        }
                        case "language_subtitle":{
                            Users.Network.nextAvailableSubTileLanguages((int) (obj.getId() - 820));
                            break;
                        }
                    }
                    // Fixed rows are then matched by id; slot ids start at 811 and 821, so they
                    // never equal 801 or 803.
                    switch ((int)obj.getId()){
                        case 801:{
                            // Cycles the interface language and requests the new locale through
                            // the "update_locale" action. It returns before the row refresh at the
                            // end of this case.
                            Users.Network.nextAvailableLanguages();
                            // Ставим текущую локаль
                            action("update_locale", 0);
                            return;
                        }
                        // Rebuilds so the subtitle slot rows match the preference. Focus returns
                        // to the checkbox after 50 ms, giving the list time to lay out the new
                        // rows.
                        case 803: {
                            listAdapter.set(getSettingsMenu());
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                selectLanguage(803, 0);
                            }, 50);

                            break;
                        }
                    }
                }
                if (holder != null) {
                    listAdapter.showValue(holder);
                }
                break;
            }
            case "check_menu": {
                DataMain.instance().setLoadMetaData(false);

                SettingsTypeMenu obj = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (obj != null) {
                    switch ((int)obj.getId()){
                        // Same rebuild and delayed refocus as the click path for 803.
                        case 803: {
                            listAdapter.set(getSettingsMenu());
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                selectLanguage(803, 0);
                            }, 50);

                            break;
                        }
                    }
                }
                break;
            }
            case "select_menu":
                DataMain.instance().setLoadMetaData(false);

                // Only SettingsTypeMenu items update the description; any other object is ignored.
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                if (item instanceof SettingsTypeMenu) {
                    Spanned new_description = Html.fromHtml(((SettingsTypeMenu) item).description);
                    description.setText(new_description);
                }
                break;
        }
    }
}
