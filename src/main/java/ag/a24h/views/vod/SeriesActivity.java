/*
 * A detail screen for a multi-episode video passed in the "video" intent extra. It fills the
 * title, genres, countries, description and ratings, then loads a seasons grid and an episodes
 * grid, each padded with four blank items. The two grids stay in step through the current season
 * held by SeasonPresenter: picking a season jumps the episode list to that season's first episode,
 * and picking an episode raises "select_episode", which moves the season list. call handles
 * "playVideo" by starting playback with the episode's id, and onActivityResult passes an
 * exit_to_play result back to the previous screen.
 */
package ag.a24h.views.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.views.vod.presenters.SeasonPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SeriesActivity extends EventsActivity {

    private SeasonsCardGrid seasonsCardGrid;
    private VideoCardEpisodeGrid videoCardEpisodeGrid;
    /**
     * The video shown on this screen, read from the intent extra; its episodes feed both grids.
     */
    private Video nCurrentVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_series );

        // 1L shows the loader, and the delayed task below hides it again with 0L.
        action("showLoader", 1L );

        nCurrentVideo = (Video)getIntent().getSerializableExtra("video");
        if(nCurrentVideo != null)
            Metrics.page("multi_video_detail", nCurrentVideo.id);

        ImageView img = findViewById( R.id.logo );
        // Asks the image server for a logo whose width is the scaled value of 160, passed in the
        // "w" query parameter.
        String str = nCurrentVideo.source.img + "?w=" + GlobalVar.scaleVal(160);
        Log.i(TAG, "logo:" + str);
        Picasso.get().load( str ).into( img );
        // setup must run before the next line, because setup is what assigns videoCardEpisodeGrid.
        this.init();
        this.setup();
        videoCardEpisodeGrid.getVerticalGridView().setSelectedPosition(0);

        findViewById(R.id.bordersImage).setVisibility(View.VISIBLE);

        // After 300 ms the loader is hidden and focus moves to the episode list; the null check
        // covers a layout with no episode fragment.
        new Handler().postDelayed(() -> {
            action("showLoader", 0L);
            if(videoCardEpisodeGrid != null)
                videoCardEpisodeGrid.getVerticalGridView().requestFocus();
        }, 300);

    }

    private void setup(){
        List<Video.Season> seasons = new ArrayList<>();
        Video.Season season = null;
        // Episodes are grouped into runs: a new Season starts each time the season number differs
        // from the previous episode's, so a season gets one entry only if its episodes are
        // contiguous. For example, seasons 1,1,2,2,2 give n=1 with count 2 and n=2 with count 3.
        for(Video.Episode episode: nCurrentVideo.episodes){
            if( season == null || season.n != episode.season) {
                // The shared current season is set to the first episode's season only while it is
                // still -1, so a value already chosen is kept.
                if ( SeasonPresenter.getSeason() == -1)
                    SeasonPresenter.setSeason(episode.season);
                season = new Video.Season();
                season.n = episode.season;
                seasons.add(season);
            }
            season.count++;
        }

        // pad the list with four empty items
        Video.Season[] data = seasons.toArray(
                new Video.Season[ seasons.size() + 4 ]);
        // toArray into a larger array copies the seasons and leaves the extra slots null, and this
        // loop fills them with blank Season objects. For example, 3 seasons give length 7 with
        // indexes 3 to 6 blank.
        for(int i = seasons.size(); i < data.length; i++ )
            data[i] = new Video.Season();

        seasonsCardGrid = (SeasonsCardGrid) getSupportFragmentManager().findFragmentById(R.id.seasonsList);
        if(seasonsCardGrid != null ) {
            ((DataObjectAdapter ) seasonsCardGrid.getAdapter()).setData(data);

            // Selecting a season moves the episode list to that season.
            seasonsCardGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(SeasonPresenter.getSeason() == -1) return; // at start before loading data
                Video.Season season1 = (Video.Season) item;
                if(season1 == null ) return;
                // Only a season other than the current one moves the episode list. This also ends
                // the round trip when select_episode selects a season it has already made current.
                if (season1.n != SeasonPresenter.getSeason())
                {
                    // videoCardEpisodeGrid is read only when the callback runs, which is after the
                    // assignment further down.
                    Video.Episode[] episodes = (Video.Episode[])
                            ((DataObjectAdapter)videoCardEpisodeGrid.getAdapter()).getData();
                    int n = 0;
                    // n ends at the index of the first episode in the selected season. For
                    // example, with episodes from seasons 1,1,2 and season 2 picked, position 2 is
                    // selected; if no episode matches, nothing is selected.
                    for (Video.Episode episode: episodes) {
                        if( episode.season == season1.n) {
                            videoCardEpisodeGrid.setSelectedPosition(n);
                            break;
                        }
                        n++;
                    }

                }
            });
        }

        videoCardEpisodeGrid = (VideoCardEpisodeGrid) getSupportFragmentManager().findFragmentById(R.id.episodeList);
        if(videoCardEpisodeGrid != null) {

            videoCardEpisodeGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                Video.Episode episode = (Video.Episode)item;
                // Each selected episode is announced as a "select_episode" event with its id,
                // which call handles below.
                action("select_episode", episode.getId(), episode );
            });
            videoCardEpisodeGrid.setOnItemViewClickedListener( (itemViewHolder, item, rowViewHolder, row) -> {
                Video.Episode episode = (Video.Episode)item;
                GlobalVar.GlobalVars().action("playVideo", episode.getId(), episode );
            });

            // pad the list with four empty items
            Video.Episode[] episodes = new Video.Episode[ nCurrentVideo.episodes.length + 4 ];
            // The real episodes come first, followed by four blank Episode objects; for example,
            // 10 episodes fill 14 slots.
            System.arraycopy(nCurrentVideo.episodes, 0, episodes, 0, nCurrentVideo.episodes.length);
            for(int i = nCurrentVideo.episodes.length; i < episodes.length; i++ )
                episodes[i] = new Video.Episode();

            ((DataObjectAdapter)videoCardEpisodeGrid.getAdapter()).setData(episodes);
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public void call(String event, long id, JObject object) {
        // Base-class handling runs before this screen's cases.
        super.call(event, id, object);
        switch (event){
            case "select_season":
                // An id of 1 shows the border view and hides bordersImage and select; any other id
                // does the reverse.
                findViewById(R.id.bordersImage).setVisibility( id == 1 ? View.GONE : View.VISIBLE);
                findViewById(R.id.border).setVisibility( id == 1 ? View.VISIBLE : View.GONE);
                findViewById(R.id.select).setVisibility( id == 1 ? View.GONE : View.VISIBLE);
                break;
            case "select_episode":
                Video.Episode episode = (Video.Episode)object;
                Log.i(TAG, "select_episode:"+ episode.season + "  "+ episode.id);
                // Only a change of season updates the shared season, refreshes the season items
                // and selects the matching season. Because the shared value is set before
                // setSelectedPosition, the season listener then sees equal numbers and leaves the
                // episode list where it is.
                if( SeasonPresenter.getSeason() != episode.season )
                {
                    SeasonPresenter.setSeason(episode.season);
                    ((DataObjectAdapter)seasonsCardGrid.getAdapter()).notifyChangedData();
                    int pos = ((DataObjectAdapter)seasonsCardGrid.getAdapter()).getPosition(episode.season);
                    seasonsCardGrid.setSelectedPosition(pos);
                }
                break;
            case "playVideo":
                // Plays this series with the clicked episode's id, taken from the event object.
                playVideo(nCurrentVideo.id, object.getId(), 0L );
        }
    }

    /**
     * Fills the text views from nCurrentVideo and hides (GONE) each optional block that has
     * nothing to show.
     */
    private void init(){

        ((TextView)findViewById( R.id.title)).setText(nCurrentVideo.name);

        StringBuilder text = new StringBuilder();

        if( nCurrentVideo.genres != null ) {
            for (Genre g : nCurrentVideo.genres) {
                // A comma goes only between entries, so two genres A and B give "A, B".
                if (text.toString().length() > 0)
                    text.append(", ");
                text.append(g.name);
            }
        }

        if( text.toString().length() > 0 ) {
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.genres)).setText(text);
        }
        else findViewById(R.id.genres).setVisibility(View.GONE);

        text = new StringBuilder();
        // The year comes first and the countries follow, all joined with ", "; with no year and no
        // countries the line is hidden.
        if(nCurrentVideo.year != null )
            text.append(nCurrentVideo.year);

        if(nCurrentVideo.countries != null ) {
            for(Countrie g: nCurrentVideo.countries){
                if(text.toString().length() > 0)
                    text.append(", ");
                text.append(g.name);
            }
        }
        if(text.toString().length() > 0 ) {
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView)findViewById( R.id.countries)).setText(text);
        }
        else findViewById(R.id.countries).setVisibility(View.GONE);

        String description = nCurrentVideo.shortDescription;
        // The full description wins over the short one, and an empty string is used when both are
        // null.
        if(nCurrentVideo.description != null )
            description = nCurrentVideo.description;

        if(description == null)
            description = "";

        ((TextView)findViewById( R.id.description)).setText(description);

        // showInfo becomes true if any of age, IMDb rating or Kinopoisk rating is above 0;
        // otherwise the whole info container is hidden.
        boolean showInfo = false;
        TextView textView = (TextView)findViewById(R.id.prodAge);
        if(nCurrentVideo.age > 0 )
        {
            showInfo = true;
            // The age_title string resource is formatted with the age as text.
            textView.setText(getString(R.string.age_title, String.valueOf(nCurrentVideo.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
        } else findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if(nCurrentVideo.ratingIMDB > 0 )
        {
            showInfo = true;
            ((TextView)findViewById(R.id.imdbVal)).setText(String.valueOf(nCurrentVideo.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else findViewById(R.id.imdbView).setVisibility(View.GONE);

        if(nCurrentVideo.ratingKinopoisk > 0 )
        {
            showInfo = true;
            ((TextView)findViewById(R.id.kpVal)).setText(String.valueOf(nCurrentVideo.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else findViewById(R.id.kpView).setVisibility(View.GONE);

        findViewById(R.id.info).setVisibility( showInfo ? View.VISIBLE : View.GONE );



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The metric is recorded for every returned result, before the result code is checked.
        Metrics.back("program_detail", String.valueOf(nCurrentVideo.id));
        super.onActivityResult(requestCode, resultCode, data);

        // An exit_to_play result from a child screen is passed on, and this activity finishes so
        // that the exit continues to the previous screen.
        if( ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play ) {
            setResult(ActivityResult.exit_to_play.index());
            finish();
        }
    }

}
