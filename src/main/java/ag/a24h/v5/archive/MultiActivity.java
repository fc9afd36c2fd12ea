/*
 * Detail screen for a video with episodes. It fills in the poster, blurred backdrop, ratings,
 * genres, age and description from the "video" intent extra, and embeds EpisodeFragment, which
 * reads the same extra, for the season rows. The play and favorite buttons act on nCurrentVideo,
 * which a favorite toggle or a returning activity replaces with a refetched copy. Events arriving
 * through call show a loading spinner, refocus play and track the selected season row.
 * dispatchKeyEvent uses that row to send DPAD_UP from the first row back to the play button. Back
 * either finishes the screen or, when launched with "exec", ends the process.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.models.JObject;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.InvertImageButton;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class MultiActivity extends EventsActivity {

    private Video nCurrentVideo;

    private InvertImageButton playButton;
    private ImageView globalImage;

    private ProgressBar pbMainLoading;

    private InvertImageButton mImageFavoriteView;
    /**
     * Index of the current season row from the select_row event; 0 means the first row, or that no
     * row has been reported yet.
     */
    private long select_row = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        nCurrentVideo = (Video) getIntent().getSerializableExtra("video");
        if ( nCurrentVideo == null ) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        Metrics.page("multi_video_detail", nCurrentVideo.id);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_multy);

        playButton =  findViewById(R.id.playButton);
        pbMainLoading =  findViewById(R.id.pbMainLoading);


        ImageView logoView = findViewById(R.id.logo);

        playButton.setOnFocusChangeListener((v, h) -> {
            if( h ) {
                Metrics.event("play_focus", nCurrentVideo.id);
            }
            playButton.focus(h);
        });

        String url = nCurrentVideo.source.img;
        Log.i(TAG, "logo:" + url);
        if( url != null )
            Picasso.get()
                    .load(url)
                    .into(logoView);

        ImageView imag = findViewById(R.id.imageMain);
        globalImage = findViewById(R.id.globalImage);


        // Uses two sizes from one cover, both scaled by GlobalVar.scaleVal. A 300x450 crop goes to
        // the poster, and a 1280x720 image is downloaded and blurred with radius 22.5 for the
        // background.
        if( (url = nCurrentVideo.getImage("cover")) != null && ! url.equals("")  ) {
            String url1 = url + "?w=" + GlobalVar.scaleVal( 300 ) + "&h=" + GlobalVar.scaleVal( 450 ) + "&crop=true";
            Log.i(TAG, "img:"+url1);
            String url2 = url + "?w=" + GlobalVar.scaleVal( 1280 ) + "&h=" + GlobalVar.scaleVal( 720 );
            url = url1;
            Picasso.get()
                    .load(url)
                    .into(imag);
            new DownloadBitmapTask( null, bitmap -> {
                if( bitmap != null) {
                    Log.i( TAG, "Scale blur:" + url2 +  " bluer" );
                    bitmap = BlurBuilder.blur( getBaseContext(), bitmap, 22.5f);
                    if(bitmap != null) globalImage.setImageDrawable( new BitmapDrawable( getResources(), bitmap ));
                }
            }) .execute(url2);
        }

        TextView info = findViewById(R.id.videoName);
        info.setText(nCurrentVideo.name);

        TextView prodInfo = findViewById(R.id.prodInfo);
        TextView prodAge = findViewById(R.id.prodAge);

        if( nCurrentVideo != null ) {
            if ( nCurrentVideo.age > 0 ) {
                // An age of 16 shows as "16+"; 0 or below hides the label.
                prodAge.setText( String.format( "%d+", nCurrentVideo.age ) );
                prodAge.setVisibility( View.VISIBLE );
            } else prodAge.setVisibility( View.GONE );

            StringBuilder sb = new StringBuilder();
            // Joins genre names with commas, skipping null or empty names: Drama, an empty name
            // and Comedy give "Drama, Comedy".
            for (Genre genre: nCurrentVideo.genres) {
                if ( genre.name != null && ! genre.name.isEmpty()) {
                    if ( !sb.toString().equals("") ) sb.append(", ");
                    sb.append( genre.name);
                }
            }
            prodInfo.setText(sb.toString());

            // A rating of 0 or below counts as missing and hides its block.
            if ( 0 < nCurrentVideo.ratingIMDB ) {
                ((TextView) findViewById(R.id.imdbVal)).setText( String.valueOf( nCurrentVideo.ratingIMDB ) );
                findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            } else findViewById(R.id.imdbView).setVisibility(View.GONE);
            if ( 0 < nCurrentVideo.ratingKinopoisk ) {
                ((TextView) findViewById(R.id.kpVal)).setText( String.valueOf( nCurrentVideo.ratingKinopoisk ) );
                findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            } else findViewById(R.id.kpView).setVisibility(View.GONE);

            // The short text falls back to the full description, then to an empty string, so
            // Html.fromHtml and length never receive null.
            if ( nCurrentVideo.shortDescription == null || nCurrentVideo.shortDescription.equals("")) nCurrentVideo.shortDescription = nCurrentVideo.description;
            if ( nCurrentVideo.shortDescription == null ) nCurrentVideo.shortDescription = "";

            Spanned spanned = Html.fromHtml(nCurrentVideo.shortDescription);
            ((Button) findViewById(R.id.moreButtonProduct)).setText(spanned);
            // A short text under 300 characters with no full description leaves the more button
            // unfocusable and without a click action, so focus skips it. Otherwise a click opens
            // the full text.
            if( nCurrentVideo.shortDescription.length() < 300 && (nCurrentVideo.description == null || nCurrentVideo.description.isEmpty()) ) {
                findViewById(R.id.moreButtonProduct).setFocusable(false);
                findViewById(R.id.moreButtonProduct).setFocusableInTouchMode(false);
            } else {
                findViewById(R.id.moreButtonProduct).setOnClickListener(v -> {
                    Metrics.event("multi_video_detail_description", nCurrentVideo.id);
                    showDescription();
                });
            }

            // Without an available source, a click records a playVideo destination with episode 0
            // and shows the access message. Otherwise VodActivity starts with the video but no
            // episode_id extra.
            playButton.setOnClickListener(v -> {
                if( Video.notExist( nCurrentVideo.source.id ) ) {
                    setDestination( new Destination(nCurrentVideo.id, "playVideo", 0) );
                    nCurrentVideo.accessMessage();
                } else {
                    Metrics.event("play", nCurrentVideo.id);
                    Intent intent = new Intent( getBaseContext(), VodActivity.class );
                    intent.putExtra("video", nCurrentVideo);
                    startActivityForResult(intent,  1 );
                }
            });
        }

        // EpisodeFragment builds its rows from this activity's intent.
        loadSerials();
        playButton.requestFocus();

        mImageFavoriteView =  findViewById(R.id.favProduct);

        mImageFavoriteView.setOnFocusChangeListener((v, h) -> {
            if( h ) {
                Metrics.event("toggle_favorite_focus", nCurrentVideo.id);
            }
            mImageFavoriteView.focus(h);
        });
        // Toggling is asynchronous: updateView runs right away with the current state, then again
        // when the refreshed video arrives.
        mImageFavoriteView.setOnClickListener(v -> {
            if( nCurrentVideo != null ) {
                Metrics.event("toggle_favorite", nCurrentVideo.id);
                nCurrentVideo.toggleFavorite(new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video video) {
                        nCurrentVideo = video;
                        updateView();
                    }
                    @Override
                    public void onError(int code, Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
            }
            updateView();
        });
        updateView();

        // The default result is 1000; when launched with exec, the caller gets exit_app instead.
        setResult( 1000 );
        if (getIntent().getBooleanExtra("exec", false))
            setResult(ActivityResult.exit_app.index());
    }


    private void showDescription() {
        Intent intent = new Intent(getBaseContext(), InfoActivity.class);
        intent.putExtra("id", (long) nCurrentVideo.id);
        intent.putExtra("type", "multi_video_detail");
        intent.putExtra("title", nCurrentVideo.name);
        intent.putExtra("text", nCurrentVideo.description);

        startActivityForResult(intent, 1);
    }

    /**
     * Adds the season rows into product_list. The fragment reads the video from this activity's
     * intent rather than from fragment arguments.
     */
    private void loadSerials() {
        EpisodeFragment mSeriesFragment = new EpisodeFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.product_list, mSeriesFragment )
                .commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        playButton.requestFocus();
    }

    /**
     * A null favorite means the video is not in favorites, so the add icon and label are shown;
     * otherwise the remove ones are.
     */
    private void updateView() {
        if( nCurrentVideo != null ) {
            if (nCurrentVideo.favorite == null) { // добавить в избранное
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                ((TextView) findViewById(R.id.favText)).setText(R.string.label_recommendation2);
            }
        }
    }// updateView

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode != ActivityResult.start_payment.index() )
            Metrics.back("multi_video_detail", String.valueOf(nCurrentVideo.id));
        super.onActivityResult(requestCode, resultCode, data);
        Video.one(nCurrentVideo.getId(), new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                nCurrentVideo = video;
                action("updateHistory", video.getId(), video);
            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; other actions go straight to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN )
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        boolean processed = false;
        // offer the key to focused Common views up the hierarchy, skipping those inside a hidden parent
        View view = getCurrentFocus();
        if( view != null ) do {
            if( view instanceof ag.a24h.common.Common ) {
                View p = view;
                boolean visible = true;
                while ((p = (View) p.getParent()) != null) {
                    if (p.getVisibility() == View.GONE) {
                        visible = false;
                        break;
                    }
                    // Stops at the top of the tree, where the parent is no longer a View.
                    if (!(p.getParent() instanceof View))
                        break;
                }
                if (visible) {
                    processed = view.dispatchKeyEvent(event);
                    if (processed) break;
                }
            }
            if (!(view.getParent() instanceof View))
                break;
            view = (View) view.getParent();
        } while (view != null);

        // A back key not used by any Common view closes the screen; with exec set, it ends the
        // whole process.
        if (!processed && GlobalVar.isBack( event )) {
            if (getIntent().getBooleanExtra("exec", false))
                System.exit(0);
            else
                finish();
        }

        // While the first season row is current, DPAD_UP from anywhere other than play or the more
        // button moves focus to play.
        if (!processed && select_row == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && ! playButton.isFocused() && !findViewById(R.id.moreButtonProduct).isFocused() ) {
            playButton.requestFocus();
            processed = true;
        }

        return processed ? processed : super.dispatchKeyEvent(event);
    } // dispatchKeyEvent

    @Override
    public void call(String event, long index, JObject object) {
        super.call(event, index, object);
        switch (event) {
            case "loadData":
                pbMainLoading.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
                break;
            case "lostVideoList":
                new android.os.Handler().postDelayed( () -> playButton.requestFocus(), 10);
                break;
            case "select_row":
                select_row = index;
                break;
        }
    }

}
