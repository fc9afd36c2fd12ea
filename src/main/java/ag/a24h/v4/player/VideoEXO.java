/*
 * Plays channel streams in a VideoBase fragment through ExoPlayer and turns the player's tracks,
 * state and errors into app actions and saved preferences. onCreateView inflates the view, and
 * initVideo builds the player with an adaptive track selector and registers the fragment as its
 * listener. It also starts a 200 ms tick that reaches updateTimer through the static
 * monitorHandler and the static self reference. play(stream, dateTime, channel) picks an HLS or
 * progressive source and starts it. onTracksChanged then rebuilds the audio and subtitle lists in
 * PlaybackOptions and sets a video bitrate override; later audio or subtitle choices arrive as
 * events and change the track selector's parameters. onPlayerError reports to Metrics and Sentry
 * and then calls error().
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.ExoUtil;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoEXO extends VideoBase implements com.google.android.exoplayer2.Player.Listener {

    private static final String TAG = "VideoEXO";
    /**
     * The instance that last finished initVideo; monitorHandler calls updateTimer on it, and
     * onDestroy clears it only while it still points at the destroyed instance.
     */
    private static VideoEXO self;
    /**
     * Player view found in the inflated layout; when it is null, initVideo returns at once and no
     * player is created.
     */
    private StyledPlayerView mVideo;
    private SubtitleView subtitleView;
    /**
     * Set by play_language and play_subtitle and reset by play(); while it is false, audioTrack
     * may switch automatically to a Russian track.
     */
    private boolean playbackAudioSet = false;
    /**
     * Position in ms at which updateTimer last ran its track, bitrate and info checks; play()
     * resets it to 0 so the first tick of a new stream passes the check.
     */
    private long checkTime = 0L;
    /**
     * Created lazily in onTracksChanged and used by audioTrack and subtitleTrack to name formats,
     * so both run only after it exists.
     */
    private TrackNameProvider trackNameProvider;
    /**
     * Created in initVideo together with trackSelector, and released and nulled together with it
     * in releasePlayer.
     */
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Last video bitrate written to the "bitrate" preference; onTracksChanged later prefers the
     * format closest to that saved value.
     */
    private int bitrate = 0;
    /**
     * Last state sent as a "playState" action, so playState() fires that action only when the
     * state changes.
     */
    private boolean isPlaying = false;
    /**
     * Offset added to the player position in getCurrentPosition; onTimelineChanged sets it to the
     * negated start of the current period within its window.
     */
    private long exoStart = 0;
    // subtitle selected from PlaybackOption
    private static Track selectTrackSubtext;
    /**
     * Single-thread scheduler that produces the 200 ms ticks; initVideo replaces it and onDestroy
     * shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Each message calls updateTimer on whichever instance last completed initVideo and has not
     * been destroyed since.
     */
    private static final Handler monitorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A null self means no live instance, so the tick is dropped instead of reaching a
            // destroyed fragment.
            if (self != null)
                self.updateTimer();
            return true;
        }
    });
    /**
     * Event key of the last error reported to Metrics and Sentry; an identical key is not captured
     * again.
     */
    private String lastError = "";
    /**
     * Channel id of the last error that was reported; further errors on the same channel skip the
     * whole reporting block. It starts at 0.
     */
    int lastErrorChannel = 0;

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are dropped when the layout has no subtitle view.
        if (subtitleView != null) {
            Log.i(TAG, "cues:" + cues.size());
            subtitleView.onCues(cues);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The player is built only when the layout contains the Video view, and subtitles get the
        // user's system caption style when that view exists.
        mMainView = inflater.inflate(R.layout.fragment_v4_video_exo, container, false);
        mVideo = (StyledPlayerView) mMainView.findViewById(R.id.Video);
        subtitleView = (SubtitleView) mMainView.findViewById(R.id.exo_subtitles);
        if (subtitleView != null)
            subtitleView.setUserDefaultStyle();

        if (mVideo != null)
            initVideo();

        return mMainView;
    }

    @Override
    public void onDestroy() {
        // The player is released and the tick scheduler stopped before self is cleared, so no
        // later tick reaches this instance through monitorHandler.
        super.onDestroy();
        releasePlayer();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
        // The check keeps a newer instance's reference in place when an older fragment is
        // destroyed after it.
        if (self == this)
            self = null;
    }

    private void initVideo() {
        //creates a new video player
        if (mVideo == null)
            return;
        // Without a context, neither the track selector nor the player can be built, so setup
        // stops here and self stays unset.
        if (getContext() == null)
            return;
        try {
            // Default parameters; audio, subtitle and video overrides are added on top of them
            // later through buildUponParameters.
            DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext())
                    .build();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // The adaptive factory lets the player switch among the formats of a selected video
            // group, including the multi-format override built in onTracksChanged.
            trackSelector = new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);

            trackSelector.setParameters(trackSelectorParameters);

            if (getContext() == null)
                return;
            // The buffer durations are, in order, minimum 50000 ms, maximum 50000 ms, 1000 ms
            // buffered before playback starts and 5000 ms buffered before it resumes after a
            // rebuffer.
            player = new SimpleExoPlayer.Builder(getContext(), ExoUtil.buildRenderersFactory(getContext()))
                    .setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(50000, 50000, 1000, 5000)
                            .build())
                    .build();
            // The built-in controller is disabled; controls are driven through action() events.
            mVideo.setUseController(false);
            mVideo.setPlayer(player);

            // Registering the listener is what routes onTracksChanged, onTimelineChanged,
            // onPlaybackStateChanged, onCues and onPlayerError to this fragment.
            player.addListener(this);

            // periodic tick that drives updateTimer() through monitorHandler
            if (this.scheduledExecutorService != null)
                this.scheduledExecutorService.shutdownNow();
            // The lambda captures this local executor, so the shutdown check tests the executor
            // created here even after the field has been replaced or cleared.
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            this.scheduledExecutorService = scheduledExecutorService;
            Handler mainThreadHandler = new Handler();
            // Scheduling is deferred to a posted task; if onDestroy shuts the executor down before
            // that task runs, no ticks are scheduled.
            mainThreadHandler.post(() -> {
                if (scheduledExecutorService.isShutdown())
                    return;
                // The scheduler thread only posts a message; updateTimer runs on monitorHandler's
                // looper. The first tick comes at once and later ones 200 ms after each previous
                // one.
                scheduledExecutorService.scheduleWithFixedDelay(() -> {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }, 0, 200, TimeUnit.MILLISECONDS);
            });
            // Video clicks are forwarded as a "ClickVideo" action with value -1.
            mVideo.setOnClickListener(view1 -> {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1);
            });
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the activity is finished. Execution then continues below, so the
            // focus listener and self are still set.
            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
        mVideo.setOnFocusChangeListener((view, b) -> {
            // Gaining focus sends "hideControls" after a 10 ms delay.
            if (b)
                new Handler().postDelayed(() -> {
                    action("hideControls", 0);
                }, 10);
        });
        mVideo.setClickable(false);
        mVideo.setFocusable(false);
        // self is set last, so monitorHandler starts calling updateTimer only once setup is
        // complete.
        self = this;
    }

    @Override
    protected void onEvent(String type, long value, Intent objIntent) {
        // On Sony devices, a "restart" event while the player is playing is ignored completely,
        // including the base class handling.
        if ((Vendor.isSony()) &&
                "restart".equals(type) &&
                player.isPlaying()) {
            return;
        }
        super.onEvent(type, value, objIntent);
        switch (type) {
            case "seek_bar_state":
                // With a non-zero value the subtitles move up by a scaled 210 so they clear the
                // seek bar, and a zero value moves them back; a duration of 0 applies this at
                // once.
                subtitleView.animate().translationY(value == 0 ? 0 : -GlobalVar.scaleVal(210)).setDuration(0).start();
                break;
            case "play_language":
                Track audioTrack = null;
                // The chosen audio Track comes as the "obj" extra; if it is missing, nothing
                // changes.
                if (objIntent.getSerializableExtra("obj") != null)
                    audioTrack = (Track) objIntent.getSerializableExtra("obj");
                if (audioTrack != null)
                    play_language(audioTrack);
                break;
            case "play_subtitle":
                Track textTrack = null;
                if (objIntent.getSerializableExtra("obj") != null)
                    textTrack = (Track) objIntent.getSerializableExtra("obj");
                if (textTrack != null) {
                    // The language is stored before it is applied so that subtitleTrack selects it
                    // again automatically after the next track change.
                    GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", textTrack.lang);
                    play_subtitle(textTrack);
                }
                break;
            default:
                break;
        }
    }

    private void play_language(final Track track) {

        // Builds on the current parameters so that overrides on other renderers, such as the video
        // bitrate override, are kept.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();

        // The renderer is always re-enabled, even for the -1 and -2 ids.
        builder.setRendererDisabled(track.render_index, false);

        Log.i(TAG, "Audio set play_language group: " + track.group_id + " track:" + track.track_id + " render_index: " + track.render_index);
        // Both special ids, -2 and -1, only remove the override on this renderer and leave the
        // choice to the selector's default.
        if (track.track_id == -2) {
            builder.clearSelectionOverrides(track.render_index);
        } else if (track.track_id == -1) {
            builder.clearSelectionOverrides(track.render_index);
        } else {
            // An explicit track needs the current mapping to find its group array; when no mapping
            // exists yet, no override is added, but the parameters and PlaybackOptions are still
            // updated.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(track.render_index);
                DefaultTrackSelector.SelectionOverride
                        selectionOverride = new DefaultTrackSelector.SelectionOverride(track.group_id, track.track_id);
                builder.setSelectionOverride(track.render_index, trackGroups, selectionOverride);
            }
        }
        trackSelector.setParameters(builder);
        Format f = track.getFormat();
        if (track.getFormat() != null)
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + f.language + " sampleMimeType:" + f.sampleMimeType);
        // Records the choice and sets playbackAudioSet, so audioTrack makes no automatic Russian
        // switch for the rest of this stream.
        PlaybackOptions.setAudioTrack(track);
        playbackAudioSet = true;
    }

    private void play_subtitle(final Track track) {

        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();

        // The text renderer stays enabled in every branch; "off" is expressed only by removing
        // overrides.
        builder.setRendererDisabled(track.render_index, false);

        // With id -2 and a remembered subtitle, the code saves "--" as the language, clears that
        // renderer's override, applies it at once and forgets the remembered track.
        if (track.track_id == -2) {
            if (selectTrackSubtext != null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                builder.setRendererDisabled(selectTrackSubtext.render_index, false);
                builder.clearSelectionOverrides(selectTrackSubtext.render_index);
                Log.i(TAG, "selectTrackSubtext: " + selectTrackSubtext.render_index);
                trackSelector.setParameters(builder);
                selectTrackSubtext = null;
            }
            builder.clearSelectionOverrides(track.render_index);
        } else if (track.track_id == -1) {
            if (selectTrackSubtext != null) {
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");
                builder.setRendererDisabled(selectTrackSubtext.render_index, false);
                builder.clearSelectionOverrides(selectTrackSubtext.render_index);
                Log.i(TAG, "selectTrackSubtext: " + selectTrackSubtext.render_index);
                trackSelector.setParameters(builder);
            }
            builder.clearSelectionOverrides(track.render_index);
        } else {
            // A concrete subtitle overrides its renderer with its group and track index; without a
            // current mapping, only the preference and PlaybackOptions change.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(track.render_index);
                DefaultTrackSelector.SelectionOverride
                        selectionOverride = new DefaultTrackSelector.SelectionOverride(track.group_id, track.track_id);
                builder.setSelectionOverride(track.render_index, trackGroups, selectionOverride);
            }
        }
        trackSelector.setParameters(builder);

        Format f = track.getFormat();
        if (track.getFormat() != null)
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + f.language + " sampleMimeType:" + f.sampleMimeType);
        PlaybackOptions.setSubtitleTrack(track);
        // A subtitle choice also sets playbackAudioSet, which likewise stops the automatic Russian
        // audio switch.
        playbackAudioSet = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping resets the player to idle; playback needs a new prepare, as play(stream, ...)
        // does.
        if (player != null)
            player.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On Sony devices pausing the fragment leaves the player running.
        if (Vendor.isSony())
            return;

        if (player != null)
            player.stop();
    }


    private void playerProperty() {
        try {
            // The display type id selects one of the layout cases below; any other id only clears
            // the rules and margins.
            int player_type = (int) DisplayFormat.displayType().id;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

            // Alignment rules and margins are cleared first so that nothing from the previous
            // channel's layout carries over.
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);

            // fix to Aspect Ration
            Log.i(TAG, "Aspect ration:" + mChannel.ar +
                    " player_type:" + player_type);

            switch (player_type) {
                case 1:
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    // For a known ratio other than 4:3, the view is 1280 scaled units wide. For
                    // 4:3 or an unknown ratio, it is 960 wide with 160 on each side: 160 + 960 +
                    // 160 = 1280, which centres a 4:3 picture.
                    if (mChannel.ar != null && !mChannel.ar.equals("4:3")) {
                        params.width = GlobalVar.scaleVal(1280);
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        params.width = GlobalVar.scaleVal(960);
                        params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    }
                    break;
                case 2:
                    // 4:3 or unknown ratios are stretched to all four parent edges; the resize
                    // mode below is set for every ratio.
                    if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                    break;
                case 3:
                    if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case 4:
                    // Fit mode inside 160-unit side margins leaves the same 960-unit-wide area as
                    // 4:3 in case 1.
                    mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                    break;
            }

            mVideo.setLayoutParams(params);
            Log.i(TAG, "channel:" + mChannel.getId() + " name:" + mChannel.getId() + " Aspect ration:" + mChannel.ar +
                    " player_type:" + player_type + " margin left:" + params.leftMargin + " right:" + params.rightMargin +
                    " resize mode: " + mVideo.getResizeMode()
                    );
        } catch (NoSuchFieldError | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isPlaying() {
        if (player == null)
            return false;
        // Reports the intent to play, not actual rendering, so it stays true while the player
        // buffers.
        return player.getPlayWhenReady();
    }

    @Override
    protected void pauseVideo() {
        super.pauseVideo();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
            // If the use_pause resource is false and the device is not Sony, the player is also
            // stopped, so resuming needs a new prepare instead of only setPlayWhenReady.
            if ((!getResources().getBoolean(R.bool.use_pause)) && !Vendor.isSony()) {
                player.stop();
            }
        }
    }

    @Override
    protected void play() {
        if (player != null) {
            // Only resumes an already prepared player; a stopped player stays idle until it is
            // prepared again.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void stopVideo() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    private void releasePlayer() {
        if (player != null) {
            Log.i(TAG, "releasePlayer");
            // Both references are nulled so that every null check in this class treats the
            // fragment as having no player.
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    protected void stopVideoPlayback() {
        player.setPlayWhenReady(false);
        // Detaching the view leaves the player alive; only onDestroy releases it.
        mVideo.setPlayer(null);
    }

    @Override
    protected void restart(boolean bLoadPlayback) {
        // In HLS mode a start time within 30000 ms of now is moved back. A start 10000 ms ago
        // gives |diff| = 10000 < 30000, so positionPlayback becomes now - 30000.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS) {
            if (Math.abs(startPlayback - System.currentTimeMillis()) < 30000)
                positionPlayback = System.currentTimeMillis() - 30000;
        }
        mChannel = Channel.current;
        Log.i(TAG, "restart:" + (mChannel == null));
        if (mChannel != null) {
            Log.i(TAG, "restart:" + startPlayback);
            // Live playback restarts at offset 0; archive playback restarts at positionPlayback in
            // seconds, e.g. 1700000000000 ms becomes 1700000000.
            mChannel.playBack(Channel.bPlaybackLive ? 0 : positionPlayback / 1000L, Channel.bPlaybackGuideLive, true, bLoadPlayback, null);
        }
    }

    @Override
    protected void updateTimer() {
        // Called on every 200 ms tick. The block below runs only while playing and only once the
        // position has moved more than 100 ms since the last pass, so it is skipped while the
        // position stands still.
        playState();
        super.updateTimer();
        if (isPlaying() && (getCurrentPosition() - checkTime) > 100) {
            // With no audio track recorded yet, one is built from the playing audio format with
            // placeholder indices: id -1, renderer 0, group and track -1, type 1. This happens
            // only when its MIME type and language are known.
            if (PlaybackOptions.getAudioTrack() == null) {
                Format format = player.getAudioFormat();
                if (format != null && format.sampleMimeType != null && format.language != null) {
                    PlaybackOptions.setAudioTrack(new Track(
                            -1,
                            "",
                            0,
                            -1,
                            -1,
                            "",
                            1, // Audio type
                            format)
                    );
                }
            }
            // Storing the position here is what throttles this block to real progress.
            checkTime = getCurrentPosition();
            checkBitrate();
            // show info
            if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") && mMainView.findViewById(R.id.videoInfo) != null) {
                String content = "ExoPlayer2:"
                        + getVideoString()
                        + "\naudio: " + getAudioString()
                ;

                ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(content);
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            } else if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
        }
    }

    private void checkBitrate() {
        Format format = player.getVideoFormat();
        if (format != null) {
            // A bitrate is saved only when it is positive, the position is past 30000 ms and the
            // value differs from the last saved one, so formats seen in the first 30 seconds are
            // never stored.
            if (format.bitrate > 0)
                if (getCurrentPosition() > 30000 && format.bitrate != bitrate) {
                    bitrate = format.bitrate;
                    GlobalVar.GlobalVars().setPrefInt("bitrate", bitrate);
                }
        }
    }

    protected String getVideoString() {
        if (player == null)
            return "";
        Format format = player.getVideoFormat();
        com.google.android.exoplayer2.decoder.DecoderCounters counters = player.getVideoDecoderCounters();
        // Returns an empty string until both a video format and decoder counters exist.
        if (format == null || counters == null)
            return "";
        String ret = getPlayHost() + " type: " + Channel.Stream.StreamType.current().humanName + " " + format.sampleMimeType + " id: " + format.id + " " + format.width + "x" + format.height;
        if (format.bitrate > 0)
            ret += " bitrate: " + Math.round((float) format.bitrate / 1000f) + " kBIT/s";
        ret += " " + MediaState.getProperty();
        return ret;
    }

    private String getAudioString() {
        Format format = player.getAudioFormat();
        if (format == null)
            return "";
        else
            return getAudioString(format);
    }

    private String getAudioString(Format format) {
        com.google.android.exoplayer2.decoder.DecoderCounters counters = player.getAudioDecoderCounters();
        // Returns "no" when there are no audio decoder counters. audioTrack also calls this with
        // candidate formats, and the counters shown are always the current decoder's.
        if (counters == null)
            return "no";
        else
            return format.sampleMimeType +
                    " (id:" + format.id +
                    " language:" + format.language +
                    " hz:" + format.sampleRate +
                    " ch:" + format.channelCount +
                    getDecoderCountersBufferCountString(counters) +
                    ")"
                    ;
    }

    private static String getDecoderCountersBufferCountString(com.google.android.exoplayer2.decoder.DecoderCounters counters) {
        if (counters == null)
            return "";
        // ensureUpdated brings the counters up to date before they are read.
        counters.ensureUpdated();
        return " sib:" + counters.skippedInputBufferCount +
                " sb:" + counters.skippedOutputBufferCount +
                " rb:" + counters.renderedOutputBufferCount +
                " db:" + counters.droppedBufferCount +
                " mcdb:" + counters.maxConsecutiveDroppedBufferCount +
                " dk:" + counters.droppedToKeyframeCount;
    }

    @Override
    protected void startBlackOut() {
        super.startBlackOut();
        // Plays the configured blackout clip as a progressive source with repeat off;
        // onPlaybackStateChanged seeks it back to 0 each time it ends while the blackout lasts.
        DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
        // This is the MediaSource representing the media to be played.
        String videoUri1 = Configuration.getCatchupBlackoutMattressUrl();
        if (videoUri1 != null) {
            MediaItem mediaItem1 = MediaItem.fromUri(videoUri1);
            ProgressiveMediaSource videoSource1 = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem1);

            player.setMediaSource(videoSource1);
            player.prepare();
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
        // With no clip URL, only play-when-ready is set, on whatever source is already loaded.
        player.setPlayWhenReady(true);
        Log.i(TAG, "startBlackOut");
    }

    @Override
    public void play(final Channel.Stream stream, final long dateTime, final Channel channel) {
        // dateTime is in seconds, and 0 means live from now; it is turned into startPlayback in ms
        // further down.
        super.play(stream, dateTime, channel);
        // A new stream allows the automatic Russian audio switch again until the user chooses a
        // track.
        playbackAudioSet = false;
        GlobalVar.GlobalVars().hideError(3L);
        action("pbLoading", 1L);
        checkTime = 0;
        mStream = stream;
        mChannel = channel;
        // Layout and resize mode are set from the channel's ratio before loading, so the first
        // frame already uses them.
        playerProperty();

        Uri uri = Uri.parse(stream.url);
        action("loadTime", System.currentTimeMillis());

        try {
            Log.i(TAG, "play url:" + uri + " time: " + TimeFunc.fullDate().format(dateTime == 0 ? System.currentTimeMillis() : dateTime * 1000L));
            DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            MediaItem mediaItem = MediaItem.fromUri(uri);
            // HLS is chosen either by stream type id 1 or by ".m3u8" in the URL; everything else
            // goes through the progressive extractor path.
            boolean isHLS = Channel.Stream.streamType().getId() == 1L;
            // patch fix hls stream
            if (stream.url.contains(".m3u8"))
                isHLS = true;

            if (isHLS) {

                // This is the MediaSource representing the media to be played.
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                player.setMediaSource(hlsMediaSource);
            } else {
                // This TS flag allows non-IDR frames to count as keyframes, so playback of such a
                // stream can begin without waiting for an IDR frame.
                DefaultExtractorsFactory factory = new DefaultExtractorsFactory()
                        .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                // This is the MediaSource representing the media to be played.
                Receive.start();
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, factory)
                        .createMediaSource(mediaItem);

                player.setMediaSource(videoSource);
            }
            // Seeks to window 0 at 2 ms and then prepares; setPlayWhenReady starts playback once
            // the player is ready.
            player.seekTo(0, 2L);
            player.prepare();

            action("pbLoading", 1L);
            player.setPlayWhenReady(true);
        } catch (UnsatisfiedLinkError e) {
            // A missing native library ends the call here, so the channel preference,
            // startPlayback and the TNS call are all skipped. An alert leading to settings is
            // shown only when the player_type preference is set.
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialog1, which) -> {
                    action("showSettings", 0);
                });
            }
            return;
        }
        // The channel is saved and announced only after the source is loaded without a link error.
        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);

        // Live playback anchors startPlayback to the current clock. Archive playback converts
        // seconds to ms, e.g. 1700000000 becomes 1700000000000.
        if (dateTime == 0) {
            int timeError = GlobalVar.GlobalVars().getPrefInt("timeError");
            startPlayback = System.currentTimeMillis();
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback) + " second:" + startPlayback + " || device: " + TimeFunc.timeShort().format((startPlayback + timeError) * 1000L));
            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = dateTime * 1000;
            action("search_guide", startPlayback);
        }
        // Both values start equal, so restart() resumes from the stream's start until
        // positionPlayback changes.
        positionPlayback = startPlayback;
        Channel.startingPlayback = false;
        // TNS counter play
        TNSCounter.call((Channel.bPlaybackLive ? startPlayback : 0L) / 1000, false);
    }

    @Override
    protected long getCurrentPosition() {
        // The result is relative to the period start: a period that starts 60000 ms before the
        // window gives exoStart = 60000, so a window position of 5000 reads as 65000.
        if (player == null)
            return 0;
        else
            return this.exoStart + player.getCurrentPosition();
    }

    @Override
    protected void playState() {
        boolean res = isPlaying();
        // Nothing is sent when the state has not changed since the last call.
        if (isPlaying == res)
            return;

        if (isPlaying())
            action("playState", PlayState.PLAYING.getText());
        else
            action("playState", PlayState.PAUSED.getText());
        isPlaying = isPlaying();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        try {
            // A period index past the timeline's end resets the offset to 0; otherwise the offset
            // is the negated start of that period within the window.
            if (player.getCurrentPeriodIndex() >= timeline.getPeriodCount())
                this.exoStart = 0;
            else
                this.exoStart = -timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void subtitleTrack(int rendererIndex, TrackGroupArray groups) {

        // Every format with a language is added to the subtitle list with a 1-based id; formats
        // without a language are skipped entirely.
        for (int iGroup = 0; iGroup < groups.length; iGroup++) {
            TrackGroup group = groups.get(iGroup);

            for (int iFormat = 0; iFormat < group.length; iFormat++) {
                // The saved language is read again for each format, with "--" when unset.
                String currentSubtext = GlobalVar.GlobalVars().getPrefStr("play_subtitle_lang", "--");
                Format f = group.getFormat(iFormat);
                if (f.language != null) {
                    Log.i(TAG, "subtext:" + f.language);
                    String name = trackNameProvider.getTrackName(group.getFormat(iFormat));
                    Track track = new Track(PlaybackOptions.getSubtitleTracks().size() + 1, name, rendererIndex, iGroup, iFormat, f.language, 3, f);
                    PlaybackOptions.getSubtitleTracks().add(track);

                    Log.i(TAG, "subtext:" + f.language + " name:" + name + " size:" + PlaybackOptions.getSubtitleTracks().size());

                    // auto select start subtext
                    if (f.language.equals(currentSubtext)) {
                        PlaybackOptions.setSubtitleTrack(track);

                        // remembered so that play_subtitle can clear this selection later
                        selectTrackSubtext = new Track(PlaybackOptions.getSubtitleTracks().size() + 1, name, rendererIndex, iGroup, iFormat, f.language, 3, f);

                        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                        builder.setRendererDisabled(rendererIndex, false);
                        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(iGroup, iFormat);
                        builder.setSelectionOverride(rendererIndex, groups, selectionOverride);
                        trackSelector.setParameters(builder);
                        Log.i(TAG, "subtext: select " + f.language);
                    } else if(currentSubtext.equals("--")){
                        // set disable subtext
                        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                        builder.setRendererDisabled(rendererIndex, false);
                        builder.clearSelectionOverrides(rendererIndex);
                        trackSelector.setParameters(builder);
                    }
                }
            }
        }
        Log.i(TAG, "subtext count:" + PlaybackOptions.getSubtitleTracks().size());
    }

    /*
     * Skips AC3 tracks when Vendor.fixAC3() is set
     * */
    protected void audioTrack(int rendererIndex, TrackGroupArray groups) {
        // Formats with no MIME type, or with audio/ac3 while fixAC3 is on, are left out of the
        // list. Every other format is logged, counted and added with a 1-based id. Its display
        // name is cut at the first comma, so "A, B" becomes "A".
        Log.i(TAG, "fixAS3:" + Vendor.fixAC3());
        StringBuilder sb = new StringBuilder();
        int audioCount = 0;

        // Saved audio language, with "--" when unset.
        String defaultLang = GlobalVar.GlobalVars().getPrefStr("play_audio_lang", "--");
        // The track recorded before this rebuild; its language and MIME type guide the choice of
        // endTrack.
        Track startTrack = PlaybackOptions.getAudioTrack();
        Track ruTrack = null;
        Track endTrack = null;

        for (int iGroup = 0; iGroup < groups.length; iGroup++) {
            TrackGroup group = groups.get(iGroup);
            for (int iFormat = 0; iFormat < group.length; iFormat++) {
                Format f = group.getFormat(iFormat);
                if (Vendor.fixAC3() && (f.sampleMimeType == null || f.sampleMimeType.equals("audio/ac3"))) {
                    // check disable ac3 audio for fix device buggy
                } else {
                    sb.append("\n").append(getAudioString(f));
                    audioCount++;

                    try {
                        String name = trackNameProvider.getTrackName(group.getFormat(iFormat));
                        if (name.contains(",")) {
                            name = name.substring(0, name.indexOf(","));
                        }
                        Log.i(TAG, "audio label: " + f.label);
                        Track track = new Track(PlaybackOptions.getAudioTracks().size() + 1, name, rendererIndex, iGroup, iFormat, f.language, 1, f);
                        Log.i(TAG, "Audio add group: " + iGroup + " trackIndex: " + iFormat);
                        PlaybackOptions.getAudioTracks().add(track);

                        // ruTrack is the first Russian format whose MIME type does not contain
                        // "ac3".
                        if (f.language != null && f.language.equals("ru")) {
                            if (f.sampleMimeType != null
                                    && !f.sampleMimeType.contains("ac3")) {

                                if (ruTrack == null) {
                                    ruTrack = track;
                                }
                            }
                        }
                        // A track in the previous selection's language that also has its MIME type
                        // always takes endTrack. Otherwise the first track matching either the
                        // previous language or the saved play_audio_lang keeps it.
                        if (f.language != null) {
                            if (startTrack != null && startTrack.lang != null && startTrack.lang.equals(f.language)) {
                                if (endTrack == null) {
                                    endTrack = track;
                                }
                                if (startTrack.getFormat().sampleMimeType != null) {
                                    if (startTrack.getFormat().sampleMimeType.equals(f.sampleMimeType)) {
                                        endTrack = track;
                                    }
                                }
                            }
                            if (f.language.equals(defaultLang) && endTrack == null) {
                                endTrack = track;
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Если текущий файл содержит русский язык, то установим его как первоначальный
            if (!playbackAudioSet && ruTrack != null) {
                Format current = player.getAudioFormat();
                Format newAudio = ruTrack.getFormat();
                // Если звука нет вообще, то меняем трек на любом языке
                if (newAudio.sampleMimeType != null)
                    if (current == null || !ruTrack.lang.equals(current.language) && !newAudio.sampleMimeType.equals(current.sampleMimeType)) {
                        play_language(ruTrack);
                    }
            }
        }
        // endTrack is applied after all groups, so it takes priority over the Russian switch
        // above.
        if (endTrack != null) {
            play_language(endTrack);
        }
        PlaybackOptions.prepareAudioTracks();
        Log.i(TAG, "All Audio:" + audioCount + sb + " url:" + mStream.url);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // With the fragment detached, the event is ignored and the loading indicator stays on.
        Activity activity = getActivity();
        if (activity == null)
            return;
        Log.i(TAG, "LoaderFragment: onTracksChanged 0");
        action("pbLoading", 0L);


        Log.i(TAG, "Video: group:" + trackGroups.length + " track selector:" + trackSelections.length);

        // The audio and subtitle lists are rebuilt from scratch on each track change, and the ids
        // assigned below restart from 1.
        PlaybackOptions.clear();
        Log.i(TAG, "subtext: clear");

        // Falls back to 10,000,000 when no bitrate has been saved yet.
        int saveBitrate = GlobalVar.GlobalVars().getPrefInt("bitrate", 10000000);
        Log.i(TAG, "Video: saveBitrate: " + saveBitrate);
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        // Создаем новый поставщик, основанный на текущем ресурсе
        if (trackNameProvider == null)
            trackNameProvider = new DefaultTrackNameProvider(getResources());

        // Without a mapping nothing is rebuilt, the lists stay empty and hidePreview is not sent.
        if (mappedTrackInfo == null) {
            Log.i(TAG, "mappedTrackInfo: null");
            return;
        }

        // These three values live outside the renderer and group loops, so a later video group
        // gets an override only if one of its formats beats the best distance found so far.
        int bestDistance = 10000000;
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        boolean preferred = false;
        int preferredIndex = -1;
        Log.i(TAG, "mappedTrackInfo.getRendererCount: " + mappedTrackInfo.getRendererCount());
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups1 = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups1.length == 0) {
                continue;
            }
            // The renderer type decides the handling: video gets a bitrate override, audio goes to
            // audioTrack and text to subtitleTrack. Other types and renderers with no groups are
            // skipped.
            switch (player.getRendererType(rendererIndex)) {
                case C.TRACK_TYPE_VIDEO:
                    for (int iGroup = 0; iGroup < trackGroups1.length; iGroup++) {
                        TrackGroup group = trackGroups1.get(iGroup);
                        // Holds the preferred format first and then the rest in order. A group of
                        // three with preferredIndex 1 gives {1, 0, 2}. Groups with fewer than two
                        // formats get no override.
                        int[] tracks = new int[group.length];
                        if (group.length >= 2) {

                            for (int iFormat = 0; iFormat < group.length; iFormat++) {

                                Format f = group.getFormat(iFormat);

                                // Keeps the format whose bitrate is closest to the saved one, and
                                // the strict < keeps the earlier format on a tie. With 3,000,000
                                // saved and formats at 1,000,000, 2,800,000 and 5,000,000, the
                                // distances are 2,000,000, 200,000 and 2,000,000, so index 1 is
                                // chosen. Because bestDistance starts at 10,000,000, a format
                                // further away than that is never chosen.
                                if (Math.abs(f.bitrate - saveBitrate) < bestDistance) {
                                    Log.i(TAG, "Video: set bitrate: " + f.bitrate);
                                    bestDistance = Math.abs(f.bitrate - saveBitrate);
                                    builder.setRendererDisabled(rendererIndex, false);
                                    tracks[0] = iFormat;
                                    preferredIndex = iFormat;
                                    preferred = true;
                                }
                            }

                            if (preferred) {
                                int trackIndex = 1;
                                for (int iFormat = 0; iFormat < group.length; iFormat++) {
                                    if (preferredIndex != iFormat) {
                                        Format f = group.getFormat(iFormat);
                                        Log.i(TAG, "Video: add: " + f.bitrate + " index: " + trackIndex);
                                        tracks[trackIndex] = iFormat;
                                        trackIndex++;
                                    }
                                }
                                // The override lists every format of the group, so adaptive
                                // selection is not pinned to a single format.
                                DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(iGroup, tracks);
                                builder.setSelectionOverride(rendererIndex, trackGroups1, selectionOverride);

                                // The parameters are applied once per overridden group, inside the
                                // loop.
                                trackSelector.setParameters(builder);
                                Log.i(TAG, "video trackSelector.setParameters");
                            }
                        }
                    }
                    break;
                case C.TRACK_TYPE_AUDIO:
                    audioTrack(rendererIndex, trackGroups1);
                    break;
                case C.TRACK_TYPE_TEXT:
                    subtitleTrack(rendererIndex, trackGroups1);
                    break;
                default:
                    break;
            }
        }
        Log.i(TAG, "Track load");

        //убираем окно загрузки после загрузки
        new Handler().postDelayed(() -> {
            // The preview is hidden 300 ms after track handling has finished.
            action("hidePreview", 0L);
        }, 300);
    }


    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // When the blackout clip ends, its length is added to startPlayback and the clip is
        // replayed from 0: a 10000 ms clip moves startPlayback forward by 10000 ms on each loop.
        if (playbackState == Player.STATE_ENDED && BlackOut.getIsBlackOut()) {
            startPlayback += getCurrentPosition();
            player.seekTo(0);
        } else if (player.getPlayWhenReady())
            action("playState", PlayState.PLAYING.getText());
        else
            action("playState", PlayState.PAUSED.getText());
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // positionPlayback is copied only for the log line below.
        long pos = this.positionPlayback;
        error.printStackTrace();
        Log.i(TAG, "error playback live:" + Channel.bPlaybackLive + " positionPlayback:" + pos + " StartTime:" + startPlayback);
        // The user sees the error message whenever a context exists, even when reporting is
        // skipped below.
        if (getContext() != null) {
            String msg = getString(R.string.error_playback_video_stream);
            ag.a24h.api.Message message = new ag.a24h.api.Message(new ag.a24h.api.Message.Error(msg));
            GlobalVar.GlobalVars().error(message, 3L);
        }
        // Reporting happens once per channel in a row; a repeated error on the same channel skips
        // Metrics, Sentry and the lastError update.
        if (Channel.current != null && Channel.current.id != this.lastErrorChannel) {
            this.lastErrorChannel = Channel.current.id;
            try {
                String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
                String exception = error.getCause() == null ? error.getClass().getName() : error.getCause().getClass().getName();
                // Sends the cause's message and class name when a cause exists, else the
                // exception's own; a RuntimeException from this call is printed and reporting
                // continues.
                Metrics.playbackError(error.type, exception, Channel.Stream.StreamType.current().getId(), mStream.url, player.getCurrentPosition() / 1000, message, Channel.current.id, 0);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (!(error.getCause() instanceof com.google.android.exoplayer2.source.BehindLiveWindowException)) {
                SentryWrapper.addTag("exo_error_code", String.valueOf(error.type));
            }
            // The array order follows the ExoPlaybackException type constants 0 to 3, so
            // error.type picks its own name.
            SentryWrapper.addTag("code_name", new String[]{"TYPE_SOURCE", "TYPE_RENDERER", "TYPE_UNEXPECTED", "TYPE_REMOTE"}[error.type]);

            // Built from live or archive, the stream type key and the error type: a live error of
            // type 0 with key k gives "playback_error_live_k_ex_0".
            String event_key = "playback_error_" + (Channel.bPlaybackLive ? "live" : "arh") + "_" + Channel.Stream.StreamType.current().key + "_ex_" + error.type;

            // A key equal to the previous one is not sent to Metrics.event or captured again;
            // lastError is updated either way.
            if (!this.lastError.equals(event_key)) {

                Metrics.event(event_key, Channel.current.id);
                String channel = String.valueOf(Channel.current.id);
                SentryWrapper.addTag("channel", channel);
                if (mStream != null && mStream.url != null)
                    SentryWrapper.addTag("stream", mStream.url);

                SentryWrapper.addTag("playback_error_type", String.valueOf(error.type));
                if (Channel.current != null)
                    SentryWrapper.addTag("playback_channel_id", String.valueOf(Channel.current.id));
                String playback_type = Channel.bPlaybackLive ? "live" : "arh";
                SentryWrapper.addTag("playback_type", playback_type);

                //add tags to capture stream_domain:stream_port
                URL localUrl = null;
                try {
                    if (mStream != null) {
                        localUrl = new URL(mStream.url);
                        // For stream type 1 the tag is host:port, and URL.getPort gives -1 when
                        // the URL has no port. Other types use the first path segment when there
                        // is one.
                        if (Channel.Stream.StreamType.current().getId() == 1L) {
                            String stream_domain = localUrl.getHost() + ":" + localUrl.getPort();
                            SentryWrapper.addTag("stream_domain", stream_domain);
                        } else {
                            Uri streamUri = Uri.parse(mStream.url);
                            if (streamUri.getPathSegments().size() > 0) {
                                SentryWrapper.addTag("stream_domain", streamUri.getPathSegments().get(0));
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                SentryWrapper.recordBreadcrumb("event:" + event_key);
                // The breadcrumb is recorded before the capture so it belongs to this event.
                SentryWrapper.capture(error);
            }
            this.lastError = event_key;
        }

        final Handler mHideHandler = new Handler();
        // error() runs about 1010 ms after the failure: first the 1000 ms delay, then a further 10
        // ms post.
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "ERROR");
                new Handler().postDelayed(VideoEXO.this::error, 10);
                mHideHandler.removeCallbacks(this);
            }
        }, 1000);
    }
}
