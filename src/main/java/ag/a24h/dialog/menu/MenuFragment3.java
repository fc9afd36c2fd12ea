/*
 * Builds a side menu with a profile header above up to three vertical lists: a fixed list with
 * live TV and search entries, a list of program filters, and a list of video filters that is shown
 * only when the use_vod resource is true. Each list has a delegate that moves D-pad focus by hand,
 * in the order header, base list, program list, video list. Focus and clicks on rows are reported
 * with action() under event names that onEvent handles. onEvent turns them into activity launches
 * or showFilter calls. The filter arrays come from static caches on Program and Video, and loads
 * are retried after errors.
 */
package ag.a24h.dialog.menu;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.search.SearchActivity;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class MenuFragment3 extends Base24hFragment {
    private ListVertical mBaseMenuView;
    private ListVertical mProgramMenuView;
    private ListVertical mVideoMenuView;
    private View mAccountNameView;
    private TextView mAccount;
    /**
     * View that onActivityResult gives focus back to: the header at creation, the clicked base row
     * after a click, and null after onResume.
     */
    private View lastItemFocus;
    private ImageView mSettings;
    /**
     * Blurred copy of the profile icon behind the header, hidden while the header has focus.
     */
    private ImageView profileImage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_menu3, container, false);
        init();
        mBaseMenuView = mMainView.findViewById(R.id.menuList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(layoutManager);
        // Returning true consumes the key. Up goes to the header. Down goes to the first program
        // row, or to the first video row while the program list has no adapter.
        mBaseMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                return mMainView.findViewById(R.id.accountNameView).requestFocus();
            }

            @Override
            public boolean onDown() {
                // There is no adapter both while program filters are still loading and when the
                // loaded array was empty, since initProgram(Filter[]) sets none in that case.
                if (mProgramMenuView.getAdapter() == null){
                    // findViewHolderForLayoutPosition returns null for a row that is not laid out;
                    // focus then stays put, but the key is still consumed.
                    JViewHolder holder = (JViewHolder) mVideoMenuView.findViewHolderForLayoutPosition(0);
                    if ( holder != null) holder.itemView.requestFocus();
                }
                else {
                    JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(0);
                    if (holder != null) holder.itemView.requestFocus();
                }
                return true;
            }

            @Override
            public boolean onLeft() {
                // Left and right are not consumed here; dispatchKeyEvent handles right by hiding
                // the menu.
                return false;
            }
            @Override
            public boolean onRight() {
                return false;
            }
        });

        mProgramMenuView = mMainView.findViewById(R.id.archiveList);
        LinearLayoutManager programLayoutManager = new LinearLayoutManager(mMainView.getContext());
        mProgramMenuView.setLayoutManager(programLayoutManager);
        mProgramMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                // Up goes to the last base row, at position getItemCount() - 1; with the two fixed
                // entries that is position 1, Search.
                if (mBaseMenuView.getAdapter() != null) {
                    JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(
                            mBaseMenuView.getAdapter().getItemCount() -1);
                    if ( holder != null) holder.itemView.requestFocus();
                }
                return true;
            }

            @Override
            public boolean onDown() {
                // Down is consumed only when the video title is gone, meaning there is no video
                // list below, so focus cannot fall out of the bottom. Otherwise the key is left
                // unconsumed.
                return mMainView.findViewById(R.id.videoTitle).getVisibility() == View.GONE;
            }

            @Override
            public boolean onLeft() {
                return false;
            }
            @Override
            public boolean onRight() {
                return false;
            }
        });
        mVideoMenuView = mMainView.findViewById(R.id.videoList);
        // With use_vod false the video list and its title are hidden and get no delegate or layout
        // manager.
        if ( !WinTools.getContext().getResources().getBoolean(R.bool.use_vod))
        {
            mVideoMenuView.setVisibility(View.GONE);
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
        }
        else {
            layoutManager = new LinearLayoutManager(mMainView.getContext());
            mVideoMenuView.setLayoutManager(layoutManager);
            mVideoMenuView.setOnDelegate(new ListVertical.listDelegate() {
                @Override
                public boolean onUp() {
                    // Up goes to the last program row, or to the last base row when the program
                    // list has no adapter.
                    if (mProgramMenuView.getAdapter() == null) {
                        if (mBaseMenuView.getAdapter() != null) {
                            JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForLayoutPosition(
                                    mBaseMenuView.getAdapter().getItemCount() - 1);
                            if (holder != null) holder.itemView.requestFocus();
                        }
                    } else {
                        JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForLayoutPosition(
                                mProgramMenuView.getAdapter().getItemCount() - 1);
                        if (holder != null)
                            holder.itemView.requestFocus();
                    }
                    return true;
                }

                @Override
                public boolean onDown() {
                    // The video list is the bottom of the menu, so down is always consumed.
                    return true;
                }

                @Override
                public boolean onLeft() {
                    return false;
                }

                @Override
                public boolean onRight() {
                    return false;
                }
            });
        }
        // Without a current profile the app is restarted and the view is returned with no header
        // listeners and no list adapters.
        if ( Profiles.current == null ){
            GlobalVar.GlobalVars().app().restart();
            return mMainView;
        }
        mSettings = mMainView.findViewById(R.id.settingsImage);
        mAccountNameView = mMainView.findViewById(R.id.accountNameView);
        mAccountNameView.setOnClickListener( (View v) -> action("selectProfile", 0));

        mAccount = mMainView.findViewById(R.id.accountName);
        // A focused header drops its dark overlay, hides the blurred image and turns text and the
        // settings icon gray; losing focus restores the overlay, the image and white styling.
        mAccountNameView.setOnFocusChangeListener( (v, hasFocus) -> {
            if ( hasFocus ) {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#00000000"));
                profileImage.setVisibility( View.GONE);
                mAccount.setTextColor(Color.parseColor("#606060"));
                mSettings.setColorFilter(Color.parseColor("#606060"));
                Metrics.event("focus_profile", 0);
            }
            else {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#55000000"));
                profileImage.setVisibility( View.VISIBLE);
                mAccount.setTextColor(Color.argb(255, 255, 255,255));
                mSettings.setColorFilter(Color.argb(255, 255, 255,255));
            }
        });
        // If the base list view itself, rather than one of its rows, takes focus, focus is sent on
        // to the header.
        mMainView.findViewById(R.id.menuList).setOnFocusChangeListener( (view, hasFocus) -> {
            if ( hasFocus ) {
                action("mainMenu", 0);
                mAccountNameView.requestFocus();
            }
        });
        lastItemFocus = mAccountNameView;
        // The header is filled before the lists; a list can fill later, from a loader callback or
        // a delayed retry.
        initProfile();
        initBaseMenu();
        initProgram();
        initVideo();

        return mMainView;
    }

    /**
     * Runs at creation and on change_profile. Without a profile it sets the restart_app result and
     * finishes the host. Otherwise it shows the name, a small icon, and a blurred full-size icon
     * as the header backdrop.
     */
    protected void initProfile() {
        if ( Profiles.current == null ) {
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.restart_app.index());
                getActivity().finish();
            }
            return;
        }
        mAccount = mMainView.findViewById(R.id.accountName);
        String name = "";
        if ( Profiles.current != null ) name = Profiles.current.name;
        mAccount.setText(name);

        ImageView b = mMainView.findViewById(R.id.accountImg);
        // Small icon URL with size parameters; if scaleVal(60) returned 90, an icon "x.png"
        // becomes "x.png?w=90&h=90".
        String ph = Profiles.current.icon + "?w=" + GlobalVar.scaleVal(60) + "&h=" + GlobalVar.scaleVal(60);

        profileImage = mMainView.findViewById(R.id.profileBackground);
        // The unscaled icon is downloaded and blurred with radius 22.5; when the download or the
        // blur gives null, the previous backdrop stays.
        if(Profiles.current != null) new DownloadBitmapTask(null, result -> {
            if ( result != null ) {
                Bitmap blurredBitmap = BlurBuilder.blur( getActivity(), result,22.5f);
                if ( blurredBitmap != null)
                    profileImage.setImageDrawable(new BitmapDrawable(getResources(), blurredBitmap));
            }
        }).execute(Profiles.current.icon);

        Picasso.get()
            .load(ph).into(b);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Right hides the menu but returns false, so the key keeps travelling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            action("hideMenu", 0);
        }

        // Back hides the menu, shows the exit confirmation 100 ms later, and is consumed.
        if ( GlobalVar.isBack(event)) {
            action("hideMenu", 0);
            new Handler().postDelayed(() -> WinTools.exitConfirm(), 100);
            return true;
        }
        return false;
    }

    /**
     * A null or empty array hides the archive title and sets no adapter. This is what the
     * delegates test with getAdapter() == null.
     */
    private void initProgram(Filter[] filter) {
        if (filter != null && filter.length > 0)
        {
           ApiViewAdapter<Filter> programs = new ApiViewAdapter<>(filter,
                    (View v, JObject object, FocusType type) -> {
                // Every focus or click event on a row first sends mainMenu.
                action("mainMenu", 0);
                if (type == FocusType.focus) {
                    Metrics.event("focus_filter", object.getId());
                }
                if (type == FocusType.click) {
                    // On click the row's highlight is cleared with focus(false), then the filter
                    // id goes to onEvent's default menu case, which calls showFilter.
                    JViewHolder holder = (JViewHolder) mProgramMenuView.findViewHolderForItemId(object.getId());
                    if (holder != null) {
                        holder.focus(false);
                    }
                    action("menu", object.getId());
                }
            }, MenuHolders.class, (int) filter[0].getId(), false);
            programs.bIsButtons = false;
            mProgramMenuView.setAdapter(programs);
        }
        else {
            mMainView.findViewById(R.id.archiveListTitle).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the cached Program.filter when present. Otherwise it loads with filters25 and reads
     * Program.filter again on success, not the array passed in. Errors retry after 100 ms and
     * OutOfMemoryError after 1 s, with no limit on attempts.
     */
    private void initProgram() {
        try{
            if(Program.filter != null) {
                initProgram(Program.filter);
            }
            else {
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] filter) {
                        initProgram(Program.filter);
                    }
                    @Override
                    public void onError(int reason, Message exception) {
                        new Handler().postDelayed(
                                () -> initProgram(), 100);
                    }
                });
            }
        } catch (OutOfMemoryError e) {
            new Handler().postDelayed( () -> initProgram(), 1000);
        }
    }
    /**
     * Same scheme as initProgram(Filter[]): an empty or null array hides the video title and list.
     */
    private void initVideo(Filter[] filter)
    {
        if (filter != null && filter.length > 0) {
            ApiViewAdapter<Filter> videos = new ApiViewAdapter<>(filter,
                    (View v, JObject object, FocusType type) -> {
                action("mainMenu", 0);
                if (type == FocusType.focus) {
                    // A "subfilters" template decides both the metric names and the click route:
                    // subfilter rows send video and open VodActivity, other rows send menuVideo
                    // and call showFilter.
                    if( ((Filter)object).template != null && ((Filter)object).template.equals("subfilters"))
                        Metrics.event("focus_menu_video", object.getId());
                    else
                        Metrics.event("focus_filter_video", object.getId());
                }
                if (type == FocusType.click) {
                    if( ((Filter)object).template != null && ((Filter)object).template.equals("subfilters")) {
                        Metrics.event("open_menu_video", object.getId());
                        action("video", object.getId());
                    }
                    else {
                        Metrics.event("open_filter_video", object.getId());
                        action("menuVideo", object.getId());
                    }
                }
            }, MenuHolders.class, (int) filter[0].getId(), false);
            videos.bIsButtons = false;
            mVideoMenuView.setAdapter(videos);
        }
        else {
            mMainView.findViewById(R.id.videoTitle).setVisibility(View.GONE);
            mVideoMenuView.setVisibility(View.GONE);
        }
    }

    /**
     * A cached Video.filter is drawn at once, but Video.filters is still requested every time, and
     * its result replaces the adapter. Errors retry after 100 ms and OutOfMemoryError after 500
     * ms.
     */
    private void initVideo() {
        try {
            if(Video.filter != null )
                initVideo(Video.filter);

            Video.filters(new Filter.Loader() {
                @Override
                public void onLoad(Filter[] filter1) {
                    initVideo(filter1);
                }

                @Override
                public void onError(int error, Message result) {
                    new Handler().postDelayed(() -> {
                        initVideo();
                    }, 100);
                }
            });
        } catch (OutOfMemoryError e) {
            new Handler().postDelayed(() -> {
                initVideo();
            }, 500);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Android delivers onActivityResult before onResume, so returning from a launched activity
        // still restores focus before this clears it.
        lastItemFocus = null;
    }


    /**
     * Two anonymous Filter subclasses with fixed ids, -1 for live TV and -5 for search. onEvent
     * and MenuHolders match these ids to choose actions and icons.
     */
    private void initBaseMenu() {
        Filter[] filters = new Filter[] {
                new Filter(){
                    @Override
                    public long getId() {
                        return -1;
                    }
                },
                new Filter(){
                    @Override
                    public long getId() {
                        return -5;
                    }
                }
        };

        filters[0].name = getString(R.string.menu_air);
        filters[1].name = getString(R.string.menu_search);

        ApiViewAdapter<Filter> adapter = new ApiViewAdapter<>(filters,
                (View v, JObject object, FocusType type) -> {
            action( "mainMenu", 0);
            if (type == FocusType.focus) {
                // Ids other than -1 and -5 cannot appear here, because only the two fixed filters
                // are in this adapter.
                switch ( (int) object.getId()){
                    case -1:{
                        Metrics.event("focus_live", 0);
                        break;
                    }
                    case -5:{
                        Metrics.event("focus_search", 0);
                        break;
                    }
                }
            }
            if ( type == FocusType.click ) {
                JViewHolder holder = (JViewHolder) mBaseMenuView.findViewHolderForItemId(object.getId());
                // The clicked row is remembered so that focus returns to it after the launched
                // activity ends.
                lastItemFocus = holder.itemView;
                action("menu", object.getId());

            }
        }, MenuHolders.class, (int) filters[0].getId(), false);
        adapter.bIsButtons = false;
        mBaseMenuView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( lastItemFocus != null )
            lastItemFocus.requestFocus();
    }

    /**
     * menu with -1 starts PlayActivity with action CATALOG, menu with -5 starts SearchActivity,
     * and any other menu id logs and calls showFilter. menuVideo calls showFilter without a
     * metric.
     */
    @Override
    protected void onEvent(String event, long param, Intent data ) {
        switch (event){
            case "menu":{
                switch ((int) param){
                    case -1:{
                        Metrics.event("open_live", 0);
                        start(PlayActivity.class, "CATALOG");
                        break;
                    }
                    case -5:{
                        Metrics.event("open_search", 0);
                        start(SearchActivity.class, null);
                        break;
                    }
                    default:{
                        Metrics.event("open_filter", param);
                        showFilter(param);
                        break;
                    }
                }
                break;
            }
            case "menuVideo":{
                showFilter(param);
                break;
            }
            case "video": {
                video(param);
                break;
            }
            case "change_profile":{
                initProfile();
                break;
            }
            // Hides the menu, sets exit_app as the host's result, starts ProfileActivity with
            // request code 2, then finishes the host.
            case "selectProfile":{
                Metrics.event("open_profile", param);
                action("hideMenu", 0);
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    Activity a = getActivity();
                    if ( a != null ) {
                        a.setResult(ActivityResult.exit_app.index());
                        startActivityForResult(intent, 2);
                        if (getActivity() != null )
                            a.finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * Launches with request code 100; the intent action is set only when one is given.
     */
    private void start(Class<?> cActivity, String action) {
        if (getActivity() != null) {
            Intent play = new Intent(getActivity(), cActivity);
            if (action != null)
                play.setAction(action);
            startActivityForResult(play, 100);
        }
    }
    /**
     * Opens VodActivity with the filter id in the long extra "filter", request code 0.
     */
    private void video(long param) {
            Intent intent = new Intent(getContext(), VodActivity.class);
            intent.putExtra("filter", param);
            startActivityForResult(intent, 0);
        }
}
