// Stand-in for ijkplayer's IjkVideoView: a FrameLayout playing through an android.widget.VideoView (android.media.MediaPlayer) inside it.
package tv.danmaku.ijk.media.sample.widget.media;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkVideoView extends FrameLayout {
    private final VideoView video;
    private MediaPlayer player;
    private String aspectRatio = "0";
    private IMediaPlayer.OnPreparedListener onPrepared;
    private IMediaPlayer.OnCompletionListener onCompletion;
    private IMediaPlayer.OnErrorListener onError;
    private IMediaPlayer.OnInfoListener onInfo;

    public IjkVideoView(Context context) { this(context, null); }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int[] size = videoSize(widthSpec, heightSpec);
                if (size == null) super.onMeasure(widthSpec, heightSpec);
                else setMeasuredDimension(size[0], size[1]);
            }
        };
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        video.setOnPreparedListener(mp -> {
            player = mp;
            if (onPrepared != null) onPrepared.onPrepared(new Player(mp));
        });
        video.setOnCompletionListener(mp -> { if (onCompletion != null) onCompletion.onCompletion(new Player(mp)); });
        video.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(new Player(mp), what, extra));
        video.setOnInfoListener((mp, what, extra) -> onInfo != null && onInfo.onInfo(new Player(mp), what, extra));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) { onPrepared = l; }
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) { onCompletion = l; }
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) { onError = l; }
    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) { onInfo = l; }

    public void setVideoURI(Uri uri) { player = null; video.setVideoURI(uri); }
    public void start() { video.start(); }
    public void pause() { video.pause(); }
    public boolean isPlaying() { return video.isPlaying(); }
    public int getCurrentPosition() { return video.getCurrentPosition(); }
    public void stopPlayback() { player = null; video.stopPlayback(); }
    /** Releases the MediaPlayer; VideoView forgets its target state along with it. */
    public void release(boolean clearTargetState) { stopPlayback(); }
    /** No playback outlives this view here, so this only makes sure the player is gone. */
    public void stopBackgroundPlay() { stopPlayback(); }
    /** The inner VideoView always draws on its own SurfaceView, whichever render is asked for. */
    public void setRender(int render) { }
    /** Only the Android MediaPlayer exists here; the choice of player has no other effect. */
    public void setAndroidPlayer(boolean android) { }

    /** "0" fits the picture in the view keeping its ratio, "1" zooms it to fill the view (cropping), any other value stretches it to the view. */
    public void setAspectRatio(String ratio) {
        aspectRatio = ratio;
        video.requestLayout();
    }

    /** Null until a stream is prepared. */
    public ITrackInfo[] getTrackInfo() { return player == null ? null : new Player(player).getTrackInfo(); }

    /** Index into getTrackInfo() of the selected track of that type, -1 when none. */
    public int getSelectedTrack(int trackType) { return player == null ? -1 : player.getSelectedTrack(trackType); }

    public void selectTrack(int index) { if (player != null) player.selectTrack(index); }

    /** Size for zoom ("1") and stretch (others); null leaves "0" and unknown sizes to VideoView, which fits keeping the ratio. */
    private int[] videoSize(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
        if ("0".equals(aspectRatio) || player == null) return null;
        int vw = player.getVideoWidth(), vh = player.getVideoHeight();
        if (!"1".equals(aspectRatio) || vw <= 0 || vh <= 0) return new int[]{w, h};
        float scale = Math.max((float) w / vw, (float) h / vh);
        return new int[]{Math.round(vw * scale), Math.round(vh * scale)};
    }

    /** IMediaPlayer view of a MediaPlayer. */
    private static final class Player implements IMediaPlayer {
        private final MediaPlayer mp;

        Player(MediaPlayer mp) { this.mp = mp; }

        @Override public ITrackInfo[] getTrackInfo() {
            MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
            ITrackInfo[] result = new ITrackInfo[tracks.length];
            for (int i = 0; i < tracks.length; i++) result[i] = new Track(tracks[i]);
            return result;
        }
    }

    private static final class Track implements ITrackInfo {
        private final MediaPlayer.TrackInfo info;

        Track(MediaPlayer.TrackInfo info) { this.info = info; }

        @Override public String getLanguage() { return info.getLanguage(); }
        @Override public int getTrackType() { return info.getTrackType(); }

        /** e.g. "video/avc, 1920x1080" or "audio/mp4a-latm, 48000 Hz, 2 ch". */
        @Override public String getInfoInline() {
            MediaFormat f = info.getFormat();
            if (f == null) return "";
            StringBuilder s = new StringBuilder(String.valueOf(f.getString(MediaFormat.KEY_MIME)));
            if (f.containsKey(MediaFormat.KEY_WIDTH) && f.containsKey(MediaFormat.KEY_HEIGHT))
                s.append(", ").append(f.getInteger(MediaFormat.KEY_WIDTH)).append('x').append(f.getInteger(MediaFormat.KEY_HEIGHT));
            if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) s.append(", ").append(f.getInteger(MediaFormat.KEY_SAMPLE_RATE)).append(" Hz");
            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) s.append(", ").append(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).append(" ch");
            return s.toString();
        }
    }
}
