/*
 * Detail screen for one video passed as the "video" intent extra: it fills the title, genres, year
 * and countries, description, age and ratings, and loads a scaled cover image. initView builds the
 * button menu for a VideoButtonsGrid fragment from filmMenuSource entries. Clicks reach click, and
 * the "click_film_menu" action with value 1 reaches play. play either shows an access message with
 * a playVideo destination or starts VodActivity with the video. dispatchKeyEvent overrides D-pad
 * up and down so focus stays inside the short menu.
 */
package ag.a24h.views.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.FilmMenu;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FilmActivity extends EventsActivity {

    /**
     * Label and icon table; initView copies name and img from entries 1 and 5 to 9 by index, so
     * reordering entries changes which label each source gets.
     */
    final public static FilmMenu[] filmMenuSource = {
            new FilmMenu(1, "Смотреть",  R.drawable.ico_play, "content"),
            new FilmMenu(2, "Выпуски в архиве ТВ",  R.drawable.ico_episodes, "content"),
            new FilmMenu(3, "Запомнить", R.drawable.ico_plus, "fav"),
            new FilmMenu(4, "Оценить",  R.drawable.ico_rate),
            new FilmMenu(5, "Актеры",  R.drawable.ico_crew),

            new FilmMenu(6, "Выпуски в MEGOGO", R.drawable.ico_episodes),
            new FilmMenu(7, "Выпуски в AMEDIATEKE", R.drawable.ico_episodes),
            new FilmMenu(8, "Смотреть в Megogo Kids", R.drawable.ico_episodes),
            new FilmMenu(9, "Смотреть в START", R.drawable.ico_play),
            new FilmMenu(10, "Vizionează in CineClub", R.drawable.ico_play),
            new FilmMenu(0, "", 0),
            new FilmMenu(0, "", 0),
            new FilmMenu(0, "", 0),
    };

    private VideoButtonsGrid videoButtonsGrid;
    private Video nCurrentVideo;
    /**
     * Starts empty and is replaced by initView; dispatchKeyEvent compares the selected position
     * against its length.
     */
    private FilmMenu[] filmMenu = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film);

        // init, the cover URL and initView all dereference this video, so the activity expects the
        // extra to be present.
        nCurrentVideo = (Video) getIntent().getSerializableExtra("video");

        long content_id = 0L;
        if (nCurrentVideo != null) content_id = nCurrentVideo.id;
        // The metrics page id falls back to 0 when no video was passed.
        Metrics.page("single_video_detail", content_id);


        init();

        // Cover URL with scaled w and h query parameters sized for a 1280x720 background.
        String img = nCurrentVideo.getImage("cover")+
                "?w="+ GlobalVar.scaleVal(1280)+
                "&h="+GlobalVar.scaleVal(720);

        ImageView imageView = findViewById(R.id.globalImage);
        Picasso.get().load(img).into(imageView);

        // получаем фрагмент
        videoButtonsGrid = (VideoButtonsGrid) getSupportFragmentManager()
                .findFragmentById(R.id.videoButtonList);

        initView(false);

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                Log.i(TAG, "pos:"+videoButtonsGrid.getVerticalGridView().getSelectedPosition()+" len:"+filmMenu.length);

                // Down is consumed, which blocks movement, whenever the selection plus 5 reaches
                // the menu length; with the one or two entries initView builds, down is always
                // blocked.
                if (videoButtonsGrid.getVerticalGridView().getSelectedPosition() + 5 >= filmMenu.length) {
                    return true;
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {

                // Up is handled by hand, moving the selection one row and consuming the key; at
                // row 0 the event goes to the default handling so focus can leave the grid.
                if (videoButtonsGrid.getVerticalGridView().getSelectedPosition() > 0) {
                    int _pos = videoButtonsGrid.getVerticalGridView().getSelectedPosition() - 1;
                    videoButtonsGrid.getVerticalGridView().setSelectedPosition(_pos);
                    return true;
                }
            }

        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void call(final String action, final long val, JObject data) {
        super.call(action, val, data);
        // The base class handles the action first, then only "click_film_menu" is routed here with
        // its value as the command.
        if ("click_film_menu".equals(action)) {
            click_film_menu(val);
        }
    }

    private void play(){

        // When Video.notExist reports the source id, the playVideo destination is recorded and the
        // access message shown instead of starting playback.
        if (Video.notExist(nCurrentVideo.source.id)) {
            setDestination(new Destination(nCurrentVideo.id, "playVideo", 0L));
            nCurrentVideo.accessMessage();
            return;
        }

        Metrics.event("play", nCurrentVideo.id);
        Context context = getBaseContext();
        boolean use_vod_exo = getResources().getBoolean(R.bool.use_vod_exo);

        Intent intent = new Intent(context,
                VodActivity.class);

        intent.putExtra("video", nCurrentVideo);
        // Request code 1 starts VodActivity for a result, with the video passed as the same
        // "video" extra.
        startActivityForResult(intent, 1);
    }

    /**
     * Film menu command
     * @param pos command
     */
    private void click_film_menu(long pos){
        // Only command 1 is handled; any other value does nothing.
        if (pos == 1L) {
            play();
        }

    }


    // -------------------------------------------- формируем меню

    private void initView(boolean present_air){

        ArrayList<FilmMenu> _filmMenuArray = new ArrayList<>();

        // The "air" entry is added only when present_air is true; onCreate passes false.
        if (present_air) {
            FilmMenu fm = new FilmMenu();
            fm.type = "air";
            fm.id = -1;
            fm.name = filmMenuSource[1].name;
            fm.img = filmMenuSource[1].img;
            _filmMenuArray.add(fm);
        }

        // A source adds one "vod" entry whose id is -1 and whose string_id keeps the source
        // object.
        if (nCurrentVideo.source != null) {
            FilmMenu fm = new FilmMenu();
            fm.type = "vod";
            fm.id = -1;
            // A source known to Video.getSource gets a see_source label with its name; otherwise
            // the source id picks a label, with 3 mapping to entry 5, 8 to 8, 6 to 9, 1 to 6 and 7
            // to 7.
            Video.Source source = Video.getSource(nCurrentVideo.source.id);
            if (source != null) {
                fm.id = -1;
                fm.name = getString(R.string.see_source, source.name);
                fm.img = R.drawable.ico_play;

            }else {

                // Any other unknown source id leaves the entry's name and img unset.
                if (nCurrentVideo.source.id == 3) {
                    fm.id = -1;

                    fm.name = filmMenuSource[5].name;
                    fm.img = filmMenuSource[5].img;
                }

                if (nCurrentVideo.source.id == 8) {
                    fm.id = -1;

                    fm.name = filmMenuSource[8].name;
                    fm.img = filmMenuSource[8].img;
                }

                if (nCurrentVideo.source.id == 6) {
                    fm.id = -1;

                    fm.name = filmMenuSource[9].name;
                    fm.img = filmMenuSource[9].img;
                }

                if (nCurrentVideo.source.id == 1) {
                    fm.name = filmMenuSource[6].name;
                    fm.img = filmMenuSource[6].img;
                }

                if (nCurrentVideo.source.id == 7) {
                    fm.name = filmMenuSource[7].name;
                    fm.img = filmMenuSource[7].img;
                }
            }
            fm.string_id = nCurrentVideo.source;
            _filmMenuArray.add(fm);
        }

        // The presized array is filled by toArray; the adapter receives it below.
        filmMenu = new FilmMenu[_filmMenuArray.size()];
        filmMenu = _filmMenuArray.toArray(filmMenu);

        videoButtonsGrid =  (VideoButtonsGrid) getSupportFragmentManager()
                .findFragmentById(R.id.videoButtonList);

        // Grid clicks go straight to click with the FilmMenu item, separate from the
        // "click_film_menu" action route.
        videoButtonsGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            FilmMenu fm = (FilmMenu) item;
            click(fm);

        });
        ((DataObjectAdapter) videoButtonsGrid.getAdapter()).setData(filmMenu);
        // Selecting row 0 and requesting focus makes the first button active when the screen
        // opens.
        videoButtonsGrid.setSelectedPosition(0);
        videoButtonsGrid.getVerticalGridView().requestFocus();
    }

    /**
     * Инициализация данных и интерфеса из nCurrentVideo
     */
    private void init(){

        TextView tv = findViewById(R.id.title);
        tv.setText(nCurrentVideo.name);

        StringBuilder res = new StringBuilder();

        // Genre names are joined with ", "; an empty result collapses the genres view with GONE.
        if (nCurrentVideo.genres != null) for (Genre g : nCurrentVideo.genres) {
            if (res.toString().length() > 0) {
                res.append(", ");
            }
            res.append(g.name);
        }

        if (res.toString().length() > 0){
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            tv = findViewById(R.id.genres);
            tv.setText(res);

        }else findViewById(R.id.genres).setVisibility(View.GONE);

        res = new StringBuilder();

        // The year leads the countries line, so a year 2010 with two countries reads "2010, A, B".
        if (nCurrentVideo.year != null) res.append(nCurrentVideo.year);

        if (nCurrentVideo.countries != null) for (Countrie g : nCurrentVideo.countries ) {
            if (res.toString().length() > 0) {
                res.append(", ");
            }
            res.append(g.name);
        }
        if (res.toString().length() > 0){
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            tv = findViewById(R.id.countries);
            tv.setText(res);

        }else findViewById(R.id.countries).setVisibility(View.GONE);

        // The full description is preferred over the short one, and an empty string is used when
        // both are null.
        String text = nCurrentVideo.shortDescription;
        if (nCurrentVideo.description != null)
            text = nCurrentVideo.description;
        if (text == null) text = "";


        tv = findViewById(R.id.description);
        tv.setText(text);

        // Set when any of age, IMDb or Kinopoisk rating is positive; the shared info block is
        // shown only then.
        boolean info = false;

        tv = findViewById(R.id.prodAge);
        if (nCurrentVideo.age > 0) {
            tv.setText(getString(R.string.age_title,
                    String.valueOf(nCurrentVideo.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            info = true;
        }else findViewById(R.id.prodAgeView).setVisibility(View.GONE);


        if (nCurrentVideo.ratingIMDB > 0){
            tv = findViewById(R.id.imdbVal);
            tv.setText(String.valueOf(nCurrentVideo.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            info = true;
        }else findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (nCurrentVideo.ratingKinopoisk > 0){
            tv = findViewById(R.id.kpVal);
            tv.setText(String.valueOf(nCurrentVideo.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            info = true;
        }else findViewById(R.id.kpView).setVisibility(View.GONE);
        findViewById(R.id.info).setVisibility(info? View.VISIBLE: View.GONE);

    }


    protected void click(FilmMenu o) {

        // "vod" starts playVideo for the current video with both extra arguments 0; "fav" and any
        // other type do nothing.
        switch (o.type){
            case "fav" :
                break;
            case "vod" :
                playVideo(nCurrentVideo.getId(), 0L, 0L);
                break;
        }

    }


}
