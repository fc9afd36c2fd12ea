/*
 * Full-screen dialog for one content item: onCreate fills the title, genres, countries,
 * description, age and rating fields, then asks for the item's schedules. Their result decides
 * whether an archive button leads the list that initView builds from the fixed templates plus one
 * button per video; the list is bound to the grid fragment, and updateData then fetches the item
 * again so update() can set the favourite button. Clicks go through click(): "air" opens the
 * schedule card activity, "vod" loads the video and opens a player after any parental check, and
 * "fav" toggles the favourite and fetches again. setContent must be called before the dialog is
 * created; otherwise onCreate stops after the window setup.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.a24h.views.FilmMenu;
import ag.a24h.views.vod.SeriesActivity;
import ag.a24h.views.vod.VideoButtonsGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class ContentDialog extends EventDialog {

    private static final String TAG = "VodDialog";
    /**
     * Templates read by position: initView copies labels and icons from indexes 1 and 5 to 10 and
     * adds entries 2 and 3 themselves. Because those two are static objects, update() changes
     * their name and icon for every dialog that uses them.
     */
    private static final FilmMenu[] filmMenuSource = {
            new FilmMenu(1, "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c", R.drawable.ico_play, "content"),
            new FilmMenu(2, "\u0412\u044b\u043f\u0443\u0441\u043a\u0438 \u0432 \u0430\u0440\u0445\u0438\u0432\u0435 \u0422\u0412", R.drawable.ico_episodes, "content"),
            new FilmMenu(3, "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c", R.drawable.ico_plus, "fav"),
            new FilmMenu(4, "\u041e\u0446\u0435\u043d\u0438\u0442\u044c", R.drawable.ico_rate),
            new FilmMenu(5, "\u0410\u043a\u0442\u0435\u0440\u044b",R.drawable.ico_crew),
            new FilmMenu(6, "\u0412\u044b\u043f\u0443\u0441\u043a\u0438 \u0432 MEGOGO",R.drawable.ico_episodes),
            new FilmMenu(7, "\u0412\u044b\u043f\u0443\u0441\u043a\u0438 \u0432 AMEDIATEKE",R.drawable.ico_episodes),
            new FilmMenu(7, "\u0412\u044b\u043f\u0443\u0441\u043a\u0438 \u0432 Megogo Kids",R.drawable.ico_episodes),
            new FilmMenu(8, "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0432 MEGOGO",R.drawable.ico_play),
            new FilmMenu(8, "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0432 AMEDIATEKE",R.drawable.ico_play),
            new FilmMenu(8, "\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0432 Megogo Kids",R.drawable.ico_play),
            new FilmMenu(0, "", 0),
            new FilmMenu(0, "", 0),
            new FilmMenu(0, "", 0),
    };

    /**
     * Placeholder until initView replaces it with the built list; update() and the grid adapter
     * both use whatever array is here.
     */
    public FilmMenu[] filmMenu = {
            new FilmMenu(3, "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c", R.drawable.ico_plus)
    };
    private VideoButtonsGrid videoButtonsGrid;
    /**
     * Content being shown; updateData replaces it with a freshly loaded copy.
     */
    private Content nCurrentVideo;

    public void setContent(Content content) {
        nCurrentVideo = content;
    }

    public ContentDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_content);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = 0;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        if (nCurrentVideo == null) return;
        initContent();
        // The button list is built only after schedules load, and any schedule adds the archive
        // button. If loading fails, the grid is built without the archive button.
        nCurrentVideo.schedules(new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                initView(schedules.length>0);
            }

            @Override
            public void onError(int errorCode, Message text) {
                initView(false);
            }
        });
    }

    private void initView(boolean is_air) {
        ArrayList<FilmMenu> list = new ArrayList<>();
        // The archive button takes its label and icon from template 1 and gets type "air" and id
        // -1.
        if (is_air) {
            FilmMenu menu = new FilmMenu();
            menu.type = "air";
            menu.id = -1;
            menu.name = filmMenuSource[1].name;
            menu.img = filmMenuSource[1].img;
            list.add(menu);
        }
        if (nCurrentVideo.videos != null) {
            for (Video v : nCurrentVideo.videos) {
                FilmMenu menu = new FilmMenu();
                menu.type = "vod";
                menu.id = -1;
                // Movies use the "watch" templates 8 to 10, other types the episode templates 5 to
                // 7, chosen by source ids 3, 1 and 7; any other source id leaves the button's name
                // and icon unset.
                if (nCurrentVideo.content_type.equals("movie")) {
                    if (v.source.id == 3) {
                        menu.name = filmMenuSource[8].name;
                        menu.img = filmMenuSource[8].img;
                    }
                    if (v.source.id == 1) {
                        menu.name = filmMenuSource[9].name;
                        menu.img = filmMenuSource[9].img;
                    }
                    if (v.source.id == 7) {
                        menu.name = filmMenuSource[10].name;
                        menu.img = filmMenuSource[10].img;
                    }
                } else {
                    if (v.source.id == 3) {
                        menu.name = filmMenuSource[5].name;
                        menu.img = filmMenuSource[5].img;
                    }
                    if (v.source.id == 1) {
                        menu.name = filmMenuSource[6].name;
                        menu.img = filmMenuSource[6].img;
                    }
                    if (v.source.id == 7) {
                        menu.name = filmMenuSource[7].name;
                        menu.img = filmMenuSource[7].img;
                    }
                }
                // The video is stored on the button so click() can load it by id.
                menu.string_id = v;
                list.add(menu);
            }
        }
        list.add(filmMenuSource[2]);
        list.add(filmMenuSource[3]);
        filmMenu = list.toArray(new FilmMenu[0]);

        // The grid is a fragment of the hosting activity, looked up by id, so the activity must be
        // a FragmentActivity.
        videoButtonsGrid = (VideoButtonsGrid)((FragmentActivity)activity)
                .getSupportFragmentManager()
                .findFragmentById(R.id.videoButtonList);
        videoButtonsGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            click((FilmMenu)item);
        });
        ((DataObjectAdapter)videoButtonsGrid.getAdapter()).setData(filmMenu);
        // Focus goes to the first button.
        videoButtonsGrid.setSelectedPosition(0);
        videoButtonsGrid.getVerticalGridView().requestFocus();
        // Called only after the grid is stored, because update() notifies the grid's adapter.
        updateData();
    }

    private void updateData() {
        // Load errors are ignored, so the favourite button keeps its current label.
        Content.one(nCurrentVideo.id, new Content.LoaderOne() {
            @Override
            public void onLoad(Content video) {
                nCurrentVideo = video;
                update();
            }

            @Override
            public void onError(int errorCode, Message text) {

            }
        });
    }

    public void showVideo(long id) {
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                showVideo(video);
            }

            @Override
            public void onError(int errorCode, Message text) {
                GlobalVar.GlobalVars().error(text, 2L);
            }
        });
    }

    private void showVideo(final Video product) {
        // For age 18 and over without current access, a code prompt appears; a correct code starts
        // the access time, a wrong one shows an error for 4. On hide the method runs again, so it
        // plays once access is set and otherwise prompts again.
        if (product.age >= 18 && AgeTime.notAccess()) {
            NumbersDialog.run(WinTools.getActivity(), getContext().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    boolean e = text.equals(Users.user.parental_code);
                    if (e)
                        AgeTime.setAccessTime();
                    else
                        GlobalVar.GlobalVars().error(new Message(getContext().getString(R.string.settings_password_error)), 4L);
                    return e;
                }

                @Override
                public void onHide() {
                    showVideo(product);
                }
            });
        } else {
            Intent intent = new Intent(WinTools.CurrentActivity(), SeriesActivity.class);
            // Zero or one episode opens VodActivity, more opens SeriesActivity; either starts from
            // episode 0 with request code 1000.
            if (product.episodes.length <= 1) {
                intent = new Intent(WinTools.CurrentActivity(), VodActivity.class);
            }
            intent.putExtra("video", product);
            intent.putExtra("episode_id", 0L);
            WinTools.CurrentActivity().startActivityForResult(intent, 1000);
        }
    }
    public void showContent(String content_id) {
            Intent intent = new Intent(getContext(), ContentCardScheduleActivity.class);
            intent.putExtra("program_id", content_id);
            // The schedule card receives the content id as "program_id" and is started with
            // request code 100.
            WinTools.CurrentActivity().startActivityForResult(intent, 100);
    }

    protected void click(FilmMenu filmMenu) {
        // Dispatch on the button type set in initView or in the templates; other types do nothing.
        switch (filmMenu.type) {
            case "air":
                showContent(nCurrentVideo.id);
                break;
            case "vod":
                showVideo(filmMenu.string_id.getId());
                break;
            case "fav":
                if (filmMenu.type.equals("fav")) {
                    // After toggling, the item is fetched again so update() sees its new favourite
                    // state.
                    nCurrentVideo.toggleFavorite(new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content content) {
                            updateData();
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            GlobalVar.GlobalVars().error(text, 2L);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        super.onEvent(action, value, data);
        if ("click_film_menu".equals(action)) {
            FilmMenu film = (FilmMenu) data.getSerializableExtra("obj");
        }
    }

    private void update() {
        for (FilmMenu menu: filmMenu) {
            if (menu.type.equals("fav")) {
                // A null favourite gives the first label with the plus icon; otherwise the second
                // label with the ok icon.
                menu.name = nCurrentVideo.favorite == null ? "\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c" :
                        "\u0417\u0430\u0431\u044b\u0442\u044c";
                menu.img = nCurrentVideo.favorite == null ? R.drawable.ico_plus : R.drawable.ico_ok;

            }
        }
        ((DataObjectAdapter) videoButtonsGrid.getAdapter()).notifyChangedData();
    }

    @Override
    public void show() {
        super.show();
        // Show and hide are broadcast so other handlers can react to the dialog being open.
        action("show_content_dialog",0L);
    }

    @Override
    public void dismiss() {
        // The grid fragment is removed from the activity on dismiss; when initView never ran it is
        // found by id instead. commitAllowingStateLoss lets this run even after the activity has
        // saved its state.
        action("hide_content_dialog",0L);
        // this removes the fragments from the view
        Fragment grid = videoButtonsGrid != null ? videoButtonsGrid
                : ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.videoButtonList);
        if (grid != null)
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(grid).commitAllowingStateLoss();
        super.dismiss();
    }

    private void initContent() {
        ((TextView) findViewById(R.id.title)).setText(nCurrentVideo.name);
        String str;
        StringBuilder sb = new StringBuilder();
        if (nCurrentVideo.genres != null)
            for (Content.ContentGenre genre: nCurrentVideo.genres) {
                // Joins names with commas, e.g. genres A and B give "A, B"; the view is hidden
                // when the result is empty.
                if (sb.toString().length() > 0) sb.append(", ");
                sb.append(genre.name);
            }
        str = sb.toString();
        if (str.length() > 0){
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.genres)).setText(sb);
        } else {
            findViewById(R.id.genres).setVisibility(View.GONE);
        }
        sb = new StringBuilder();
        // Year comes first, then countries, e.g. "2010, A"; the view is hidden when the result is
        // empty.
        if (nCurrentVideo.year != null)
            sb.append(nCurrentVideo.year);
        if (nCurrentVideo.countries != null)
            for (Content.ContentCountrie c: nCurrentVideo.countries) {
                if (sb.toString().length() > 0) sb.append(", ");
                sb.append(c.name);
            }
        str = sb.toString();
        if (str.length() > 0){
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.countries)).setText(sb);
        } else {
            findViewById(R.id.countries).setVisibility(View.GONE);
        }

        str = nCurrentVideo.shortDescription;
        ((TextView)findViewById(R.id.description)).setText(str != null? str : "");

        // ok is set when the age or either rating is shown; the info container is hidden when none
        // of the three is shown.
        boolean ok = false;
        TextView tvAge = (TextView)findViewById(R.id.prodAge);
        if (nCurrentVideo.age > 0){
            tvAge.setText(WinTools.getContext().getString(R.string.age_title, String.valueOf(nCurrentVideo.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            ok = true;
        }else{
            findViewById(R.id.prodAgeView).setVisibility(View.GONE);
        }

        String rating;
        if (nCurrentVideo.ratingIMDB > 0){
            // Ratings of 0 or less hide their views; positive ones are formatted by
            // GlobalVar.rating.
            rating =  GlobalVar.rating(nCurrentVideo.ratingIMDB);
            ((TextView)findViewById(R.id.imdbVal)).setText(rating);
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            ok = true;
        }else{
            findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if (nCurrentVideo.ratingKinopoisk > 0){
            rating = GlobalVar.rating(nCurrentVideo.ratingKinopoisk);
            ((TextView)findViewById(R.id.kpVal)).setText(rating);
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            ok = true;
        }else{
            findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        findViewById(R.id.info).setVisibility((ok)? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
