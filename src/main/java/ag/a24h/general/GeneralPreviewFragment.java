/*
 * Drives a preview pane that shows details and a control-less looping video for whichever object
 * other screens select or show. Work arrives through onEvent. A selection clears the pane,
 * restarts a fade of the hide overlay, and routes the object by its runtime type to the fill
 * methods. Loaders answer asynchronously, and stream callbacks end in playerPreview, which builds
 * an HLS source and replays it on end. currentObject is the shared state that the fill methods and
 * loaders read, and baseObject keeps the last selection so onResume can redraw it.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.ExoUtil;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.squareup.picasso.Picasso;

public class GeneralPreviewFragment extends Base24hFragment {
    /**
     * currentObject is what the fill methods cast and read, and it can be swapped for a History's
     * video or for loaded Content. baseObject stays the object that was selected.
     */
    private DataObject currentObject, baseObject;
    protected StyledPlayerView mVideo;
    private SimpleExoPlayer player;
    /**
     * The single listener registered by playerPreview, kept so it can be removed before a new one
     * is added.
     */
    private Player.EventListener endListener;
    private ImageView productPreview;
    /**
     * The fade built on each new selection, which takes hide from alpha 1 to 0 over 10 * 1000 = 10
     * 000 ms. The History and channel paths call start() on it after their stream request.
     */
    private ViewPropertyAnimator viewPropertyAnimator;
    /**
     * Overlay that is reset to fully opaque on every select_object event and then faded out.
     */
    private View hide;

    /**
     * Text block that is hidden on every selection or show change and made visible again by
     * whichever fill method runs.
     */
    private View info;

    public GeneralPreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both the details and the video start GONE, so the pane shows nothing until an event
        // fills it.
        mMainView = inflater.inflate(R.layout.fragment_general_preview, container, false);
        this.hide = mMainView.findViewById(R.id.hide);
        this.productPreview = (ImageView) mMainView.findViewById(R.id.productPreview);
        this.info = mMainView.findViewById(R.id.mainInfo);
        mVideo = mMainView.findViewById(R.id.Video);
        this.info.setVisibility(View.GONE);
        this.mVideo.setVisibility(View.GONE);

        if (mVideo != null) {
            initVideo();
        }
        return mMainView;
    }

    /**
     * Creates the player once per view, with adaptive track selection and custom buffering, and
     * binds it to mVideo.
     */
    protected void initVideo() {
        if (mVideo == null)
            return;

        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        new DefaultRenderersFactory(getActivity()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        ExoUtil.getDataSourceFactory(getContext());
        // In the setBufferDurationsMs arguments, playback may begin after 1 s of buffered media,
        // or 5 s after a rebuffer, and the player aims to hold 50 s.
        player = new SimpleExoPlayer.Builder(getContext(), ExoUtil.buildRenderersFactory(getContext()))
                .setTrackSelector(trackSelector)
                .setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(50000, 50000, 1000, 5000 ).build()
                )
                .build();

        // No on-screen controls. Together with the focus settings above, this keeps the preview
        // passive so focus stays on other views.
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
    }

    @Override
    public void onDetach() {
        // Releasing frees the decoders. The null assignment lets onPause's null check skip stop
        // afterwards.
        super.onDetach();
        if (player != null)
            player.release();
        player = null;
    }

    @Override
    protected void onEvent(String event, long id, Intent s) {
        super.onEvent(event, id, s);
        switch (event) {
            // The fide view is shown while a content dialog is hidden and removed while one is
            // shown.
            case "hide_content_dialog":
                mMainView.findViewById(R.id.fide).setVisibility(View.VISIBLE);
                break;
            case "show_content_dialog":
                mMainView.findViewById(R.id.fide).setVisibility(View.GONE);
                break;
            case "select_object": {
                DataObject obj = (DataObject) s.getSerializableExtra("obj");
                // Selecting the object that is already current returns early, so its playback and
                // fade are not restarted.
                if (currentObject != null && obj != null && obj.equals(currentObject))
                    return;
                hide.setAlpha(1f);
                // The condition reduces to obj being non-null and unequal to currentObject. A null
                // obj therefore only makes the overlay opaque.
                if (obj != null && !(obj != null && obj.equals(currentObject))) {
                    Log.i(TAG, "select_object:" + obj.getId());
                    // onResume redisplays baseObject, the last selection, even after a load has
                    // replaced currentObject with its details.
                    baseObject = obj;
                    currentObject = obj;
                    // Stopping first keeps the previous stream from playing under the new object's
                    // details.
                    player.stop();
                    info.setVisibility(View.GONE);
                    mVideo.setVisibility(View.GONE);
                    productPreview.setImageDrawable(null);
                    viewPropertyAnimator = hide.animate().setDuration(10 * 1000).alpha(0f);
                    showData();
                }
            }
            break;

            // Nothing is compared or faded here, and baseObject is left alone, so onResume redraws
            // the last select_object choice. showPreview casts the object to Content, so only
            // Content objects fit this event.
            case "show_object": {
                player.stop();
                info.setVisibility(View.GONE);
                mVideo.setVisibility(View.GONE);
                productPreview.setImageDrawable(null);
                currentObject = (DataObject) s.getSerializableExtra("obj");
                showPreview();
            }
            break;

        }
    }

    /**
     * Each instanceof test runs separately, and a type that matches none of them leaves the pane
     * as the event cleared it.
     */
    private void showData() {
        if (currentObject instanceof Content)
            initContent();

        if (currentObject instanceof Channel) {
            initChannel();
        }
        // A History with a content_id requests the full Content while its program fills the fields
        // at once. If the History also has a video, currentObject becomes that video before the
        // load returns. The stale check in loadContent then drops the Content, so the video's
        // details win.
        if (currentObject instanceof History) {
            History h = (History) currentObject;
            if( h.schedule != null ) {
                if( h.schedule.content_id != null )
                    loadContent(h.schedule.content_id);
                // The two-argument overload also requests the channel's archive stream at the
                // recorded position.
                if( h.schedule.program != null )
                    initProgram(h.schedule, h.seconds);
            }
            // currentObject is swapped for the video so that initVodVideo can cast it. The fade
            // waits 1000 ms so the stream has time to start behind it.
            if( h.video != null) {
                currentObject = h.video;
                initVodVideo();
                new Handler().postDelayed(() -> { viewPropertyAnimator.start();}, 1000);
            }
            else
                viewPropertyAnimator.start();
        }

    }

    private void loadContent(String id) {
        // The object current at request time, which the callback compares against by identity.
        final DataObject requested = currentObject;
        Content.one(id, new Content.LoaderOne() {
            @Override
            public void onLoad(Content o) {
                // The loaded Content replaces currentObject unless another object has been shown
                // since the request. Errors leave the pane unchanged.
                if (currentObject != requested)
                    return;
                currentObject = o;
                initContent();
            }
            @Override
            public void onError(int code, Message message) {

            }
        });
    }

    /**
     * Fills the details block from a Video. Unlike initContent, it leaves the R.id.info row's
     * visibility untouched.
     */
    private void initVodVideo() {
        Video obj = (Video) currentObject;
        ((TextView) mMainView.findViewById(R.id.title)).setText(obj.name);
        // Genre names are joined with ", ". Names A and B give "A, B", and no genres hide the row.
        StringBuilder str = new StringBuilder();
        if (obj.genres != null)
            for (Genre i : obj.genres) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.genres)).setText(str);
        } else
            mMainView.findViewById(R.id.genres).setVisibility(View.GONE);

        // The year comes first, followed by the countries. Year 2010 and country X give "2010, X",
        // and neither value hides the row.
        str = new StringBuilder();
        if (obj.year != null)
            str.append(obj.year);
        if (obj.countries != null)
            for (Countrie i : obj.countries) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.countries)).setText(str);
        } else
            mMainView.findViewById(R.id.countries).setVisibility(View.GONE);

        // The full description is preferred over the short one. If both are null, the field is set
        // to empty text.
        String info = obj.shortDescription;
        if (obj.description != null)
            info = obj.description;
        if (info == null)
            info = "";

        ((TextView) mMainView.findViewById(R.id.description)).setText(info);

        TextView prodAge = (TextView) mMainView.findViewById(R.id.prodAge);
        // The age is shown only when positive, with the text formatted by the age_title string
        // resource.
        if (obj.age > 0) {
            prodAge.setText(getString(R.string.age_title, String.valueOf(obj.age)));
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        // Each rating row appears only for a value above zero, so a zero rating hides that row.
        if (obj.ratingIMDB > 0f) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(GlobalVar.rating(Float.valueOf(obj.ratingIMDB)));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (obj.ratingKinopoisk > 0f) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(GlobalVar.rating(Float.valueOf(obj.ratingKinopoisk)));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        this.info.setVisibility(View.VISIBLE);

        // Picasso loads the image asynchronously. With no 16:9 image, the preview keeps the
        // visibility it already had.
        String image = obj.getImage("16:9");
        if (image != null) {
            Picasso.get().load(image).into(productPreview);
            productPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the channel name and hides the metadata rows, then makes two independent
     * requests: one for the stream and one for today's schedule.
     */
    private void initChannel() {
        Channel obj = (Channel) currentObject;
        ((TextView) mMainView.findViewById(R.id.title)).setText(obj.name);
        ((TextView) mMainView.findViewById(R.id.description)).setText("");
        mMainView.findViewById(R.id.info).setVisibility(View.GONE);
        mMainView.findViewById(R.id.genres).setVisibility(View.GONE);
        mMainView.findViewById(R.id.countries).setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);

        // The History path passes a start time to playHLS, whereas this call passes 0.
        obj.playHLS(false, 0, new Channel.Stream.LoaderOne() {
            @Override
            public void onLoad(Channel.Stream o) {
                playerPreview(o);
                // The fade begins 1000 ms after the stream arrives. If the request fails, the fade
                // is never started here.
                new Handler().postDelayed(() -> {viewPropertyAnimator.start();},1000);
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        // Asks for the schedule of the current day, formatted by TimeFunc.sysDayFormat.
        obj.scheduleList(TimeFunc.sysDayFormat().format(System.currentTimeMillis()), new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] o) {
                // Time is in seconds, matching timestamp and etm(). The first entry with timestamp
                // <= tm < etm() is used. For timestamp 1000 and etm 4600, tm 2000 picks that
                // entry, while tm 4600 skips it.
                long tm = System.currentTimeMillis() / 1000;
                for (Schedule i : o) {
                    if (i.etm() <= tm || i.timestamp > tm)
                        continue;
                    // With a content_id, the full Content is loaded and the stale check applies.
                    // Otherwise the program's own fields fill the pane. Either way, only one entry
                    // is used.
                    if( i.content_id != null )
                        loadContent(i.content_id);
                    else
                        initProgram(i.program);
                    break;
                }
            }

            @Override
            public void onError(int code, Message message) {

            }
        });

    }

    /**
     * Plays the first trailer and shows the 16:9 still until the trailer starts. The stream
     * arrives asynchronously, so the image set below is usually visible first, and playerPreview
     * hides it when playback begins.
     */
    private void showPreview() {
        productPreview.setVisibility(View.GONE);
        Content obj = (Content) currentObject;

        // Only trailers[0] is used. A null or empty array leaves the video hidden.
        if (obj.trailers != null && obj.trailers.length > 0)
            obj.trailers[0].stream(new Channel.Stream.LoaderOne() {
                @Override
                public void onLoad(Channel.Stream o) {
                    playerPreview(o);
                }

                @Override
                public void onError(int code, Message message) {
                }
            });

        String image = obj.getImage("16:9");
        // An empty URL also hides the image, whereas initVodVideo checks only for null.
        if (image != null && !image.isEmpty()) {
            Picasso.get().load(image).into(productPreview);
            productPreview.setVisibility(View.VISIBLE);
        } else
            productPreview.setVisibility(View.GONE);
    }


    /**
     * Returns without effect when the fragment has no activity or the stream has no HLS URL. In
     * both cases any still image stays up.
     */
    private void playerPreview(Channel.Stream stream) {
        Context activity = getActivity();
        if( activity == null )
            return;
        if( stream.hls == null )
            return;
        mVideo.setVisibility(View.VISIBLE);

        DataSource.Factory factory = ExoUtil.getDataSourceFactory(getContext());
        // The URL in stream.hls is wrapped as an HLS source, using the shared data source factory.
        final HlsMediaSource mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(stream.hls));
        player.prepare(mediaSource);
        // Scale-to-fit keeps the whole frame inside the view.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
         // Видео играет, можно закрывать фейковую заставку
        productPreview.setVisibility(View.GONE);
        // Without this removal, every replay would add another listener, and one end event would
        // restart playback several times.
        if (endListener != null)
            player.removeListener(endListener);
        // The listener captures this stream, so each restart replays the same URL.
        player.addListener(endListener = new Player.EventListener(){
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if( playbackState == Player.STATE_ENDED)
                    playerPreview(stream); // При окончании проигрывания запустить видео заново.
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops while the fragment is paused. onResume then redraws baseObject, which
        // requests fresh streams.
        if (player != null)
            player.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If nothing was selected yet, baseObject is null and showData matches no type, so the
        // pane stays as it is.
        currentObject = baseObject;
        showData();
    }

    /**
     * Starts the trailer and still image through showPreview, then fills the text. The R.id.info
     * row is shown only if an age or a rating is present.
     */
    private void initContent() {

        Content obj = (Content) currentObject;
        showPreview();
        ((TextView) mMainView.findViewById(R.id.title)).setText(obj.name);
        StringBuilder str = new StringBuilder();
        if (obj.genres != null)
            for (Content.ContentGenre i : obj.genres) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.genres)).setText(str);
        } else
            mMainView.findViewById(R.id.genres).setVisibility(View.GONE);

        str = new StringBuilder();
        if (obj.year != null)
            str.append(obj.year);
        if (obj.countries != null)
            for (Content.ContentCountrie i : obj.countries) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.countries)).setText(str);
        } else
            mMainView.findViewById(R.id.countries).setVisibility(View.GONE);

        String text = obj.shortDescription;
        if (text == null)
            text = "";
        ((TextView) mMainView.findViewById(R.id.description)).setText(text);

        // hasInfo becomes true for any of the age, IMDb or Kinopoisk values. With none of them,
        // the whole info row is hidden.
        boolean hasInfo = false;
        TextView prodAge = (TextView) mMainView.findViewById(R.id.prodAge);
        if (obj.age > 0) {
            // An age of 16 is written as "16+".
            prodAge.setText(obj.age + "+");
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            hasInfo = true;
        } else
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if (obj.ratingIMDB > 0.0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(GlobalVar.rating(Double.valueOf(obj.ratingIMDB)));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            hasInfo = true;
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (obj.ratingKinopoisk > 0.0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(GlobalVar.rating(Double.valueOf(obj.ratingKinopoisk)));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            hasInfo = true;

        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        mMainView.findViewById(R.id.info).setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        info.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the same fields as initContent, but for a Program, and touches neither the player nor
     * the still image.
     */
    private void initProgram(Program obj) {
        ((TextView) mMainView.findViewById(R.id.title)).setText(obj.name);
        StringBuilder str = new StringBuilder();
        if (obj.genres != null)
            for (Genre i : obj.genres) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.genres)).setText(str);
        } else
            mMainView.findViewById(R.id.genres).setVisibility(View.GONE);

        str = new StringBuilder();
        if (obj.year != null)
            str.append(obj.year);
        if (obj.countries != null)
            for (Countrie i : obj.countries) {
                if (str.toString().length() > 0)
                    str.append(", ");
                str.append(i.name);
            }
        if (str.toString().length() > 0) {
            mMainView.findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.countries)).setText(str);
        } else
            mMainView.findViewById(R.id.countries).setVisibility(View.GONE);

        String text = obj.shortDescription;
        if (text == null)
            text = "";
        ((TextView) mMainView.findViewById(R.id.description)).setText(text);

        boolean hasInfo = false;
        TextView prodAge = (TextView) mMainView.findViewById(R.id.prodAge);
        if (obj.age > 0) {
            prodAge.setText(obj.age + "+");
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            hasInfo = true;
        } else
            mMainView.findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if (obj.ratingIMDB > 0.0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(GlobalVar.rating(Float.valueOf(obj.ratingIMDB)));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            hasInfo = true;
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (obj.ratingKinopoisk > 0.0) {
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(GlobalVar.rating(Float.valueOf(obj.ratingKinopoisk)));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            hasInfo = true;

        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        mMainView.findViewById(R.id.info).setVisibility(hasInfo ? View.VISIBLE : View.GONE);
        info.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the fields from the schedule's program, then looks up the channel through DataMain by
     * channel_id. It requests the stream at timestamp + sekonds, so timestamp 1000 and sekonds 120
     * ask for position 1120.
     */
    private void initProgram(Schedule schedule, int sekonds) {
        initProgram(schedule.program);
        Channel channel = DataMain.instance().get(schedule.channel_id);
        channel.playHLS(false, schedule.timestamp + sekonds, new Channel.Stream.LoaderOne() {
            @Override
            public void onLoad(Channel.Stream o) {
                playerPreview(o);
            }

            @Override
            public void onError(int code, Message message) { }
        });
    }
}
