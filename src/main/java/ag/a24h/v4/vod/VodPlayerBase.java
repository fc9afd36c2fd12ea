package ag.a24h.v4.vod;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

/**
 * VOD twin of v4.player.VideoBase: the player-independent part of the VOD player. It starts the
 * episode stream on "vodVideo", turns the control events into the abstract player calls, reports
 * the position as "vodProgress" and keeps the watch history.
 * Positions are absolute ms in the video: startPlayback (start of a partial stream) plus the
 * player position.
 */
public abstract class VodPlayerBase extends Base24hFragment {
    private static final String TAG = VodPlayerBase.class.getSimpleName();
    private static final long TICK = 500; // ms
    private static final long SAVE_INTERVAL = 30_000; // ms

    /**
     * The stream being played; the seek bar and preview read its images.
     */
    public static Video.Episode.Stream stream;

    protected long duration = 0;
    /**
     * Resume point (ms); positions before it are skipped until it is reached or the user seeks.
     */
    protected long autoStartPosition = 0;
    protected Video mVideoPlay;
    protected ProgressBar pbLoading;
    private long startPlayback = 0;
    private long lastSave = 0;
    private long currentEpisode = 0;
    private final Handler timer = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTimer(false);
            timer.postDelayed(this, TICK);
        }
    };

    abstract protected long getCurrentPosition();

    abstract protected long getDuration();

    abstract protected boolean isPlaying();

    abstract protected void VideoPause();

    abstract protected void VideoStart();

    abstract protected void VideoStop();

    abstract protected void forward();

    abstract protected void rewind();

    abstract protected void playUrl(String url);

    abstract protected void seekTo(long position);

    abstract public void play(String url);

    public long getStartPlayback() {
        return startPlayback;
    }

    public void setStartPlayback(int startPlayback) {
        this.startPlayback = startPlayback;
    }

    @Override
    public void onResume() {
        super.onResume();
        timer.removeCallbacks(tick);
        timer.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        timer.removeCallbacks(tick);
        saveTime(getStartPlayback() + getCurrentPosition());
    }

    /**
     * Loads the stream of the episode (or of the video itself when it has no episodes) and plays
     * it from the given second; restart starts over and clears the history.
     */
    protected void start(long episodeId, long seconds, boolean restart, int playback) {
        if (mVideoPlay == null) return;
        Video.Episode.Stream.LoaderOne loader = new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream item) {
                stream = item;
                duration = 0;
                lastSave = 0;
                play(item.hls);
                setStartPlayback(item.from * 1000);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "stream error:" + code);
                if (message != null) GlobalVar.GlobalVars().error(message, 4);
            }
        };
        Video.Episode episode = episodeId > 0 ? mVideoPlay.get(episodeId) : null;
        if (episode != null)
            episode.one(mVideoPlay, seconds, restart, playback, loader);
        else
            mVideoPlay.stream(seconds, playback, loader);
    }

    /**
     * Moves to an absolute position (ms). A partial stream is requested anew from that point.
     */
    protected void seek(long position, int playback) {
        autoStartPosition = 0;
        if (stream == null) return;
        if ("partial".equals(stream.type) && mVideoPlay != null)
            start(currentEpisode, position / 1000, false, playback);
        else
            seekTo(position - getStartPlayback());
        updateTimer(true);
    }

    /**
     * Saves the watch history and the viewing stat at the given absolute position (ms).
     */
    protected void saveTime(long position) {
        if (stream == null || position <= 0) return;
        lastSave = position;
        Video.Episode.Stream.LoaderOne log = new Video.Episode.Stream.LoaderOne() {
            @Override
            public void onLoad(Video.Episode.Stream item) {
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "vod history error:" + code);
            }
        };
        stream.patch(position / 1000, log);
        stream.patchStat(position / 1000, getStartPlayback() / 1000, log);
    }

    /**
     * Timer tick: reports the position while playing (or always with showImage, after a seek)
     * and saves the history every 30 s of playback.
     */
    protected void updateTimer(boolean showImage) {
        long position = getStartPlayback() + getCurrentPosition();
        if (autoStartPosition > 0 && position >= autoStartPosition) autoStartPosition = 0;
        if (!isPlaying() && !showImage) return;
        action("vodProgress", position);
        if (isPlaying() && Math.abs(position - lastSave) >= SAVE_INTERVAL)
            saveTime(position);
    }

    @Override
    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);
        switch (event) {
            case "vodVideoRestart":
            case "vodVideo": {
                Object obj = data == null ? null : data.getSerializableExtra("obj");
                if (obj instanceof Video) mVideoPlay = (Video) obj;
                if (mVideoPlay == null) break;
                boolean restart = "vodVideoRestart".equals(event);
                Video.Episode episode = param > 0 ? mVideoPlay.get(param) : null;
                long seconds = restart ? 0 : episode != null && episode.history != null ? episode.history.seconds
                        : mVideoPlay.history != null ? mVideoPlay.history.seconds : 0;
                if (stream != null) saveTime(getStartPlayback() + getCurrentPosition());
                currentEpisode = param;
                autoStartPosition = seconds * 1000;
                start(param, seconds, restart, 1);
                break;
            }
            case "seek":
                seek(param, 1);
                break;
            case "forward":
                forward();
                break;
            case "rewind":
                rewind();
                break;
            case "togglePlay":
                if (isPlaying()) {
                    VideoPause();
                    saveTime(getStartPlayback() + getCurrentPosition());
                } else
                    VideoStart();
                break;
            case "pause":
                VideoPause();
                saveTime(getStartPlayback() + getCurrentPosition());
                break;
            case "resume":
                VideoStart();
                break;
            case "stop":
            case "stopVideo":
                saveTime(getStartPlayback() + getCurrentPosition());
                VideoStop();
                break;
        }
    }
}
