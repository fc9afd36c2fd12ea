/*
 * Shows a detail screen for one Video taken from the "video" intent extra. The screen has a
 * poster, a blurred backdrop, the source logo, genres, an age mark, ratings, a description, and
 * play and favorite buttons. onCreate fills every view once. After that, nCurrentVideo is the
 * shared state that every listener reads, and the favorite callback replaces it and calls
 * updateView to redraw the favorite icon and label. Play either opens VodActivity or, when
 * Video.notExist reports the source missing, stores a Destination and shows the access message.
 * dispatchKeyEvent first offers keys to focused Common views up the parent chain. A back key that
 * nothing handled closes the screen, or exits the process when the screen was launched with
 * "exec".
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.InfoActivity;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.views.InvertImageButton;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Подробно о видео
 * */

public class SingleActivity extends EventsActivity {

    /**
     * Read by every listener; the favorite toggle swaps in the Video it gets back, so listeners
     * always see the latest favorite state.
     */
    private Video nCurrentVideo;

    /**
     * Filled later from the download callback, so it stays empty until the backdrop has been
     * fetched and blurred.
     */
    private ImageView globalImage;
    private InvertImageButton playButton;
    private InvertImageButton mImageFavoriteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extra is read before super.onCreate so Metrics.page can use the id. With no video,
        // super.onCreate is still called before finish, because Android rejects an onCreate that
        // returns without it.
        nCurrentVideo = (Video) getIntent().getSerializableExtra("video");
        if( nCurrentVideo  == null ){
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        Metrics.page("single_video_detail", nCurrentVideo.id );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_single);

        ImageView mMainImage = findViewById(R.id.imageMain);
        globalImage = findViewById(R.id.globalImage);
        String preview = nCurrentVideo.getImage();

        if( preview != null && !preview.isEmpty() ){
            // The scaled size is appended as a query string, so the poster URL becomes preview +
            // "?w=…&h=…&crop=true" for a 340x486 box scaled by GlobalVar.scaleVal; an empty or
            // null preview skips the poster.
            String scaled = preview + "?w="+GlobalVar.scaleVal(340) + "&h="+GlobalVar.scaleVal(486) + "&crop=true";
            Log.i(TAG, "np Scale blur:" + scaled );
            Picasso.get().load( scaled ).into(mMainImage);
        }
        ImageView logo = findViewById(R.id.logo);

        // The logo is loaded from the image of the video's source.
        String s = nCurrentVideo.source.img;
        Picasso.get().load(s).into(logo);

        // The backdrop is requested at a scaled 1280x720. The callback blurs it with radius 22.5
        // and shows it, and it leaves globalImage unchanged when either the download or the blur
        // returns null.
        String pref3 = preview + "?w=" + GlobalVar.scaleVal(1280) + "&h="+GlobalVar.scaleVal(720);
        new DownloadBitmapTask(null, bitmap -> {
            if( bitmap != null ){
                Log.i(TAG, "Scale blur:" + pref3 + " bluer");
                Bitmap blurred = BlurBuilder.blur(getBaseContext(), bitmap, 22.5f);
                if( blurred != null ) globalImage.setImageDrawable( new BitmapDrawable(getResources(), blurred));
            }}).execute(pref3);

        TextView videoName = findViewById(R.id.videoName);
        videoName.setText( nCurrentVideo.name );

        TextView mProdInfo = findViewById(R.id.prodInfo);
        TextView mProdAge = findViewById(R.id.prodAge);

        // A positive age such as 16 is shown as "16+"; zero or less hides the age view entirely.
        if (nCurrentVideo.age > 0) {
            mProdAge.setText(nCurrentVideo.age + "+");
            mProdAge.setVisibility(View.VISIBLE);
        } else
            mProdAge.setVisibility(View.GONE);

        // Genre names are joined with ", " and null or empty names are skipped; for example
        // "Drama", "" and "Comedy" give "Drama, Comedy", because the separator is added only once
        // the builder already holds text.
        StringBuilder sb = new StringBuilder();
        for( Genre cat :  nCurrentVideo.genres ){
            if( cat.name != null && ! cat.name.isEmpty() ){
                if( !sb.toString().equals("") )
                    sb.append(", ");
                sb.append( cat.name );
            }
        }

        mProdInfo.setText( sb.toString() );

        // Each rating block is shown only for a positive value, so a rating of 0 hides the whole
        // IMDb or Kinopoisk view.
        if( nCurrentVideo.ratingIMDB > 0 ){
            TextView v = findViewById(R.id.imdbVal);
            v.setText(String.valueOf(nCurrentVideo.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if( nCurrentVideo.ratingKinopoisk > 0 ){
            TextView v = findViewById(R.id.kpVal);
            v.setText( String.valueOf(nCurrentVideo.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.kpView).setVisibility(View.GONE);
        }

        // Normalising to "" lets the later length() and equals() calls on shortDescription run
        // without a null check. The text shown falls back to the full description only when the
        // short one is empty.
        if (nCurrentVideo.shortDescription == null)
            nCurrentVideo.shortDescription = "";
        String info = nCurrentVideo.shortDescription;

        if (info == null || info.isEmpty()) {
            if( nCurrentVideo.description != null )
                info = nCurrentVideo.description;
        }

        // HTML markup in the description is rendered as styled text on the button.
        Spanned text_info = Html.fromHtml( info );
        Button moreButtonProduct = findViewById(R.id.moreButtonProduct);
        moreButtonProduct.setText( text_info );

        // Мы проверяем что текст люб длинный или он отличается от short_
        // Что бы не выбрасывать лишнюю кнопку "подробно"
        if( nCurrentVideo.shortDescription.length() < 300 &&
                (
                        nCurrentVideo.shortDescription.equals(nCurrentVideo.description )
                || nCurrentVideo.description == null
                )){
            // Example: a 120-character short text with a null description leaves the button
            // unfocusable and without a click action. The same text with a different description
            // makes it open InfoActivity.
            moreButtonProduct.setFocusable(false);
            moreButtonProduct.setFocusableInTouchMode(false);
        }else{
            // Opens InfoActivity with the id, the type "single_video_detail", the name and the
            // full description, using request code 1, so its return passes through
            // onActivityResult.
            moreButtonProduct.setOnClickListener(view -> {  // More/... description

                Metrics.event("single_video_detail_description", nCurrentVideo.id );

                Intent intent = new Intent(getBaseContext(), InfoActivity.class);
                intent.putExtra("id", (long) nCurrentVideo.id );
                intent.putExtra("type", "single_video_detail");
                intent.putExtra("title", nCurrentVideo.name);
                intent.putExtra("text", nCurrentVideo.description);
                startActivityForResult(intent, 1);

            });
        }

        playButton = findViewById(R.id.playButton);
        // The focus listener logs a metric on gaining focus and forwards the state to
        // InvertImageButton.focus so the button can change its look.
        playButton.setOnFocusChangeListener( (view, hasFocus) -> {
            if( hasFocus ) Metrics.event("play_focus", nCurrentVideo.id );
            playButton.focus(hasFocus);
        } );
        playButton.setOnClickListener(v-> {

            // When Video.notExist reports the source missing, the play intent is stored as
            // Destination(id, "playVideo", 0) and the video's access message is shown instead of
            // starting playback.
            if( Video.notExist( nCurrentVideo.source.id ) ){
                setDestination( new Destination( nCurrentVideo.id, "playVideo", 0));
                nCurrentVideo.accessMessage();

            }else{
                Metrics.event("play", nCurrentVideo.id );
                // Both branches of use_vod_exo start the same VodActivity with request code 1.
                boolean USE_VOD_EXO = getResources().getBoolean(R.bool.use_vod_exo);
                Intent intent = new Intent(getBaseContext(), VodActivity.class);
                intent.putExtra("video", nCurrentVideo);
                if (USE_VOD_EXO)
                    startActivityForResult(intent, 1);
                else
                    startActivityForResult(intent, 1);
            }

        });

        mImageFavoriteView = findViewById(R.id.favProduct);
        mImageFavoriteView.setOnFocusChangeListener( (view, hasFocus) -> {
            if( hasFocus ) Metrics.event("toggle_favorite_focus", nCurrentVideo.id );
            mImageFavoriteView.focus(hasFocus);
        } );
        // updateView runs at once with the current state, then again from onLoad with the Video
        // returned by toggleFavorite. Errors are only logged, so the icon keeps its old state.
        mImageFavoriteView.setOnClickListener(v->{
                if (nCurrentVideo != null) {
                    Metrics.event("toggle_favorite", nCurrentVideo.id );
                    nCurrentVideo.toggleFavorite(new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video one) {
                            nCurrentVideo = one;
                            updateView();
                        }

                        @Override
                        public void onError(int error, Message message) {
                            Log.i(TAG, "Favorite:" + error);
                        }
                    });
                }
                updateView();

            });

        // The default result is 1000; launching with the "exec" extra replaces it with 1.
        setResult(1000 );

        updateView();

        if( getIntent().getBooleanExtra("exec", false )){
            setResult(1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The back metric is logged for every returning child except one that reports
        // start_payment.
        if( resultCode != ActivityResult.start_payment.index() )
            Metrics.back("single_video_detail", String.valueOf(nCurrentVideo.id));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Focus starts on play after creation and is requested again in onResume, so returning
        // from the player or info screen lands on play.
        findViewById( R.id.playButton ).requestFocus();

    }

    /**
     * A null favorite shows fav_blur with label_recommendation1; any other value shows fav_del
     * with label_recommendation2. It needs mImageFavoriteView assigned, which is why onCreate
     * calls it only after the lookup.
     */
    private void updateView(){
        if (nCurrentVideo != null) {
            if (nCurrentVideo.favorite == null) {
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
                TextView tv = findViewById(R.id.favText);
                tv.setText(R.string.label_recommendation1);
            } else {
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
                TextView tv = findViewById(R.id.favText);
                tv.setText(R.string.label_recommendation2);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById( R.id.playButton ).requestFocus();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed; key-up and other actions go straight to the default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        View currentFocus = getCurrentFocus();
        boolean ret = false;

        // The walk climbs from the focused view through its parents. It hands the key to each
        // Common view whose ancestors are all visible and returns true at the first one that
        // consumes it.
        if( currentFocus != null ) {
            do{

                if (currentFocus instanceof Common ) {
                    boolean isVisible = true;
                    View l = currentFocus;
                    // The inner loop climbs the ancestors. It marks the view hidden at the first
                    // GONE ancestor and stops at the top, where the parent is no longer a View.
                    for (; ; ) {
                        l = (View) l.getParent();
                        if (l == null)
                            break;
                        if (l.getVisibility() == View.GONE) {
                            isVisible = false;
                            break;
                        }
                        if (l.getParent() instanceof View)
                            continue;
                        break;
                    }

                    // условие наверное не верное. Если мы получили фокус и сами стали не видимыми?
                    if( isVisible )
                        ret = currentFocus.dispatchKeyEvent(event);
                    if( ret )
                        return true;

                }
                // The loop ends at the top of the hierarchy, where getParent returns a non-View
                // root.
                if( ! (currentFocus.getParent() instanceof View ) )
                    break;
                currentFocus = (View) currentFocus.getParent();
            }while( currentFocus != null );

        }
        // A back key that no Common view consumed exits the whole process when the screen was
        // launched with "exec"; otherwise it only finishes this activity.
        if (!ret) {
            if (GlobalVar.isBack(event)) {
                if (getIntent().getBooleanExtra("exec", false)) {
                    System.exit(0);
                } else
                    finish();
            }
        }
        // The default dispatch still runs whenever no Common view consumed the key, including
        // after finish.
        return ret || super.dispatchKeyEvent(event);
    }

}
