/*
 * Plays video-on-demand streams with ExoPlayer inside a fragment, adding the player-specific parts
 * to VodPlayerBase. onCreateView builds the player once through initVideo. playUrl later picks an
 * HLS, DASH or DRM-protected DASH source through mediaSource and starts it. Player callbacks feed
 * state back: onTimelineChanged sets the exoStart offset that getCurrentPosition and getDuration
 * add, onTracksChanged publishes the duration, and onPlaybackStateChanged drives the loading
 * spinner, play-state events and the single finish event. Scrub seeks arriving through onEvent are
 * throttled with lastSeek and seekNext, and onDestroy releases the player and clears the static
 * track selector.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.PlayState;
import ag.common.tools.ExoUtil;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;
import java.util.UUID;

public class VodPlayerEXOFragment extends VodPlayerBase implements Player.Listener {
    private static final String TAG = VodPlayerEXOFragment.class.getSimpleName();
    /**
     * Created in initVideo and set to null in releasePlayer; every method here that calls into it
     * checks for null first, so calls after destroy do nothing.
     */
    private SimpleExoPlayer player;
    /**
     * Static copy of the latest instance's track selector, reachable through getTrackSelector
     * without a fragment reference; it is set in initVideo and cleared in releasePlayer.
     */
    private static DefaultTrackSelector mDefaultTrackSelector;
    private DefaultTrackSelector trackSelector;
    /**
     * Assigned at the end of onCreateView, so getSelf returns null until a view has been created
     * and otherwise returns the last fragment that built one.
     */
    private static VodPlayerEXOFragment self;
    private StyledPlayerView mVideo;
    /**
     * Last URL handed to playUrl, sent with playback error metrics.
     */
    protected String currentUrl = "";
    private DataSource.Factory dataSourceFactory;
    /**
     * Millisecond offset added to the player's position, set in onTimelineChanged to the negative
     * of the current period's start in its window; 0 when that period starts the window.
     */
    private long exoStart = 0;
    /**
     * Target of a scrub seek waiting for the previous one to land; 0 means nothing is pending, so
     * a pending target of exactly 0 cannot be queued.
     */
    private long seekNext = 0;
    /**
     * Target of the last scrub seek sent to the player; 0 means none is outstanding, and
     * continuePlaySeek resets it.
     */
    private long lastSeek = 0;
    /**
     * Id of the video whose error was last sent to Metrics, so repeated errors for the same video
     * are reported only once in a row.
     */
    private long videoId = 0;
    /**
     * Keeps the finish event to one per playUrl call, because the ended state can be reported more
     * than once.
     */
    private boolean isFinish = false;

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public static VodPlayerEXOFragment getSelf() {
        return self;
    }

    /**
     * Creates a view hierarchy as it is described
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_player_exo, container, false);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbLoading);
        mVideo = (StyledPlayerView) mMainView.findViewById(R.id.Video);
        // Without the video view the player is never built, and the play, seek and pause methods
        // then return early on the null player.
        if (mVideo != null) {
            initVideo();
        }
        init();
        // Set after init so getSelf only hands out a fragment whose views are bound.
        self = this;
        return mMainView;
    }

    /*****
     * release after full stop
     *****/
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Clearing the static selector makes getTrackSelector return null once this player is
            // gone.
            mDefaultTrackSelector = null;
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        return ExoUtil.getDataSourceFactory(getContext());
    }

    public static DefaultTrackSelector getTrackSelector() {
        return mDefaultTrackSelector;
    }

    /**
     * Builds the player for the current view: adaptive track selection, a load control and the
     * data source factory used by every media source. It then binds the player to the view with
     * the on-screen controller off and registers this fragment as the listener, which the
     * callbacks below depend on.
     */
    private void initVideo() {
        if(mVideo==null)
            return;

        // The view is kept out of key focus, so remote-control keys go to the fragment's own
        // controls.
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(getContext(), factory);
        mDefaultTrackSelector = trackSelector;

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        dataSourceFactory = this.buildDataSourceFactory();

        // Arguments are min buffer 50 s, max buffer 50 s, 1 s buffered before playback starts, and
        // 5 s buffered before resuming after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50 * 1000, 50 * 1000, 1000, 5 * 1000)
                .build();

        // The player's renderers come from ExoUtil.buildRenderersFactory.
        player = new SimpleExoPlayer.Builder(getContext(), ExoUtil.buildRenderersFactory(getContext()))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener(this);
    }

    protected boolean isPlaying() {
        // Reports the intent to play, so it is also true while buffering.
        return (player == null) ? false : player.getPlayWhenReady();
    }


    @Override
    protected long getDuration() {
        // The first positive player duration is stored with the start offset and exoStart added,
        // if that sum is positive; for example start 0, exoStart -2000 and player duration 600000
        // give 598000. Once duration is nonzero, later calls recompute it as start offset plus
        // player duration. With no player, or while the player's duration is unknown (a negative
        // value in ExoPlayer), the previous value is returned.
        if (player != null) {
            if (duration == 0) {
                if (player.getDuration() > 0) {
                    Log.i(TAG, "position: " + "" + " duration:" + player.getDuration());
                    if(getStartPlayback() +exoStart + player.getDuration() >0) {
                        duration = getStartPlayback() +exoStart + player.getDuration();
                    }
                }
            } else {
                duration = getStartPlayback() + player.getDuration();
            }
        }
        return duration;
    }


    @Override
    protected long getCurrentPosition() {
        // Position inside the current media only; callers add getStartPlayback themselves to get
        // the absolute position.
        if (player == null)
            return 0;
        else
            return  exoStart + player.getCurrentPosition();
    }


    /**
     * Start exo player
     * @param url - video URL
     */
    public void play(String url) {
        // The start offset is reset and a paused state is announced until onPlaybackStateChanged
        // reports playing.
        setStartPlayback( 0);
        action("playState", PlayState.PAUSED.getText());
        Log.i(TAG, "play:" + url);
        pbLoading.setVisibility(View.VISIBLE);
        playUrl(url);
    }

    /**
     * Seeks the player to the given position
     * @param new_offset - position in milliseconds
     */
    protected void seekTo(long new_offset) {
        {
            Log.i(TAG, "seekTo: " + new_offset + " duration: " + duration);
            if (player != null) {
                // The offset goes to the player as is, without exoStart or the start offset
                // applied.
                player.seekTo(new_offset);
                Log.i(TAG, "seekTo: " + new_offset + " duration: " + duration);
            }
        }
    }

    /**
     *  Create source for player DRM version
     *
     * @param dataSourceFactory - Data source factory
     * @return MediaSource  media source
     */
    protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory) {
        // Builds a widevine DASH source from fixed license and manifest addresses instead of
        // stream data; mediaSource only calls the two-argument DRM methods.
        String drmLicenseUrl = "https://widevine-dash.ezdrm.com/proxy?pX=ACCOUNT_ID";
        UUID drm_uuid = Util.getDrmUuid("widevine");
        Uri urlToPlay = Uri.parse("https://streamer.example/streamer/ver5/dash/widevine/00000000-0000-0000-0000-000000000000/x264/auto/aac-all/manifest.mpd?t=0&h=TOKEN");
        Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay);

        try {
            // buildDrmSessionManagerV18 throws UnsupportedDrmException when the device cannot use
            // the scheme; the catch turns that into a null return.
            DefaultDrmSessionManager dm = ExoUtil.buildDrmSessionManagerV18(drm_uuid, drmLicenseUrl);
            // The DASH parser is wrapped with a null stream-key list, which leaves the parsed
            // manifest unfiltered.
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(dm)
                    .setManifestParser(
                            new FilteringManifestParser<>(
                                    new DashManifestParser(),
                                    null
                            )
                    ).createMediaSource(MediaItem.fromUri(urlToPlay));
        } catch (UnsupportedDrmException ex) {
            Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay, ex);
            return null;
        }
    }

    /**
     *  Create source for player DRM version
     *
     * @param dataSourceFactory - Data source factory
     * @return MediaSource  media source
     */
    protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory, DRMStream drm) {

        // Uses the stream's own manifest URL and license URL with the widevine scheme; the DRM
        // session manager is attached to the DASH factory before the source is created.
        Uri urlToPlay = Uri.parse(drm.url);
        String drmLicenseUrl = drm.license;

        UUID drm_uuid = Util.getDrmUuid("widevine");
        // drm.url is overwritten with the parsed Uri's string form, so the passed DRMStream is
        // changed.
        drm.url = urlToPlay.toString();
        Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay);

        try {
            DefaultDrmSessionManager dm = ExoUtil.buildDrmSessionManagerV18(drm_uuid, drmLicenseUrl);
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(dm)
                    .setManifestParser(
                            new FilteringManifestParser<>(
                                    new DashManifestParser(),
                                    null
                            )
                    ).createMediaSource(MediaItem.fromUri(urlToPlay));
        } catch (UnsupportedDrmException ex) {
            Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay, ex);
            // A null here makes mediaSource try the playready entry of the same stream.
            return null;
        }
    }


    /**
     *  Create source for player PlayReady version
     *
     * @param dataSourceFactory - Data source factory
     * @return MediaSource  media source
     */
    protected MediaSource mediaSourceDRMPlay(DataSource.Factory dataSourceFactory, DRMStream drm) {

        Uri urlToPlay = Uri.parse(drm.url);
        String drmLicenseUrl = drm.license;

        // Same as the widevine builder but with the playready scheme; a null from here ends
        // mediaSource with null, and playUrl shows the play error.
        UUID drm_uuid = Util.getDrmUuid("playready");
        Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay);

        try {
            DefaultDrmSessionManager dm = ExoUtil.buildDrmSessionManagerV18(drm_uuid, drmLicenseUrl);
            return new DashMediaSource.Factory(dataSourceFactory)
                    .setDrmSessionManager(dm)
                    .setManifestParser(
                            new FilteringManifestParser<>(
                                    new DashManifestParser(),
                                    null
                            )
                    ).createMediaSource(MediaItem.fromUri(urlToPlay));
        } catch (UnsupportedDrmException ex) {
            Log.i(TAG, "drm:" + drmLicenseUrl + " url:" + urlToPlay, ex);
            return null;
        }
    }

    /**
     * Create source for player
     * @param stream
     * @param urlToPlay
     * @return
     */
    protected MediaSource mediaSource(Video.Episode.Stream stream, String urlToPlay) {
        // Clear streams are typed by URL text: ".m3u8" or "formats=hls" gives HLS, ".mpd" gives
        // DASH, and anything else falls back to HLS. For example "movie.mpd?x=1" becomes DASH and
        // "movie.mp4" becomes HLS. Streams with a drm map take the DRM branch, which needs API
        // level 18 or higher.
        final MediaSource mediaSource;
        if (stream.drm == null) {
            Uri uri = Uri.parse(urlToPlay);
            Log.i(TAG, "play:" + uri.toString());
            MediaItem mediaItem = MediaItem.fromUri(uri);
            // The HLS test comes first, so a URL holding both ".m3u8" and ".mpd" is played as HLS.
            if (urlToPlay.contains(".m3u8") || urlToPlay.contains("formats=hls")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
            } else {
                if (urlToPlay.contains(".mpd")) {
                    mediaSource = new DashMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);
                } else
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // drm content: Widevine first, PlayReady as fallback
            mediaSource = stream.drm.get("dash_widevine") == null ? null : mediaSourceDRM(
                    dataSourceFactory, stream.drm.get("dash_widevine"));
            // A null Widevine source means that entry was missing or its DRM scheme was
            // unsupported, and the PlayReady entry of the same stream is tried.
            if(mediaSource==null) {
                return stream.drm.get("dash_playready") == null ? null : mediaSourceDRMPlay(
                        dataSourceFactory, stream.drm.get("dash_playready"));
            }
        } else mediaSource = null;
        // Null comes back for DRM streams below API 18 or when neither DRM entry builds; playUrl
        // shows that as a play error.
        return mediaSource;
    }


    /**
     * Start playing exo player with meta data
     * @param urlToPlay- Video URL
     */
    @Override
    protected void playUrl(String urlToPlay) {
        // Returns quietly without a player or activity; otherwise it resets the finish flag,
        // applies the display layout, builds the source and starts playback.
        MediaSource mediaSource;
        if (player == null)
            return;
        if (getActivity() == null) {
            return;
        }
        // Reset so the new playback can send its own finish event.
        isFinish = false;

        Log.i(TAG, "url:" + urlToPlay);

        currentUrl = urlToPlay;

        pbLoading.setVisibility(View.VISIBLE);
        // The layout is reapplied on each playback so the current display format setting takes
        // effect.
        playerProperty();

        try {
            // stream is not declared in this class; its drm map selects the clear or DRM path.
            mediaSource = mediaSource(stream, urlToPlay);
            // No playable source: the spinner is hidden and a global error message is shown
            // instead of preparing the player.
            if (mediaSource == null) {
                pbLoading.setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getContext().getString(R.string.error_play_vod))), 4);
                return;
            }

            // The source must be set before prepare, and playWhenReady true makes playback start
            // as soon as enough is buffered.
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);

            player.setPlayWhenReady(true);

       } catch ( UnsatisfiedLinkError ex ) {
            // A missing native library surfaces as UnsatisfiedLinkError; an alert is shown only
            // when the "player_type" preference is true, and its button sends "showSettings". When
            // the preference is false the error is swallowed.
            if( GlobalVar.GlobalVars().getPrefBoolean( "player_type" ) )
                WinTools.alert(getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (d, w)->{
                            action("showSettings", 0);
                        } );
       }
    }


    /**
     * TV Player controller
     *
     */

    @Override
    protected void forward() {
        // No duration yet means no step can be computed, so the key is ignored.
        if (duration == 0)
            return;
        // The step is a twentieth of the duration; the result is 0 only for durations under 10 ms,
        // which the next check rejects to avoid dividing by zero.
        long part = Math.round(duration / 20f);
        if (part == 0)
            return;
        // Adds one step and rounds to the nearest step multiple, and a target past the end becomes
        // one second before the end. With a 30000 step, 40000 gives round(70000/30000)=2, so
        // 60000; 50000 gives round(80000/30000)=3, so 90000.
        long new_offset = Math.round( (getStartPlayback() +getCurrentPosition() + part) * 1f / part) * part;
            /* We are trying to find the start or end of the interval in which we are currently.
            Nearest forward value in step
            It looks better when you press several times
                             */
        seek( (new_offset > duration ? duration - 1000  : new_offset), 0);
    }

    @Override
    protected void rewind() {
        if (duration == 0)
            return;
        int part = Math.round(duration / 20f);
        // Rounds (position - one step) to the nearest multiple of the step, as forward does the
        // other way. With a 30000 step: from 50000 it goes to 30000; from exactly 30000 it goes
        // to 0. Negative results are clamped to 0.
        long current_begin = Math.round( (getStartPlayback() +getCurrentPosition() - part * 1f) / part) * part;
        /* We are trying to find the step boundary one step back.
        Nearest backward value in step
        It looks better when you press several times
                         */
        seek( (current_begin >= 0 ? current_begin : 0), 0);
    }

    @Override
    protected void VideoPause(){
        Log.i(TAG, "VideoPause");
        if(player==null) return;
        // Only playWhenReady is cleared, so the source stays loaded and playback resumes from the
        // same point.
        player.setPlayWhenReady(false);
        int v = player.getPlaybackState();
    }

    @Override
    protected void VideoStart(){
        if(player==null) return;
        player.setPlayWhenReady(true);
        int v = player.getPlaybackState();
    }

    @Override
    protected void VideoStop() {
        if(player==null) return;
        // Same as pause here: the source and position are kept.
        player.setPlayWhenReady(false);
    }


    //  Player.Listener implementation

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if(player!=null) {
            // An index at or past the period count, as with an empty timeline of 0 periods, resets
            // the offset to 0.
            if(player.getCurrentPeriodIndex() >= timeline.getPeriodCount()) {
                exoStart = 0;
            } else {
                // A period starting 5000 ms into its window gives exoStart -5000.
                exoStart = -timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period())
                        .getPositionInWindowMs();
                Log.i(TAG, "exoStart: " + exoStart);
            }
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackSelections, TrackSelectionArray trackSelectionArray) {
        // Each track change recomputes the duration and sends it as a "duration" event, because
        // the duration is often unknown until the tracks are known.
        duration = getDuration();
        Log.i(TAG, "!Duration: "+(duration)  + "" );
        action("duration", duration);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    /**
     * Maps the display type id to a resize mode and margins. Margins are zeroed first, so leaving
     * type 4 drops its side margins. Type 4 fits with 160 scaled units of margin on each side, 3
     * fills, 2 fixes the width, and 1 fits with a scaled width of 1280 and a match-parent height.
     * Other ids keep the current resize mode with zero margins.
     */
    private void playerProperty() {
        int type = (int) DisplayFormat.displayType().id;
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) mVideo.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        switch (type) {
            case 4: {   //4-fill
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                lp.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
            }
            case 3: { //3-zoom
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            }
            case 2: { //2-16:9
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;
            }
            case 1: {  //1-source
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                lp.width = GlobalVar.scaleVal( 1280);
                lp.setMargins(0, 0, 0, 0);
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                break;
            }
            default: {
            }
        }
        // The edited params are set back on the view, which triggers a new layout.
        mVideo.setLayoutParams(lp);
    }


    @Override
    protected void onEvent(String event, long progress, Intent data){
        // The base class handles the event first, and the cases below then add player work.
        super.onEvent(event, progress, data);
        switch (event) {
            // While scrubbing, playback is paused and the target is ignored if it is in the same
            // whole second as the current position; 12345 and 12900 both give 12. If the previous
            // seek has not reached its target, the new target goes into seekNext, and only the
            // first pending target posts "previewTempSeekNext" after 50 ms. Later targets just
            // overwrite seekNext, so only the newest one is applied.
            case "previewTempSeek": {
                    if (player != null) {
                        Log.i(TAG, "<seek previewTempSeek:" + progress  + " setPlayWhenReady: " + player.getPlayWhenReady());
                        if(player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                            int v = player.getPlaybackState();
                        }
                        long pos = progress /1000;
                        long curPos = player.getCurrentPosition()/1000;
                        if( pos == curPos )
                            return;
                        long last = lastSeek;

                        // lastSeek not equal to the current position means the player has not yet
                        // landed on the last target.
                        if( last != 0 && last != player.getCurrentPosition() ) {
                            // a seek is still in progress: remember the target and apply it later
                            if (seekNext == 0) {
                                seekNext = progress;
                                new Handler().postDelayed(() -> {
                                    action("previewTempSeekNext", progress);
                                }, 50);
                            } else {
                                seekNext = progress;
                            }

                        } else {
                            // Seeks at once and records the target, so the next scrub event can
                            // tell whether this seek has landed.
                            player.seekTo(progress);
                            player.setPlayWhenReady(false);
                            lastSeek = progress;
                            Log.i(TAG, ">play previewTempSeek:" + pos );
                        }
                    }
                }; break;
                case "previewTempSeekNext": {
                    // Applies the newest queued target and clears it; 0 means nothing is queued.
                    if( seekNext!= 0 && player!=null ) {
                        player.seekTo(seekNext);
                        seekNext=0;
                    }
                } break;
            // Ends scrubbing: seeks to the chosen point, resumes after 10 ms, and clears both seek
            // fields so the next scrub seeks at once.
            case "continuePlaySeek": {
                Log.i(TAG, "play previewTempSeek continuePlay:" + progress /1000);
                if(player!=null) {
                    player.seekTo(progress);
                }
                new Handler().postDelayed(this::VideoStart, 10);
                lastSeek = 0;
                seekNext = 0;
            }; break;
            case "update_display_scale": {
                // Display scale changes reapply the layout without restarting playback.
                playerProperty();
            }break;
        }
    }

    @Override
    protected void saveTime(long position){
        Log.i(TAG, "SaveTime:"+ position );
        super.saveTime(position);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if(player!=null) {
            boolean playWhenReady = player.getPlayWhenReady();

            Log.i(TAG, "playWhenReady: " + playWhenReady + " playbackState:" + playbackState);

            // At the end the full duration is saved as the position and "finish" is sent; isFinish
            // stops repeats until the next playUrl call.
            if (playbackState == Player.STATE_ENDED) {
                if(!isFinish) {
                    saveTime(duration);
                    Log.i(TAG, "!Duration: " + "finish " + duration);

                    isFinish = true;
                    action("finish", 0);
                }
            } else if (playbackState == Player.STATE_BUFFERING && playWhenReady) {
                pbLoading.setVisibility(View.VISIBLE);
            } else if (playWhenReady) {
                pbLoading.setVisibility(View.GONE);
                action("pbLoading", 0);
                action("playState", PlayState.PLAYING.getText());
            } else {
                action("playState", PlayState.PAUSED.getText());
            }
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The error message is shown on every error, while metrics are sent only when the playing
        // video's id differs from the last one reported.
        GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getContext().getString(R.string.error_play_vod))), 4);
        if (mVideoPlay != null && mVideoPlay.id != videoId) {
            videoId = mVideoPlay.id;
            try {
                // The cause's message and class are preferred over the wrapping ExoPlaybackException
                // when there is a cause.
                String extenstion = (error.getCause() == null)?error.getMessage():error.getCause().getMessage();

                String errName = (error.getCause() == null)?error.getClass().getName():error.getCause().getClass().getName();

                // The position is reported in whole seconds, and as 0 without a player.
                long pTime = getPlayer() == null?0:getPlayer().getCurrentPosition();
                Metrics.playbackError(error.type, errName, 4, currentUrl,
                        pTime / 1000, extenstion, 0, mVideoPlay.source.id);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        // After one second, seek is called with the current absolute position, start offset
        // included.
        final Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        seek( getCurrentPosition() + getStartPlayback(), 0);
                        mHideHandler.removeCallbacks(this);

                    }
                }, 1000 );

    }

    @Override
    protected void updateTimer(boolean showImage){
        super.updateTimer(showImage);
        if(isPlaying()) {
            // While playing, a position before autoStartPosition jumps there and skips the info
            // update for this tick.
            if (getStartPlayback() + getCurrentPosition() < autoStartPosition) {
                seekTo(autoStartPosition);
                return;
            }
        }
        // With "show_playback_info" on, video and audio details are sent on every timer tick.
        if(GlobalVar.GlobalVars().getPrefBoolean( "show_playback_info" ) ){
            String info = "video: "+ getVideoString();
            info += "\naudio: "+ getAudioString();
            action("show_video_info", 0, new Name(0, info));
        }
    }


    // Internal methods

    private static String getPixelAspectRatioString(float pixelAspectRatio) {
        // Empty for unknown or square pixels; otherwise two decimals in US locale, such as "
        // par:1.33", so the decimal separator is always a point.
        return pixelAspectRatio == Format.NO_VALUE || pixelAspectRatio == 1f ? ""
                : (" par:" + String.format(Locale.US, "%.02f", pixelAspectRatio));
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) {
            return "";
        }
        // Decoder counters are written on the playback thread; ensureUpdated makes their current
        // values visible before they are read here.
        counters.ensureUpdated();
        return " sib:"+counters.skippedInputBufferCount+" sb:"+counters.skippedOutputBufferCount
                +" rb:"+counters.renderedOutputBufferCount+" db:"+counters.droppedBufferCount
                +" mcdb:"+counters.maxConsecutiveDroppedBufferCount + " dk:"+counters.droppedToKeyframeCount ;
    }

    /**
     * "none" without a player and empty before a format and counters exist; otherwise a line such
     * as "video/avc(id:1 r:1920x1080 ... bitrate:5000000)" with the decoder buffer counts
     * included.
     */
    protected String getVideoString() {
        if(player==null) return "none";
        Format videoFormat = player.getVideoFormat();
        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();

        return (videoFormat == null || videoDecoderCounters == null)?
                "":(videoFormat.sampleMimeType + "(id:" + videoFormat.id + " r:" + videoFormat.width + "x"
                + videoFormat.height + getPixelAspectRatioString(videoFormat.pixelWidthHeightRatio)
                + getDecoderCountersBufferCountString(videoDecoderCounters)+
                " bitrate:"+videoFormat.bitrate+")" );
    }

    /**
     * Empty when there is no player or no audio format yet; otherwise the format goes to the
     * detailed overload.
     */
    private String getAudioString() {
        if(player!=null) {
            Format format = player.getAudioFormat();
            if( format == null ) return "";
            return getAudioString(format);
        }
        return "";
    }

    /**
     * "no" when the audio decoder has no counters yet and "no player" without a player; otherwise
     * mime type, id, language, sample rate, channel count and buffer counts.
     */
    private String getAudioString(Format format) {
        if(player!=null) {
            DecoderCounters audioDecoderCounters = player.getAudioDecoderCounters();
            if( audioDecoderCounters == null ) return "no";
            return format.sampleMimeType + " (id:" + format.id + " language:" + format.language + " hz:"
                            + format.sampleRate + " ch:" + format.channelCount
                            + getDecoderCountersBufferCountString(audioDecoderCounters)
                            + ')';
        }
        return "no player";
    }
}
