/*
 * Plays one ad media file in an ExoPlayer attached to a view with no controls, and turns the
 * player's state into named actions. onCreateView builds the player and calls play() when a media
 * file is already set. play() loads the URL and starts a 100 ms tick that polls updateTimer. The
 * tick, the listener callbacks and the adComplete flag share state, so the end is reported at most
 * once per play(). stop() and onDestroyView() cancel the tick, and onDestroyView() also releases
 * the player.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.ExoUtil;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Plays a video/mp4 creative with ExoPlayer, as AdPlayDialog does, and reports its duration,
 * progress, end and errors as ad_* events.
 */
public class AdVideoFragment extends AdPlayerFragment implements Player.Listener {
    private SimpleExoPlayer player;
    private StyledPlayerView mVideo;
    /**
     * Handler() binds to the looper of the thread that creates the fragment, and the tick runs on
     * that thread.
     */
    private final Handler timer = new Handler();
    /**
     * Last duration reported; it stays 0 until the player knows a positive duration.
     */
    private long duration = 0;
    /**
     * Starts at -1 so the first polled position differs from it and is reported, even when that
     * position is 0.
     */
    private long positionPlayback = -1;
    /**
     * Set once ad_complete has been sent, by either the tick or the ended state, so the event goes
     * out at most once per play().
     */
    private boolean adComplete = false;
    /**
     * Re-posts itself every 100 ms until stop() or onDestroyView() removes it; after the end it
     * keeps running, but updateTimer returns at once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTimer();
            timer.postDelayed(this, 100);
        }
    };

    /**
     * The arguments are stored in the fragment Bundle as serializable values, so they survive the
     * framework recreating the fragment.
     */
    public static AdVideoFragment newInstance(XMLVastModels.MediaFile url, Channel.QuickPackets[] packets, boolean allowDisable) {
        AdVideoFragment fragment = new AdVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_URL, url);
        args.putSerializable(ARG_PACKETS, packets);
        args.putBoolean(ARG_ALLOW_DISABLE, allowDisable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_video, container, false);
        init();
        mVideo = mMainView.findViewById(R.id.Video);
        // The video view never takes focus, which leaves D-pad focus to the other controls.
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // PREFER puts extension decoders ahead of the platform ones, unlike the ON mode in
        // ExoUtil.buildRenderersFactory.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                .setTrackSelector(new DefaultTrackSelector(getContext(), new AdaptiveTrackSelection.Factory()))
                .build();
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener(this);
        initControls();
        showQuickPackets();
        // Playback starts here only when a media file is already set.
        if (mediaFile != null) play();
        return mMainView;
    }

    @Override
    void play() {
        if (player == null || mediaFile == null) return;
        // Reset so that a replay reports its duration again, reports progress from the start and
        // can complete again.
        adComplete = false;
        duration = 0;
        positionPlayback = -1;
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(ExoUtil.getDataSourceFactory(getContext()))
                .createMediaSource(MediaItem.fromUri(Uri.parse(mediaFile.getValue())));
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
        // Removing the tick first keeps a single polling loop when play() is called again.
        timer.removeCallbacks(tick);
        timer.post(tick);
    }

    @Override
    void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    void resume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    @Override
    void stop() {
        timer.removeCallbacks(tick);
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
        }
    }

    /**
     * Same reporting as AdPlayDialog: the duration when it changes, the position while playing,
     * and the last second counts as the end.
     */
    private void updateTimer() {
        // Once playback has ended nothing more is reported, while the tick stays posted until
        // stop().
        if (player == null || player.getPlaybackState() == Player.STATE_ENDED) return;
        if (player.getDuration() > 0 && duration != player.getDuration()) {
            duration = player.getDuration();
            action("ad_duration", duration);
        }
        if (player.getPlayWhenReady()) {
            long position = player.getCurrentPosition();
            if (position != positionPlayback) {
                action("ad_progress", position);
                positionPlayback = position;
                // For example, with a duration of 30000 ms a position of 29000 or more sends
                // ad_complete. When STATE_ENDED follows, onPlaybackStateChanged then adds nothing.
                if (player.getDuration() > 0 && position >= player.getDuration() - 1000 && !adComplete) {
                    adComplete = true;
                    action("ad_complete", position);
                }
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Covers clips that end before a tick reaches the last second; the position is sent as 0
        // in that case.
        if (state == Player.STATE_ENDED && !adComplete) {
            adComplete = true;
            action("ad_complete", 0);
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        // Every player error is reported the same way, with 0 and no details from the exception.
        action("ad_error", 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.removeCallbacks(tick);
        if (player != null) {
            // The player is set to null after release, so play, pause, resume and stop do nothing
            // afterwards.
            player.release();
            player = null;
        }
    }
}
