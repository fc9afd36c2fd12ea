/*
 * Shows a settings screen of restriction options in a RecyclerView, with a text panel describing
 * whichever row has focus. The menu is built by getMenu, and ListAdapter draws each row according
 * to its menu type. The adapter reports focus, clicks, checkbox toggles and long clicks by calling
 * GlobalVar.action with "select_menu", "click_menu", "check_menu" and "long_click_menu", and
 * onEvent reacts to events of those names. Checkbox rows store their state as boolean preferences
 * named by each item's key. Other values come from Users.user and Device.device. onCreateView must
 * run before any event arrives, because it assigns settingsMenu, list and description.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RestrictionsFragment extends Base24hFragment {
    /**
     * Log tag, used when the interface language value is logged.
     */
    protected static final String TAG = "RestrictionsFragment";

    /**
     * Built once in onCreateView and shared with the adapter, so the "update_view" loop walks
     * exactly the positions the adapter shows.
     */
    private SettingsTypeMenu[] settingsMenu;
    private TextView description;
    private RecyclerView list;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mMainView is assigned before init() and every findViewById call that uses it.
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();

        // The same array backs both the adapter and the settingsMenu field, so their lengths stay
        // equal.
        settingsMenu = getMenu();

        list = mMainView.findViewById(R.id.mainList);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(llm);
        ListAdapter adapter = new ListAdapter(settingsMenu);
        list.setAdapter(adapter);
        // description is null until this line runs, so a "select_menu" event that arrives earlier
        // cannot set its text.
        description = mMainView.findViewById(R.id.description);

        return mMainView;
    }

    /**
     * Ids 501 to 505 select the branches in onEvent, and each key picks the showValue case and the
     * preference a checkbox uses. When auth is by phone and both resource flags are true, the rows
     * are 501, 502, 505, 503, 504; otherwise, with both flags false, they are 501, 502, 503.
     */
    protected SettingsTypeMenu[] getMenu() {
        List<SettingsTypeMenu> dataSet = new ArrayList<>();

        dataSet.add(new SettingsTypeMenu(501, "profile", getString(R.string.settings_restrictions_profile), getString(R.string.settings_restrictions_profile_description), SettingsTypeMenu.MenuType.MORE));

        dataSet.add(new SettingsTypeMenu(502, "settings_restrictions_parent_controls", getString(R.string.settings_restrictions_parent_controls), getString(R.string.settings_restrictions_parentcontrols_description), SettingsTypeMenu.MenuType.MORE));

        // The restore-password row appears only when login is by phone and the
        // phone_resore_parent_control flag is set.
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.phone && getResources().getBoolean(R.bool.phone_resore_parent_control))
            dataSet.add(new SettingsTypeMenu(505, "restore_password", getString(R.string.settings_restrictions_restore_password), getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.ATTENTION));
        dataSet.add(new SettingsTypeMenu(503, "onlyTV", getString(R.string.settings_restrictions_onlytv), getString(R.string.settings_restrictions_onlytv_description), SettingsTypeMenu.MenuType.CHECKBOX));

        if (getResources().getBoolean(R.bool.auto_run_menu))
            dataSet.add(new SettingsTypeMenu(504, "auto_start", getString(R.string.settings_restrictions_auto_start), getString(R.string.settings_restrictions_auto_start_description), SettingsTypeMenu.MenuType.CHECKBOX));

        getResources().getBoolean(R.bool.notification_player);
        // Passing a zero-length array lets toArray allocate a correctly sized typed array.
        return dataSet.toArray(new SettingsTypeMenu[0]);

    }

    @Override
    protected void onEvent(String event, final long id, Intent obj) {
        super.onEvent(event, id, obj);
        switch (event) {
            case "update_view":
                // Only rows that currently have a bound holder are refreshed. Off-screen positions
                // return null and are skipped, and they get their values from showValue when they
                // are bound again.
                for (int position = 0; position < settingsMenu.length; position++) {
                    ListAdapter.ItemHolder holder = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(position);
                    if (list.getAdapter() != null && holder != null)
                        ((ListAdapter) list.getAdapter()).showValue(holder);

                }
                break;
            case "select_menu": {
                // The menu item travels as the serializable extra "obj". The instanceof test also
                // rejects null and any other DataObject.
                DataObject item = (DataObject) obj.getSerializableExtra("obj");
                if (item instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", item.getId());
                    SettingsTypeMenu menu = (SettingsTypeMenu) obj.getSerializableExtra("obj");
                    if (menu != null) {
                        String text = menu.description;
                        // The restore-password description is a format string whose placeholder
                        // receives the masked phone. The default mask uses phone_mask_text with
                        // '0'. When use_provider_mask is set and the provider supplies a
                        // phoneMask, that mask is used with '*' instead.
                        if (item.getId() == 505) {
                            // the restore-password description shows the masked phone number
                            String mask = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user.phone, '0');
                            if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) && Users.network.provider != null && Users.network.provider.phoneMask != null)
                                mask = GlobalVar.maskedText(Users.network.provider.phoneMask, Users.user.phone, '*');
                            text = String.format(text, mask);
                        }
                        // The description is parsed as HTML, so menu texts may carry markup.
                        Spanned itemText = Html.fromHtml(text);
                        description.setText(itemText);
                    }
                }
                break;
            }
            case "check_menu": {
                // Here id is the new checkbox state that clickCheckBox sends, 1 for checked and 0
                // for unchecked, not a row position.
                ListAdapter.ItemHolder holder = (ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition((int) id);
                SettingsTypeMenu menu = (SettingsTypeMenu) obj.getSerializableExtra("obj");

                if (menu != null) {
                    // Only the TV-only row (503) triggers a device settings save. The save is
                    // posted 10 ms later through a Handler on the current thread's looper, after
                    // the preference has already been written.
                    if (menu.getId() == 503) {
                        Metrics.event(menu.key, id);
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if (Device.device != null)
                                Device.device.updateSettingsSave(null);
                        }, 10);
                    }
                }
                break;
            }
            case "click_menu": {
                SettingsTypeMenu menu = (SettingsTypeMenu) obj.getSerializableExtra("obj");

                if (menu != null) {
                    // 502 goes through the password gate in openRestriction, and 505 requests the
                    // parental code. Any other id, such as 501 for the profile row, opens
                    // Settings2Activity with that id as its page. Checkbox rows never arrive here,
                    // because the adapter sends "click_menu" only for non-checkbox rows.
                    switch ((int) menu.getId()) {
                        case 502:
                            openRestriction();
                            break;

                        case 505:
                            parentControl();
                            break;
                        default:
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", menu.id);
                            getActivity().startActivityForResult(intent, 1);
                            break;
                    }
                }


                break;
            }
            default:
                break;
        }
    }

    /**
     * Calls Users.parentalCode and shows response.result in an alert on success. On error it
     * alerts only when mess, its error and the error message are all non-null; otherwise nothing
     * is shown. A metrics event is logged before the request and again for each outcome.
     */
    private void parentControl() {

        Metrics.event("parent_control_send", 0);
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult response) {
                Metrics.event("parent_control_send_ok", 0);
                DialogTools.alert("", response.result, null);

            }

            @Override
            public void onError(int code, Message mess) {
                Metrics.event("parent_control_send_failed", 0);
                if (mess != null && mess.error != null && mess.error.message != null)
                    DialogTools.alert("", mess.error.message, null);
            }
        });
    }

    private void openRestriction() {
        // The code dialog appears only when both "settingsAccess" and
        // "settings_restrictions_parent_controls" are true; otherwise the page opens at once. In
        // the dialog, onSubmit accepts only an exact match with Users.user.parental_code and
        // reports a mismatch as an error and a toast. The page itself is opened from the dialog's
        // onHide, and the dialog is started 10 ms after the click.
        if(GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false)&& GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false))
            new Handler().postDelayed(() -> NumbersDialog.run(((EventsActivity) getActivity()), getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String password) {
                    boolean result = password.equals(Users.user.parental_code);
                    if (!result) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                        if (getActivity() != null)
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }

                @Override
                public void onHide() {
                    openRestrictionActivity();
                }
            }), 10);
        else
            openRestrictionActivity();
    }

    private void openRestrictionActivity() {
        // Returns quietly when the fragment is no longer attached to an activity.
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), Settings2Activity.class);
        // Page 502 is the same id as the parental-controls menu row.
        intent.putExtra("page", 502);
        getActivity().startActivityForResult(intent, 1);

    }

    /**
     * RecyclerView adapter over a SettingsTypeMenu array. It reads and writes GlobalVar
     * preferences and announces user actions through GlobalVar.action.
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {
        SettingsTypeMenu[] mDataSet;

        public ListAdapter(SettingsTypeMenu[] mDataSet) {
            this.mDataSet = mDataSet;
            // Stable ids are the menu ids returned by getItemId, so ids must be unique within one
            // data set.
            setHasStableIds(true);
        }

        /**
         * Replaces the whole array and redraws every row.
         */
        public void set(SettingsTypeMenu[] mDataSet) {
            this.mDataSet = mDataSet;
            notifyDataSetChanged();
        }

        public SettingsTypeMenu get(int position) {
            // Returns null when there is no data or the position is past the end.
            if (mDataSet == null || position >= mDataSet.length) return null;
            return mDataSet[position];
        }

        @Override
        public long getItemId(int position) {
            // Past the end, or with no data, it falls back to the base implementation, which
            // returns RecyclerView.NO_ID.
            if (mDataSet == null || position >= mDataSet.length) return super.getItemId(position);
            return mDataSet[position].getId();
        }

        /**
         * Linear search that returns the first item with a matching id, or null when nothing
         * matches or the set is empty.
         */
        public SettingsTypeMenu getItemBy(long id) {
            if (mDataSet != null && mDataSet.length > 0) {
                for (int i = 0; i < mDataSet.length; i++)
                    if (mDataSet[i].getId() == id) return mDataSet[i];
            }

            return null;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_settings_type, viewGroup, false);
            return new ItemHolder(v);
        }

        /**
         * ATTENTION rows keep their colour. Gaining focus sends "select_menu" with the position
         * and the item, and the fragment uses that to fill the description panel.
         */
        public void focus(boolean hasFocus, int position, View itemView, SettingsTypeMenu data) {
            TextView mName = itemView.findViewById(R.id.name);

            if (!data.type.equals(SettingsTypeMenu.MenuType.ATTENTION))
                mName.setTextColor(itemView.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));

            if (hasFocus) {
                GlobalVar.GlobalVars().action("select_menu", position, data);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
            // data is assigned first because the listeners, focus and showValue below all read
            // holder.data.
            holder.data = mDataSet[position];
            TextView mName = holder.itemView.findViewById(R.id.name);
            mName.setText(holder.data.name);

            TextView mValue = holder.itemView.findViewById(R.id.value);
            ImageView mCheckImage = holder.itemView.findViewById(R.id.checkbox);
            mCheckImage.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX ? View.VISIBLE : View.GONE);
            // The row layout may lack a description view, so the lookup is null-checked.
            if (holder.itemView.findViewById(R.id.description) != null)
                ((TextView) holder.itemView.findViewById(R.id.description)).setText(Html.fromHtml(holder.data.description));

            ImageView mMore = holder.itemView.findViewById(R.id.more);
            ImageView mNext = holder.itemView.findViewById(R.id.next);

            // The checkbox image shows the preference stored under the item's key, off when unset,
            // and the value text is hidden for checkboxes.
            if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                boolean checkboxPreferences = GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
                mCheckImage.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(checkboxPreferences? R.drawable.on : R.drawable.off));

                mValue.setVisibility(View.GONE);
            } else mValue.setVisibility(View.VISIBLE);


            // The listener captures the position at bind time.
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> focus(hasFocus, position, view, holder.data));

            // Applied at once so that a row already focused when rebound sends its description
            // again.
            focus(holder.itemView.isFocused(), position, holder.itemView, holder.data);

            mMore.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE);

            // TITLE rows act as headers: not focusable or clickable, transparent background, no
            // start margin. Every other row is made interactive again, because holders are reused
            // across types.
            if (holder.data.type == SettingsTypeMenu.MenuType.TITLE) {
                mValue.setVisibility(View.GONE);
                holder.itemView.setFocusable(false);
                holder.itemView.setFocusableInTouchMode(false);
                holder.itemView.setClickable(false);
                Drawable img = holder.itemView.getResources().getDrawable(R.color.transparent);
                holder.itemView.setBackground(img);

                mMore.setVisibility(View.GONE);
                mNext.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mName.getLayoutParams();
                layoutParams.setMarginStart(0);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mName.getLayoutParams();
                layoutParams.setMarginStart(GlobalVar.scaleVal(30));
                holder.itemView.setFocusable(true);
                holder.itemView.setFocusableInTouchMode(true);
                holder.itemView.setClickable(true);

                Drawable img = holder.itemView.getResources().getDrawable(R.drawable.settings_menu);
                // mutate() gives this row its own drawable state, so changes to it do not reach
                // other rows built from the same resource.
                img.mutate();
                holder.itemView.setBackground(img);
            }

            mNext.setVisibility(holder.data.type == SettingsTypeMenu.MenuType.MORE ? View.VISIBLE : View.GONE);

            // This runs after the focus() call above. For non-attention rows the colour state list
            // replaces the plain colour focus() set, until the next focus change sets a plain
            // colour again.
            if (holder.data.type == SettingsTypeMenu.MenuType.ATTENTION)
                mName.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.settings_text_attention));
            else
                mName.setTextColor(holder.itemView.getContext().getResources().getColorStateList(R.drawable.settings_text));


            holder.itemView.setOnClickListener(view -> {

                if (holder.data.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    // Switching "settingsAccess" on, from false, first requires the parental code.
                    // The toggle then happens 10 ms after the dialog's onHide. Switching it off
                    // toggles at once.
                    if(holder.data.key.equals("settingsAccess") && !GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false))
                        NumbersDialog.run(WinTools.getActivity(), WinTools.CurrentActivity().getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                            @Override
                            public boolean onSubmit(String s) {
                                if (Users.user != null) {
                                    boolean result = s.equals(Users.user.parental_code);
                                    if (!result) {
                                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                        Toasty.error(WinTools.CurrentActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                    }
                                    return result;
                                }
                                return false;
                            }

                            @Override
                            public void onHide() {
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    clickCheckBox(holder, mCheckImage);
                                }, 10);
                            }
                        });
                    else
                        clickCheckBox(holder, mCheckImage);

                    // Toggling "ageAccess" saves device settings straight after the click handler
                    // runs.
                    if(holder.data.key.equals("ageAccess") && Device.device != null)
                        Device.device.updateSettingsSave(null);
                } else {
                    // Non-checkbox rows only announce the click; the fragment decides what to
                    // open.
                    GlobalVar.GlobalVars().action("click_menu", position, holder.data);
                }
            });
            // Fills the right-hand value text for the row's key on every bind.
            showValue(holder);

            holder.itemView.setOnLongClickListener(v -> {
                GlobalVar.GlobalVars().action("long_click_menu", position, holder.data);

                return true;
            });
        }

        void clickCheckBox(ItemHolder holder, ImageView mCheckImage) {
            // Inverts the stored preference and redraws the image to match. It then sends
            // "check_menu" with the new state as the id: a preference that was false becomes true,
            // the "on" drawable is shown and the id is 1.
            boolean checked = ! GlobalVar.GlobalVars().getPrefBoolean(holder.data.key, false);
            GlobalVar.GlobalVars().setPrefBoolean(holder.data.key, checked);
            mCheckImage.setImageDrawable(mCheckImage.getContext().getResources().getDrawable(checked? R.drawable.on : R.drawable.off));
            GlobalVar.GlobalVars().action("check_menu", checked ? 1 : 0, holder.data);
        }


        public void showValue(ItemHolder holder) {
            TextView mValue = holder.itemView.findViewById(R.id.value);
            switch (holder.data.key) {
                case "profile":
                    // a ends up true only when autologin is on and either a current profile exists
                    // or autosave is on. For example, autologin on, autosave off and no profile
                    // gives a = false and the "no" text. When a is true and b is false, p must be
                    // non-null, so p.name is reached only with a profile.
                    boolean a = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
                    boolean b = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
                    Profiles p = Device.device == null ? null : Device.device.currentProfile();

                    a &= p != null || b;
                    mValue.setText(!a ? holder.itemView.getContext().getString(R.string.settings_restrictions_autologin_no) :
                            (b ? holder.itemView.getContext().getString(R.string.settings_restrictions_autosave_yes) :
                                    p.name));
                    break;

                // The switch also handles keys that other menus use. A row whose key matches no
                // case keeps its existing value text.
                case "auto_playback":
                    mValue.setText(AutoPlayback.currentObject().name);

                    break;

                case "playback_timeout":
                    TimeOut timeOut = new TimeOut(ag.a24h.api.models.system.TimeOut.current());
                    mValue.setText(timeOut.name.replace(WinTools.CurrentActivity().getString(R.string.settings_video_timeout_format_prefix), ""));
                    break;

                case "ageTime":
                    AgeTime ageTime = AgeTime.current();
                    mValue.setText(ageTime.name);
                    break;
                case "stream":
                    Channel.Stream.StreamType stream = Channel.Stream.streamType();
                    mValue.setText(stream.humanName);
                    break;

                case "display_format":
                    DisplayFormat displayFormat = DisplayFormat.displayType();
                    mValue.setText(displayFormat.getHumanName());
                    break;

                case "language_interface":
                    // The language text is set 100 ms later on this thread's looper, after
                    // showValue has returned.
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                        String displayLang = PropertyWrapper.getCurrentLanguage();
                        Log.i(TAG, "language_interface: "+ displayLang);
                        Locale locale = new Locale(displayLang);
                        mValue.setText(GlobalVar.showValue(locale.getDisplayLanguage(new Locale(displayLang))));
                    }, 100);
                    break;

                case "language_subtitle":
                    {
                        // The subtitle slot number is the item id minus 820 appended to the key,
                        // so id 821 looks up "language_subtitle1". The language is named in the
                        // current interface language and lowercased.
                        String s = Users.Network.availableSubTile(holder.data.key + (holder.data.getId() - 820));
                        Locale locCode = new Locale(s);
                        String displayLang1 = PropertyWrapper.getCurrentLanguage();
                            mValue.setText(GlobalVar.showValue(locCode.getDisplayLanguage(new Locale( displayLang1)).toLowerCase()));
                    }

                    break;

                case "language_audio":
                    {
                        // Audio slots use the id minus 810. The display name set first is replaced
                        // by the lowercased language name set below.
                        String s = Users.Network.availableAudio(holder.data.key + (holder.data.getId() - 810));
                        Locale locCode = new Locale(s);

                            mValue.setText(locCode.getDisplayName());

                        Locale locale1 = new Locale(s);
                        String displayLang = PropertyWrapper.getCurrentLanguage();
                        mValue.setText(GlobalVar.showValue(locale1.getDisplayLanguage(new Locale(displayLang)).toLowerCase()));

                    }
                    break;

                case "time_zone":
                    // With no user the text becomes empty. A null timezone breaks out of the
                    // switch before setText, so the old value stays. A short name of the form
                    // "GMT+03:00" is shown as "+03:00".
                    String timeZone = "";
                    if (Users.user != null) {
                        try {
                            timeZone = Users.user.timezone;
                            if (Users.user.timezone == null)
                                break;
                            TimeZone time = TimeZone.getTimeZone(Users.user.timezone);
                            timeZone = time.getDisplayName(false, TimeZone.SHORT).replace("GMT", "");
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    mValue.setText(timeZone);
                    break;

                case "balance":
                    // The balance is formatted into the settings_payment_balans_value string.
                    mValue.setText(mValue.getContext().getString(R.string.settings_payment_balans_value, Users.user.userBalance()));
                    break;

                case "cards":
                    // The card count is formatted into the settings_payment_card_value string.
                    mValue.setText(mValue.getContext().getString(R.string.settings_payment_card_value, Users.cardCount()));
                    break;

                case "settings_restrictions_parent_controls":
                    // Shows the on or off text according to the stored parental-controls
                    // preference, defaulting to off.
                    boolean parent = GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false);
                    mValue.setText(holder.itemView.getContext().getString(parent? R.string.settings_restrictions_age_access_on : R.string.settings_restrictions_age_access_off));
                    break;
            }
        }


        @Override
        public int getItemCount() {
            return mDataSet.length;
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            /**
             * The menu item this holder currently shows, replaced on every bind.
             */
            SettingsTypeMenu data;

            ItemHolder(View v) {
                super(v);
            }
        }
    }

}
