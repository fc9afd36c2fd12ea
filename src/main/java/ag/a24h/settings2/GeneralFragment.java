/*
 * Builds the general settings page: a list of SettingsTypeMenu rows shown through
 * RestrictionsFragment.ListAdapter, beside an HTML description, a display format preview image and
 * an optional UDP note. Some rows are added only when resource flags or the network's language
 * list allow. User actions arrive as action strings in onEvent. Focusing a row updates the
 * description and the extra panels. Clicking a row cycles the matching global setting with
 * next_value, logs the new value to Metrics and redraws that row. A locale change rebuilds the
 * menu and then refocuses the language row, polling until that row is laid out.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GeneralFragment extends Base24hFragment {
    protected static final String TAG = "GeneralFragment";
    private RecyclerView list;
    private TextView description;
    /**
     * Assigned in onCreateView. The locale handler and selectLanguage check it for null, but the
     * click handler uses it directly.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    private ImageView formatPreview;
    public GeneralFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general, container, false);
        init();
        description = (TextView) mMainView.findViewById(R.id.description);
        SettingsTypeMenu[] settingsMenu = getSettingsTypeMenu();
        // The null check lets the layout omit the UDP note, and every later use of that view
        // checks it the same way; its text is an HTML string resource shown at 16 dip.
        if (mMainView.findViewById(R.id.udp_description) != null) {
            Spanned new_description = Html.fromHtml(getResources().getString(R.string.settings_general_stream_description_udp));
            ((TextView) mMainView.findViewById(R.id.udp_description)).setText(new_description);
            ((TextView) mMainView.findViewById(R.id.udp_description)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        list = (RecyclerView) mMainView.findViewById(R.id.mainList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu));
        formatPreview = (ImageView) mMainView.findViewById(R.id.box);
        // Needs formatPreview, assigned just above, because it draws the preview for the current
        // display format into that view.
        showBox();

        return mMainView;
    }



    /**
     * Row order here is the on-screen order, so row positions shift depending on which optional
     * rows the flags add. Ids identify rows in onEvent. player_type and time_zone both carry id
     * 105, so the click_menu case 105 and the check_menu id 105 test match either of those rows.
     */
    private SettingsTypeMenu[] getSettingsTypeMenu() {
        List<SettingsTypeMenu> list = new ArrayList<>();
        list.add(new SettingsTypeMenu(101, "auto_playback", getString(R.string.settings_general_playback), getString(R.string.settings_general_playback_description), SettingsTypeMenu.MenuType.SELECT));
        if (getResources().getBoolean(R.bool.use_multy_quality)) {
            list.add(new SettingsTypeMenu(102, "stream", getString(R.string.settings_general_stream), getString(R.string.settings_general_stream_description), SettingsTypeMenu.MenuType.SELECT));
        }
        list.add(new SettingsTypeMenu(105, "player_type", getString(R.string.settings_general_player_type), getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX));
        list.add(new SettingsTypeMenu(103, "display_format", getString(R.string.settings_general_display_format), getString(R.string.settings_general_display_format_description), SettingsTypeMenu.MenuType.SELECT));
        // The language row needs the flag, a loaded network and more than one available language;
        // with a single language there is nothing to switch between.
        if (getResources().getBoolean(R.bool.use_language_interface_general) && Users.network != null &&
                Users.network.getAvailable_languages() != null && Users.network.getAvailable_languages().length > 1) {
            list.add(new SettingsTypeMenu(108, "language_interface", getString(R.string.settings_main_language), getString(R.string.settings_main_language_description)));
        }
        list.add(new SettingsTypeMenu(104, "playback_timeout", getString(R.string.settings_general_playback_timeout), getString(R.string.settings_general_playback_timeout_description), SettingsTypeMenu.MenuType.SELECT));
        if (getResources().getBoolean(R.bool.check_time_zone)) {
            list.add(new SettingsTypeMenu(105, "time_zone", getString(R.string.settings_general_time_zone), getString(R.string.settings_general_time_zone_description), SettingsTypeMenu.MenuType.SELECT));
        }

        return list.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Shows the note only while the given row is the stream row (102) and the current stream type
     * has id 3; any other row hides it.
     */
    private void showUDPDescription(SettingsTypeMenu obj) {
        if (mMainView.findViewById(R.id.udp_description) != null) {
            if (obj.getId() == 102 && Channel.Stream.StreamType.current().getId() == 3) {
                mMainView.findViewById(R.id.udp_description).setVisibility(View.VISIBLE);
            } else {
                mMainView.findViewById(R.id.udp_description).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog's callback stores the chosen boolean under the "show_playback_info" preference.
     */
    private void selectShowInfo() {
        Log.i(TAG, "selectShowInfo");
        DialogTools.showPlaybackInfo(
                (value) -> {
                    Log.i(TAG, "show_playback_info: " + value);
                    GlobalVar.GlobalVars().setPrefBoolean("show_playback_info", value);

                }
                );
    }

    /**
     * Polls every 10 ms until the row with item id 108 has a view holder, giving up once tryed
     * exceeds 100. That allows at most 101 lookups (tryed 0 to 100), roughly one second. When the
     * row is found, it takes focus and the adapter highlights it at its layout position. If the
     * menu has no language row, the method just polls until it gives up.
     */
    protected void selectLanguage(int tryed) {
        if (tryed > 100) {
            return;
        }
        // Вернем фокус на текущий язык
        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(108);
        if (holder == null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                selectLanguage(tryed + 1);
            }, 10);
        } else {
            holder.itemView.requestFocus();
            if (listAdapter != null) {
                int languagePosition = holder.getLayoutPosition();
                listAdapter.focus(true, languagePosition, holder.itemView, listAdapter.get(languagePosition));
            }
        }
    }

    @Override
    protected void onEvent(String action, long position, Intent data) {
        super.onEvent(action, position, data);
        switch (action) {
            // Rebuilding with getSettingsTypeMenu reloads every title and description in the new
            // locale.
            case "updating_locale": {
                if (listAdapter != null) {
                    listAdapter.set(getSettingsTypeMenu());
                }
                // Вернем фокус на текущий язык, задержка нужна для обновления меню
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    selectLanguage(0);
                }, 10);

                break;
            }
            case "click_menu": {
                // The holder is null when the clicked row is not laid out, and then the value
                // refresh at the end is skipped.
                RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int)position);
                SettingsTypeMenu obj = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (obj != null) {
                    // Stays 0 for rows that do not cycle a value (108 and 105), so Metrics logs 0
                    // for those rows.
                    int tag = 0;
                    switch ((int)obj.getId()){
                        case 108: {
                            // Opens the settings activity on page 8 with request code 1.
                            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                            intent.putExtra("page", 8);
                            if (getActivity() != null ) {
                                getActivity().startActivityForResult(intent, 1);
                            }
                            break;
                        }
                        case 103:
                            // Cycles the display format and redraws the preview at once, so the
                            // image matches the new value.
                            tag = DisplayFormat.next_value();
                            showBox();
                            break;
                        case 104:
                            tag = TimeOut.next_value();
                            break;
                        case 102:
                            tag = Channel.Stream.StreamType.next_value();
                            break;
                        case 101:
                            tag = AutoPlayback.next_value();
                            break;
                        case 105:
                            TimeZoneDialog timeZoneDialog = new TimeZoneDialog((EventsActivity)getActivity());
                            // The dismiss listener does nothing. The row's shown value is
                            // refreshed below, right after the dialog opens, and not when it
                            // closes.
                            timeZoneDialog.setOnDismissListener(dialogInterface -> {
                                    }
                            );
                            timeZoneDialog.show();
                            break;
                    }
                    // Runs for every non-null row, passing either the new value or 0.
                    Metrics.event(obj.key, tag);
                    showUDPDescription(obj);
                }
                // Done after the switch so that showValue reads the setting that next_value just
                // changed.
                if (holder != null) {
                    listAdapter.showValue(holder);
                }
                break;
            }
            // Only rows with id 105 are logged here, and the event's position is passed as the
            // value.
            case "check_menu":
                SettingsTypeMenu obj = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if (obj != null && obj.getId() == 105) {
                    Metrics.event(obj.key, position);
                }
                break;
            case "long_click_menu":
                // Long-pressing the stream row (102) opens the playback info dialog, but only when
                // the show_system_info flag is true.
                if (this.getResources().getBoolean(R.bool.show_system_info)) {
                    DataObject clicked = (DataObject) data.getSerializableExtra("obj");
                    if (clicked != null && clicked.getId() == 102) {
                        selectShowInfo();
                    }
                }
                break;
            case "select_menu":
                DataObject item = (DataObject) data.getSerializableExtra("obj");
                // Hidden first so that focusing any row other than the display format row (103)
                // hides the format panel.
                mMainView.findViewById(R.id.display_type).setVisibility(View.GONE);
                if (item instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", item.getId());
                    if (item.getId() == 103) {
                        mMainView.findViewById(R.id.display_type).setVisibility(View.VISIBLE);
                    }
                    // Descriptions are HTML strings, so markup in the string resources is
                    // rendered.
                    Spanned new_description = Html.fromHtml(((SettingsTypeMenu) item).description);
                    description.setText(new_description);
                    showUDPDescription((SettingsTypeMenu) item);
                }

                break;
        }
    }

    /**
     * Returns early when the fragment is detached, because drawables are read from the activity's
     * resources. Format ids 1 and 4 both show the 4x3 image, 2 shows the zoom image and 3 the wide
     * image. Any other id leaves the previous image in place.
     */
    private void showBox() {
        if (getActivity() == null) {
            return;
        }

        switch ((int)DisplayFormat.displayType().getId()) {
            case 1: {
                formatPreview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                break;
            }
            case 2: {
                formatPreview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_zoom));
                break;
            }
            case 3: {
                formatPreview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_whide));
                break;
            }
            case 4: {
                formatPreview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tv_4x3));
                break;
            }
        }
    }
}
