/*
 * Builds the side menu: an account header with the profile name, avatar and blurred background,
 * then a vertical list. The list starts with fixed Air and Search rows and grows as program
 * filters and then video filters arrive. onCreateView wires the list and, when a current profile
 * exists, runs initProfile, initBaseMenu and initProgram in that order. initProgram ends by
 * calling initVideo, so the archive section is appended before the video section. Row clicks
 * become action names that onEvent maps to activity launches or showFilter, and Right or Back keys
 * hide the menu.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuScrollFragment extends Base24hFragment {
    protected final static String TAG = MenuScrollFragment.class.getSimpleName();
    /**
     * Holds every menu row; each section is added by replacing the whole data set with a longer
     * array.
     */
    protected ApiViewAdapter<Filter> baseMenuAdapter;
    private TextView mAccount;
    private View mAccountNameView;
    private ListVertical mBaseMenuView;
    private ImageView mSettings;
    /**
     * Item view of the last clicked menu row, looked up through the list's view holder for that
     * row's id.
     */
    protected View lastItemFocus;
    private ImageView profileImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_menu_scroll, container, false);
        init();

        mBaseMenuView = mMainView.findViewById(R.id.menuList);
        LinearLayoutManager layout = new LinearLayoutManager(mMainView.getContext());
        mBaseMenuView.setLayoutManager(layout);
        mBaseMenuView.setScroll(5);
        // Up from the list moves focus to the account header and returns whether requestFocus
        // succeeded; the other three directions return fixed values.
        mBaseMenuView.setOnDelegate(new ListVertical.listDelegate() {
            @Override
            public boolean onUp() {
                return mMainView.findViewById(R.id.accountNameView).requestFocus();
            }

            @Override
            public boolean onDown() { return true;}

            @Override
            public boolean onLeft() {return false;}

            @Override
            public boolean onRight() {return false; }
        });


        // Without a current profile the activity is finished with the restart_app result and no
        // menu content is built, but the inflated view is still returned.
        if ( Profiles.current==null ) {
            if ( getActivity() != null ) {
                getActivity().setResult( ActivityResult.restart_app.index());
                getActivity().finish();
            }
            return mMainView;
        }

        // Order matters: initBaseMenu creates baseMenuAdapter, which initProgram and initVideo
        // then read and extend.
        initProfile();
        initBaseMenu();
        initProgram();

        return mMainView;
    }

    protected void initProfile() {
        mAccount = mMainView.findViewById(R.id.accountName);
        String name = Profiles.current == null? "" : Profiles.current.name;
        mAccount.setText(name);

        mSettings = mMainView.findViewById(R.id.settingsImage);

        ImageView img = mMainView.findViewById(R.id.accountImg);
        // Appends w and h query parameters, each 60 passed through GlobalVar.scaleVal, to size the
        // avatar; the blurred background below downloads the plain icon URL instead.
        final String imgUrl = Profiles.current.icon + "?w=" + GlobalVar.scaleVal(60) + "&h=" + GlobalVar.scaleVal(60);

        profileImage = mMainView.findViewById(R.id.profileBackground);
        if ( Profiles.current != null) {
            // The download callback blurs the bitmap and shows it behind the header; a null bitmap
            // or a null blur result leaves the current background unchanged.
            new DownloadBitmapTask(null, (bitmap)-> {
                if ( bitmap!=null ) {
                    Bitmap bg = BlurBuilder.blur(getActivity(), bitmap, 22.5f);
                    if ( bg != null ) {
                        profileImage.setImageDrawable(new BitmapDrawable(getResources(), bg));
                    }
                }
            }).execute(Profiles.current.icon);

        }

        Picasso.get().load(imgUrl).into(img);


        mAccountNameView = mMainView.findViewById(R.id.accountNameView);
        // A header click sends "selectProfile", which onEvent handles by opening ProfileActivity.
        mAccountNameView.setOnClickListener( v-> action("selectProfile", 0));


        mAccount = mMainView.findViewById(R.id.accountName);

        // Gaining focus clears the gray overlay, hides the blurred background and turns the name
        // and settings icon gray; losing focus restores the translucent overlay, the background
        // and white text and icon. Only gaining focus is reported as a metric.
        mAccountNameView.setOnFocusChangeListener( (v, has_focus)-> {
            if ( has_focus ) {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#00000000"));

                profileImage.setVisibility(View.GONE);
                mAccount.setTextColor(Color.parseColor("#606060"));
                mSettings.setColorFilter(Color.parseColor("#606060"));

                Metrics.event("focus_profile", 0);
            } else {
                mMainView.findViewById(R.id.profileBackgroundGray).setBackgroundColor(Color.parseColor("#55000000"));

                profileImage.setVisibility(View.VISIBLE);
                mAccount.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
                mSettings.setColorFilter( Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            }
        });

    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Right hides the menu, but unless it is also a back key the method still returns false
        // for it.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT )
            action("hideMenu", 0);

        // Back hides the menu first, shows the exit confirmation 100 ms later through a new
        // Handler, and reports the key as consumed.
        if ( GlobalVar.isBack(event)) {
            action("hideMenu", 0);
            new Handler().postDelayed( () -> WinTools.exitConfirm(), 100);
            return true;
        }
        return false;
    }


    /**
     * Launches cls for result with request code 100, setting the intent action only when one is
     * given; does nothing once the fragment has no activity.
     */
    private void start(Class<?> cls, String action) {
        if (getActivity() != null) {
            Intent i = new Intent(getActivity(), cls);
            if (action != null)
                i.setAction(action);
            startActivityForResult(i, 100);
        }
    }

    /**
     * Opens VodActivity with the row id as the "filter" extra, using request code 0.
     */
    private void video(long id) {
        Intent i = new Intent(getContext(), VodActivity.class);
        i.putExtra("filter", id);
        startActivityForResult(i, 0);
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {

        switch ( action ) {
            case "video":
                video(id);
                break;
            case "menuVideo":
                showFilter(id);
                break;
            // The id is the menu row id: -1 and -5 are the two fixed rows built in initBaseMenu,
            // and any other id is shown as a program filter.
            case "menu":
                int i = (int) id;
                switch (i) {
                    case -1:
                        Metrics.event("open_live", 0);
                        start(PlayActivity.class, "CATALOG");
                        break;

                    case -5:
                        Metrics.event("open_search", 0);
                        start(SearchActivity.class, null);
                        break;
                    default :
                        Metrics.event("open_filter", id);
                        showFilter(id);
                }
                break;
            // Starts ProfileActivity with request code 1 and then finishes the hosting activity;
            // nothing starts when the fragment has no context or activity.
            case "selectProfile":
                Metrics.event("open_profile", id);
                action("hideMenu", 0);

                if (getContext() != null) {
                    Intent a = new Intent(getContext(), ProfileActivity.class);
                    Activity activity = getActivity();
                    if (activity != null) {
                        startActivityForResult(a, 1);
                        activity.finish();
                    }
                }
                break;
            // Re-reads Profiles.current so the header shows the new profile's name, avatar and
            // background.
            case "change_profile":
                initProfile();
                break;
        }
    }

    private void initBaseMenu() {
        // The fixed rows are anonymous Filter subclasses that only override getId, returning -1
        // for Air and -5 for Search; onEvent's "menu" case switches on these same ids.
        Filter[] fMenu = new Filter[]{
            new Filter() {
                    @Override
                    public long getId() {
                        return -1;
                    }
            },
            new Filter() {
                @Override
                public long getId() {
                    return -5;
                }
            }
        };

        fMenu[0].name = getString(R.string.menu_air);
        fMenu[1].name = getString(R.string.menu_search);

        // Every focus or click event first sends "mainMenu". A focus event then only reports a
        // metric, named from the row id for the fixed rows, otherwise from the filter type and
        // template.
        baseMenuAdapter = new ApiViewAdapter<>(fMenu, (view, object, type) -> {
            action("mainMenu", 0);

            if ( type == FocusType.focus ) {
                switch ((int) object.getId()) {
                    case -5: Metrics.event("focus_search", 0); break;
                    case -1: Metrics.event("focus_live", 0); break;
                    default:
                        if ( object instanceof Filter ) {
                            Filter f = (Filter) object;

                            switch ( f.type ) {
                                case "program": Metrics.event("focus_filter", object.getId()); break;
                                case "video":
                                    if ( f.template != null && f.template.equals("subfilters") )
                                            Metrics.event("focus_menu_video", object.getId());
                                    else
                                         Metrics.event("focus_filter_video", object.getId());
                                    break;
                            }
                            Log.i(TAG, "filter.type: "+f.type);
                        }
                        break;
                }
            }

            // A click routes by filter type: a null type or "program" sends "menu" with the row
            // id. "video" with template "subfilters" sends "video" (opens VodActivity), and any
            // other video template sends "menuVideo" (showFilter). Other types do nothing on
            // click.
            if (type == FocusType.click) {
                lastItemFocus = ((JViewHolder)mBaseMenuView.findViewHolderForItemId(object.getId())).itemView;
                Filter f = (Filter) object;
                if ( f.type == null )
                    action("menu", object.getId());
                else
                    switch ( f.type ) {
                        case "program": action("menu", object.getId()); break;
                        case "video":
                            if ( f.template != null && f.template.equals("subfilters") ) {
                                Metrics.event("open_menu_video", object.getId());
                                action("video", object.getId());
                            }
                            else {
                                Metrics.event("open_filter_video", object.getId());
                                action("menuVideo", object.getId());
                            }
                            break;
                    }
            }
        }, MenuHolders.class, (int) fMenu[0].getId(), false);

        baseMenuAdapter.bIsButtons = false;
        mBaseMenuView.setAdapter(baseMenuAdapter);
    }

    /**
     * Uses the cached Program.filter when present, otherwise loads through Program.filters25 and
     * reads Program.filter again rather than the callback's array. A load error retries after 100
     * ms and an OutOfMemoryError after 1000 ms, with no limit on attempts.
     */
    private void initProgram() {
        try {
            if (Program.filter != null)
                initProgram(Program.filter);
            else
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] filters) {
                        initProgram(Program.filter);
                    }

                    @Override
                    public void onError(int httpcode, Message message) {
                        new Handler().postDelayed(() -> initProgram(), 100);
                    }
                });
        }
        catch (OutOfMemoryError e) {
            new Handler().postDelayed(this::initProgram, 1000);
        }
    }

    /**
     * Appends a header row with id -10 and the archive title, then the program filters. Example:
     * Air and Search plus three filters give six rows: Air, Search, header, filter, filter,
     * filter. A null or empty array adds nothing, and initVideo runs either way.
     */
    private void initProgram(Filter[] filters) {
        try {
            if (filters != null && filters.length > 0) {
                ArrayList<JObject> list = new ArrayList<>();
                list.addAll(Arrays.asList(baseMenuAdapter.getDataSet()));
                Filter title = new Filter(-10, getString(R.string.menu_archive));
                list.add(title);

                list.addAll(Arrays.asList(filters));

                baseMenuAdapter.setDataSet(list.toArray(new JObject[0]));
            }
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }

        initVideo();
    }

    /**
     * Same pattern as the archive section, with a -11 header and the video title, appended after
     * whatever rows already exist.
     */
    private void initVideo(Filter[] filters) {
        try {
            if (filters != null && filters.length > 0) {
                ArrayList<JObject> list = new ArrayList<>();
                list.addAll(Arrays.asList(baseMenuAdapter.getDataSet()));
                Filter title = new Filter(-11, getString(R.string.menu_video));
                list.add(title);

                list.addAll(Arrays.asList(filters));

                baseMenuAdapter.setDataSet(list.toArray(new JObject[0]));
            }
        } catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the cached Video.filter when present, otherwise loads through Video.filters and appends
     * the array passed to onLoad. Errors retry after 100 ms, an OutOfMemoryError after 500 ms.
     */
    private void initVideo() {
        try {
            if ( Video.filter != null)
                initVideo(Video.filter);
            else
                Video.filters(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] filters) {
                        initVideo(filters);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        new Handler().postDelayed(()-> initVideo(),100);
                    }
                });
        }
        catch (OutOfMemoryError e) {
            new Handler().postDelayed(this::initVideo, 500);
        }
    }
}
