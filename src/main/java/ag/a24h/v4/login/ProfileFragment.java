/*
 * Shows the account's profiles as a list with an extra "add" entry, and lets the user open a
 * profile, rename it, change its photo, delete it, or open settings behind an optional parental
 * code. Profiles.list feeds onLoad, which runs selectProfile to append the add entry and maybe
 * auto-login, then builds a new adapter with the last used profile moved to the front. Once an
 * adapter exists, load only swaps its data through selectProfile. Host events (onEvent) and
 * activity results drive reloads, renames and photo updates. Clicks end in startProfile, which
 * stores the choice and sends "startApplication" to the host through action.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.ProfileActionDialog;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.ProfileHolders;
import ag.a24h.views.InputActivity;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;

public class ProfileFragment extends Base24hFragment implements Profiles.LoadProfiles, ApiViewAdapter.OnLongClickListener {

    private RecyclerView mProfileList;
    private ApiViewAdapter mProfileListAdapter;

    public static final String lastProfileId = "LastProfileID";
    /**
     * Static, so it outlives this fragment instance. It is set when the list came back empty and
     * the add screen was opened. On the next load with exactly one profile, that profile is
     * started directly and the flag is cleared.
     */
    private static boolean autoStartAdd = false;
    /**
     * Static, so it stays true across re-creation of the fragment; every creation after the first
     * in the process is reported as a "back" metric.
     */
    protected static boolean isInit = false;
    /**
     * Running sum of vertical scroll deltas, i.e. the distance from the top of the list; 0 hides
     * the upper fade.
     */
    protected int scrollY = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_login_profile, container, false);
        init();
        // init_count is sent first and decremented after, because of the post-decrement.
        if( isInit ){
            Metrics.back("profile", String.valueOf(init_count--));
        }
        isInit = true;

        mProfileList = mMainView.findViewById(R.id.profileList);
        // Orientation comes from the concrete list widget class in the layout; if it is neither
        // class, no layout manager is set here.
        if ( mProfileList instanceof ag.common.widget.ListHorizontal){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            mProfileList.setLayoutManager(layoutManager);
        }
        if ( mProfileList instanceof ag.common.widget.ListVertical ) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mProfileList.setLayoutManager(layoutManager);
            mProfileList.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollY += dy;
                    if( mMainView.findViewById(R.id.fide_up) != null ) {
                        mMainView.findViewById(R.id.fide_up).setVisibility(scrollY == 0 ? View.GONE :View.VISIBLE);
                    }
                    int maxScrollRange=recyclerView.computeVerticalScrollRange();

                    // The lower fade stays visible while the offset plus the visible extent is
                    // short of the range. For example, 200 + 600 < 1000 shows it; at offset 400,
                    // 400 + 600 is not below 1000, so it hides.
                    if(recyclerView.computeVerticalScrollOffset()+recyclerView.computeVerticalScrollExtent() < maxScrollRange){
                        mMainView.findViewById(R.id.fide_down).setVisibility(View.VISIBLE);
                    }
                    else {
                        mMainView.findViewById(R.id.fide_down).setVisibility(View.GONE);
                    }
                }
            });
        }

        mMainView.findViewById(R.id.btnSettings).setOnClickListener(v -> {
            Metrics.event("settings", 0L);
            // Settings must be loaded before the settings screen opens. The spinner covers the
            // load, and onInfo streams progress text into progressTitle.
            mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
            DataMain.instance().loadSettings(new DataMain.Loader() {

                @Override
                public void onLoad() {
                    settings();
                    mMainView.findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
                }

                @Override
                public void onInfo(String info) {
                    ((TextView)mMainView.findViewById(R.id.progressTitle)).setText(info);
                }

                @Override
                public void onError(int errNo, Message mess) {
                    GlobalVar.GlobalVars().error(mess, 4);

                }
            });
        });


        return mMainView;
    }

    /**
     * When both the parental-control restriction and settingsAccess are on, asks for a numeric
     * code. The code is compared with Users.user.parental_code, and onSubmit's boolean goes back
     * to the dialog. A mismatch reports an error and shows a toast. onHide opens settings with
     * request code 0. Otherwise settings open directly with request code 2, and only that code
     * makes onActivityResult refocus the settings button.
     */
    private void settings(){
        if ( getActivity() == null )return;
        if( GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess") )
            NumbersDialog.run( (EventsActivity) getActivity(), getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String value) {
                    boolean b = value.equals(Users.user.parental_code);
                    if ( !b ) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                        if( getActivity() != null )
                            Toasty.error (getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return b;
                }

                @Override
                public void onHide(){
                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                    startActivityForResult(intent, 0);
                }

            } );
        else
            if ( getActivity() != null )
                startActivityForResult(new Intent(getActivity(), ActivityManager.settingsActivity), 2 );
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreFocus();
    }

    /**
     * Focuses the first row. If its holder is not laid out yet or refuses focus, it retries every
     * 100 ms until focus is taken.
     */
    private void restoreFocus(){
        final JViewHolder holder = (JViewHolder)mProfileList.findViewHolderForAdapterPosition(0);
        if( holder ==null || !holder.itemView.requestFocus() )
            new Handler().postDelayed(this::restoreFocus, 100);
    }

    /**
     * Full load: the result goes to this fragment's onLoad, which builds a new adapter.
     */
    public void loadMain() {
        Profiles.list(this);
    }

    /**
     * Before any adapter exists this falls back to the full load. After that, only the data is
     * refreshed through selectProfile. A failed refresh is reported and followed by a full load
     * after 5 s.
     */
    private void load() {
        if ( mProfileListAdapter == null )
            loadMain();
        else
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] profiles) {
                    selectProfile( profiles);
                }

                @Override
                public void onError(int errNo, Message mess) {
                    ProfileFragment.this.onError(errNo, mess);
                    new Handler().postDelayed(() -> loadMain(), 5000);
                }
            });
    }

    @Override
    protected void onEvent(final String name, final long value, final Intent data ) {
        switch ( name ) {
            case "activity_result":
                    load();
                break;
            case "reload":
                load();
                break;
            case "change_name":
                // The event's Intent must carry the Profiles under the extra "obj"; it opens the
                // rename screen for that profile.
                changeName( (Profiles)data.getSerializableExtra("obj") );
                break;
            case "profile_photo":
                profilePhoto( (ProfileActivity.Photo)data.getSerializableExtra("obj") );
                break;
            case "loadAvatar":
                Toast.makeText(getActivity(),"loadAvatar", Toast.LENGTH_SHORT).show();
                break;

            case "save_profile": // новый профиль - включить автологин
                saveProfile();
                // Runs after saveProfile has sent the device update, without waiting for its
                // answer.
                action( "startApplication", 0L );
                break;

            case "change_profile":
                // Expects Profiles.current to have been set by the host before this event.
                startProfile(Profiles.current);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( GlobalVar.isBack(event) ) {
                // Both branches call exit, so the is_library flag does not change the outcome;
                // only key-down back presses are consumed.
                if( getResources().getBoolean(R.bool.is_library) ) {
                    exit();
                    return true;
                }
                exit();
                return true;
            }
        }
        return false;
    }

    /**
     * With no current profile, this asks to confirm leaving the app. Otherwise it shows the
     * activity's splash view, records a restart and sends "start" to the host.
     */
    private void exit(){
        if (Profiles.current == null ) WinTools.exitConfirm();
        else {
            if ( getActivity() != null )
                getActivity().findViewById(R.id.splash).setVisibility(View.VISIBLE);
            Metrics.event("restart", 0L);
            action("start", 0L);
        }
    }

    @Override
    public void onError(int errNo, Message mess) {
        GlobalVar.GlobalVars().error(mess,4);
        // Codes 500 and above, and code 0, schedule a full reload after 1 s; other codes are only
        // reported.
        if ( errNo >= 500 || errNo == 0 ) new Handler().postDelayed(() -> loadMain(), 1000);
    }

    /**
     * Returns null while the fragment has no activity and retries every 100 ms, through onLoad
     * while no adapter exists, so the first list still builds it; onLoad stops on null. Appends
     * an "add" entry with id "0" at the end, so 3 profiles become 4 items with the add entry at
     * index 3.
     */
    private Profiles[] selectProfile(Profiles[] profiles) {
        if ( getActivity() == null ) {
            new Handler().postDelayed(() -> {
                if ( mProfileListAdapter == null ) onLoad(profiles);
                else selectProfile(profiles);
            }, 100);
            return null;
        }
        final Profiles[] profilesExt = new Profiles[profiles.length + 1];
        int i = 0;
        for( Profiles profile: profiles) profilesExt[i++] = profile;

        final Profiles profile = new Profiles();
        profile.id = "0";
        profile.name = getResources().getString(R.string.profile_add);
        profile.profile = new Profiles.Profile();
        profile.profile.id = 0;
        profile.profile.name = getResources().getString(R.string.profile_add);

        profilesExt[i] = profile;

        // Autologin jumps straight into the device's saved profile, but only while
        // Login2Activity.bFirstStart is set. The list below is still refreshed afterwards.
        final  boolean bAutoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        // Without a device, this finishes the activity but still returns the extended list, so
        // onLoad goes on to build the adapter.
        if ( Device.device == null ) {
            if ( getActivity() != null )
                getActivity().finish();
            return profilesExt;
        }

        if (bAutoLogin && Device.device.currentProfile() != null && Login2Activity.bFirstStart) {
            Profiles.current = Device.device.currentProfile();
            action( "startApplication",0L );
        }
        // On the first load there is no adapter yet; onLoad then builds one from the returned
        // array.
        if( mProfileListAdapter != null ) {
            mProfileListAdapter.setDataSet( profilesExt );
            mProfileListAdapter.notifyDataSetChanged();
        }
        return profilesExt;
    }

    public static boolean getAutoStartAdd(){
        return autoStartAdd;
    }

    @Override
    public void onLoad(Profiles[] profiles)  {
        Profiles[] profilesExt = selectProfile(profiles);
        if ( profilesExt == null ) return;

        // No real profiles: the list is not built at all; the host is asked to open the add
        // screen, and autoStartAdd marks that flow.
        if (profiles.length == 0) {
            autoStartAdd = true;
            Metrics.event("auto_add_start", 0L);
            action("addNewProfile",0L);
            return;
        }
        // After that automatic add produced a single profile, it starts at once; the flag is
        // cleared so this happens only once.
        if( profiles.length == 1 && autoStartAdd) {
            Metrics.event("auto_start_first", 0L);
            autoStartAdd = false;
            startProfile(profiles[0]);
            return;
        }

        Profiles[] profs = profilesExt;
        // Reordering needs at least two real profiles plus the add entry. The profile whose id
        // equals last_profile moves to index 0, and the others keep their order behind it. For
        // example, [A, B, C, add] with last_profile B becomes [B, A, C, add]. The i < length guard
        // stops the last entry from overflowing when nothing matches, and in that case the
        // original order is kept.
        if ( profilesExt.length > 2 ) {
            String last_profile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if( !last_profile.isEmpty() && !profilesExt[0].id.equals(last_profile) ){
                boolean b = false;
                profs = new Profiles[ profilesExt.length ];
                int i = 1;
                for(Profiles p: profilesExt){
                    if ( p.id.equals(last_profile) ) {
                        profs[0] = p;
                        b = true;
                    } else if( i < profilesExt.length )
                        profs[i++] = p;
                }
                if( ! b )
                    profs = profilesExt;
            }
        }

        // A click on an item that is not selected first goes to updateFocus; the click proceeds
        // only if that returns false. Only FocusType.click acts. Id "0" is the add entry built in
        // selectProfile and opens the add screen; any other id starts that profile. The first
        // entry's id is passed to the adapter as an int.
        mProfileListAdapter = new ApiViewAdapter<>(profs, new ApiViewAdapter.OnClickListener() {
            @Override
            public void onClick(final View view, JObject object, FocusType type ) {
                if ( view == null ) return;
                if( !view.isSelected() )
                    if ( mProfileListAdapter.updateFocus() )
                        return;
                if ( type == FocusType.click ) {
                    Log.i(TAG, "FocusType.click");
                    final Profiles profile = (Profiles)object;
                    if ( profile.id.equals("0") ) {
                        action( "addNewProfile",0L);
                        return;
                    }
                    Metrics.event("select_profile", profile.profile.getId());
                    startProfile(profile);
                }

            }
        }, ProfileHolders.class, (int) profs[0].getId(), true );
        mProfileList.setAdapter(mProfileListAdapter);
        mProfileListAdapter.setOnLongClickListener(this);
        mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
    }

    /**
     * Profile last long-pressed; profilePhoto later finds its row and uploads the new avatar for
     * it.
     */
    protected Profiles currentActionProfiles;
    /**
     * Set by changeProfile; onActivityResult uses its id to find the row that should show a
     * returned bitmap.
     */
    private Profiles currentProfiles;
    /**
     * The id is stored under last_profile for onLoad's reordering. The device is updated only when
     * both autosave and autologin are on. Profiles.current is set only after setProfile succeeds,
     * and then the host gets "startApplication"; failures are only reported.
     */
    protected void startProfile(Profiles profile){
        boolean bAutoSave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        boolean bAutoLogin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);

        GlobalVar.GlobalVars().setPrefStr("last_profile", profile.id);

        if ( bAutoSave && bAutoLogin ) {
            Device.device.setProfile( profile.id );
            Device.device.update( true, null );
        }

        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles item) {
                Profiles.current = item;
                action( "startApplication", 0L );
            }

            @Override
            public void onError(int errNo, Message mess) {
                GlobalVar.GlobalVars().error(mess, 4);
            }
        });

    }

    /**
     * Carries the base64 PNG of a new avatar in its icon field.
     */
    public static class PhotoFile extends DataObject {
        @SerializedName("icon")
        public String icon;
    }

    /**
     * Acts only when the long-pressed profile's row is currently bound, since it is looked up by
     * item id. The bitmap is shown at once, then PNG-encoded, base64-encoded and sent with
     * changeAvatar. PNG is lossless, so the quality of 100 has no effect. Success needs no further
     * step; errors are reported.
     */
    protected void profilePhoto(final ProfileActivity.Photo icon){
        RecyclerView.ViewHolder holder = mProfileList.findViewHolderForItemId(currentActionProfiles.getId());
        if (holder!= null) {
            Bitmap bitmap = icon.icon;
            ((ImageView)holder.itemView.findViewById(R.id.igView)).setImageBitmap(bitmap);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            PhotoFile icon64 = new PhotoFile();
            icon64.icon = Base64.encodeToString(byteArray, Base64.DEFAULT);

            currentActionProfiles.changeAvatar( icon64.icon, new Profiles.LoadProfile(){

                @Override
                public void onLoad(Profiles item) {
                }

                @Override
                public void onError(int errNo, Message mess) {
                    GlobalVar.GlobalVars().error(mess, 2);
                }

            });
        }
    }

    @Override
    public boolean onLongClick(JViewHolder holder) {
        Profiles profile = (Profiles) holder.data();
        // пункт "создать новый" меню действий не имеет
        if ( profile.id.equals("0") ) return false;
        // Kept so a later "profile_photo" event knows which row and profile to update.
        currentActionProfiles = profile;
        ProfileActionDialog dlg = new ProfileActionDialog( (EventsHandler)getActivity() );
        dlg.setProfiles(profile);
        dlg.show();
        return true;
    }

    /**
     * Сохранение профиля для автоматического логина
     */
    private void saveProfile(){

        // Autologin is turned on and autosave off, so later startProfile calls will not overwrite
        // the device's profile. Profiles.current must be non-null here, because its id is written
        // to the device.
        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
        Device.device.setProfile( Profiles.current.id );
        Device.device.update( true, new Device.loadDevice() {
            @Override
            public void onLoad(Device item) {
                Log.i(TAG, "saveProfile:" + item.profile);
            }

            @Override
            public void onError(int errNo, Message mess) {
                GlobalVar.GlobalVars().error(mess, 4);
            }
        });
    }

    private void changeProfile(final Profiles profiles) {
        Log.i(TAG, "changeProfile");
        currentProfiles = profiles;
        // The menu labels come from R.array.profile, and the handler matches the chosen index
        // against fixed positions. Reordering that array therefore changes what each entry does.
        // -1 is handled like cancel.
        Name[] menu =  Name.fromStrings(getResources().getStringArray(R.array.profile));
        Metrics.page("profile_actions", init_count );
        Metrics.event("profile_action", profiles.profile.id );
        DialogTools.select(getResources().getString(R.string.profile, profiles.name),
                menu, (dialog, which) -> {
                    if ( getActivity() instanceof EventsActivity ) ((EventsActivity)getActivity()).restoreView();
                    switch (which) {
                        case 0: //Войти
                            Metrics.event("profile_action_enter", profiles.profile.id );
                            profiles.setProfile(new Profiles.LoadProfile() {
                                @Override
                                public void onLoad(Profiles item) {
                                    Profiles.current = profiles;
                                    action( "startApplication", 0L );
                                }

                                @Override
                                public void onError(int errNo, Message mess) {
                                    GlobalVar.GlobalVars().error( mess, 2 );
                                }

                            });
                            break;
                        case 1: // Войти и сохранить
                            Metrics.event("profile_action_enter_save", profiles.profile.id );
                            profiles.setProfile(new Profiles.LoadProfile() {
                                @Override
                                public void onLoad(Profiles item) {
                                    Profiles.current = profiles;
                                    saveProfile();
                                    action( "startApplication", 0L );
                                }

                                @Override
                                public void onError(int errNo, Message mess) {
                                    GlobalVar.GlobalVars().error( mess, 2 );
                                }

                            });
                            break;

                        case 2: // Переименовать
                            Metrics.event("profile_action_rename", profiles.profile.id );
                            changeName(profiles);
                            break;
                        case 3: //Удалить
                            Metrics.event("profile_action_delete", profiles.profile.id );
                            // After deletion, Profiles.current is cleared if it was the deleted
                            // profile, so exit will not send "start" for it. The list is then
                            // reloaded.
                            profiles.delete(new Profiles.LoadProfile() {
                                @Override
                                public void onLoad(Profiles item) {
                                    if (Profiles.current != null)
                                        if (Profiles.current.id.equals(profiles.id)) {
                                            Profiles.current = null;
                                        }
                                    load();
                                }

                                @Override
                                public void onError(int errNo, Message mess) {
                                    GlobalVar.GlobalVars().error(mess, 4);
                                }

                            });
                            // This metric is sent when the delete request is issued, not when it
                            // completes.
                            Metrics.back("profile", String.valueOf(init_count));
                            break;
                        case 4://Отмена
                        case -1:
                            Metrics.event("profile_action_cancel", profiles.profile.id );
                            Metrics.back("profile", String.valueOf(init_count));
                            break;
                        default:
                            break;
                    }
                });
    }

    private Profiles current;

    private void changeName(Profiles profiles){
        // Kept for onActivityResult, which renames this profile when the input screen returns a
        // change_name result.
        current = profiles;
        Intent intent = new Intent(getContext(), InputActivity.class);
        intent.putExtra("name", profiles.name );
        intent.putExtra("profiles", profiles );
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The checks below are independent and can all run on one result. A change_name result
        // renames the stored profile and reloads. Any RESULT_OK with extras puts the "data" bitmap
        // into currentProfiles' row if it is bound. Request code 2 refocuses the settings button
        // after 50 ms.
        ActivityResult result = ActivityResult.getValue(resultCode);

        if ( result == ActivityResult.change_name ){
            String newName = data.getStringExtra("newName");
            current.changeName(newName, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles item) {
                    load();
                }

                @Override
                public void onError(int errNo, Message mess) {
                    ProfileFragment.this.onError(errNo, mess);
                }
            });

        }

        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap)data.getExtras().get("data");
            JViewHolder holder = (JViewHolder)mProfileList.findViewHolderForItemId(currentProfiles.getId());
            if ( holder!= null ) {
                ((ImageView)holder.itemView.findViewById(R.id.igView)).setImageBitmap(bitmap);
            }
        }
        if ( requestCode == 2 )
            new Handler().postDelayed(()-> mMainView.findViewById(R.id.btnSettings).requestFocus(), 50);
    }

}
