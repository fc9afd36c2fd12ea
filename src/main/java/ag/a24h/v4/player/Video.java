/*
 * Plays channel streams in an Android VideoView and reports playback events to the rest of the app
 * through action(). play() clears the last error, lays out the view for the display format, sets
 * the stream URI, starts it and records the start time that the retry and restart paths later
 * reuse. MediaPlayer callbacks feed back buffering, first-frame, prepared and error events.
 * onError retries at most once per 5 s, and blackout mode swaps in a configured stream. initVideo
 * starts a 200 ms monitor that onDestroyView shuts down, and updateTimer shows track details while
 * the preference is on.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.receive.Receive;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves as the info, error and prepared listener on the VideoView, and as the size
 * listener on the MediaPlayer it receives in onInfo.
 */
@SuppressWarnings("deprecation")
public class Video extends VideoBase implements MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {
    private final static String TAG = "Video";
    /**
     * Millis of the last handled error. At 0 the first error always passes the 5 s throttle in
     * onError.
     */
    private long tmLastError = 0;
    private VideoView mVideo;
    /**
     * Assigned only in onInfo, so it is null until the first info callback. The two track-string
     * builders check for null; getInfoInline does not.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Last state reported by playState, kept so that events fire only on transitions.
     */
    private boolean isPlaying = false;
    private ScheduledExecutorService monitorExecutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        mMainView = inflater.inflate(R.layout.fragment_video, container, false);
        mVideo = mMainView.findViewById(R.id.Video);

        if (mVideo != null) {
            // initVideo installs a focus listener, and the one set below replaces it, since a View
            // holds a single focus listener.
            initVideo();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            mVideo.setOnPreparedListener(this);
            mVideo.setOnFocusChangeListener(( view, b ) -> {
                if( b ) {
                    // A new Handler binds to the current (UI) looper; the 10 ms delay runs
                    // hideControls after the focus change completes.
                    new Handler().postDelayed(() -> {
                        action("hideControls", 0L);
                    }, 10);
                }
            });
        }
        self = this;
        return mMainView;
    }

    @Override
    protected void updateTimer() {
        super.updateTimer();

        // RuntimeException is caught so a track query or view lookup failure cannot break the
        // timer tick.
        try{
        if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {

            String videoString = getVideoString();
            String audioString = getAudioString();

            String info = videoString + "\n" + audioString;
        ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(info);

        // Visibility is written only when it differs, so an unchanged tick triggers no layout
        // change.
        if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
            mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
        } else if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE) {
            mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
        }
        }catch (RuntimeException e){e.printStackTrace();}
    }

    // Inline string information of a track: size and format for video, format for audio, type name otherwise
    public String getInfoInline(MediaPlayer.TrackInfo info) {

        StringBuilder s = new StringBuilder(128);

        // Video yields e.g. "1920x1080, " plus the format, with the size taken from the player
        // rather than the track. Audio yields ", " plus the format, and the other types yield a
        // fixed label.
        switch( info.getTrackType() ) {
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                // Throws NullPointerException if onInfo has not yet set mediaPlayer.
                s.append(this.mediaPlayer.getVideoWidth())
                        .append("x")
                        .append(this.mediaPlayer.getVideoHeight())
                        .append(", ");
                if( info.getFormat() != null ) {
                    s.append(info.getFormat().toString());
                }
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                s.append(", ");
                if (info.getFormat() != null) {
                    s.append(info.getFormat().toString());
                }
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                s.append("TIMEDTEXT");
                break;
            case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                s.append("SUBTITLE");
                break;
            default:
                s.append("UNKNOWN");
                break;
        }

        return s.toString();
    }

    protected String getVideoString() {
        StringBuilder sb = new StringBuilder();

        // Header line, e.g. "Video.<host> type: <stream type name>".
        sb.append("Video.")
            .append(getPlayHost()).append(" ")
            .append("type: " + Channel.Stream.StreamType.current().humanName);


        // getSelectedTrack only exists from API 21, hence the version gate.
        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (mediaPlayer != null && mediaPlayer.getTrackInfo() != null) {
                    // getSelectedTrack returns an index into the full getTrackInfo array. With
                    // tracks [video, audio, audio] and the second audio selected it returns 2, so
                    // the counter runs over every track, not just video ones.
                    int index = 0;
                    int selectedTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
                    for (MediaPlayer.TrackInfo info : mediaPlayer.getTrackInfo()) {
                        if (MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO == info.getTrackType() && index == selectedTrack) {
                            sb.append(" info: ").append(getInfoInline(info));
                        }
                        index++;
                    }
                }
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
        sb.append("\n").append(MediaState.getProperty());

        return sb.toString();
    }

    protected String getAudioString() {
        StringBuilder sb = new StringBuilder();

        sb.append("audio:");

        // There is no try here, so an IllegalStateException reaches the catch in updateTimer.
        if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                mediaPlayer != null &&
                mediaPlayer.getTrackInfo() != null ) {
            int index = 0;
            int selectedTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            for( MediaPlayer.TrackInfo info : mediaPlayer.getTrackInfo() ) {
                if( MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO == info.getTrackType() && index == selectedTrack ) {
                    // Prints the track's language followed by the full TrackInfo text.
                    sb.append("Language:").append(info.getLanguage())
                            .append(" info: ").append(info.toString());
                }
                index++;
            }
        }

        return sb.toString();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideo != null) {
            mVideo.stopPlayback();
        }
    }

    @Override
    public void onDestroyView() {
        if (monitorExecutor != null) {
            monitorExecutor.shutdownNow();
            monitorExecutor = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment fully stops the stream, so playback must be started again with
        // play() afterwards.
        try {
            if (mVideo != null) {
                mVideo.stopPlayback();
            }
        }catch (IllegalArgumentException e){e.printStackTrace();}
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra){
        // During a blackout an error switches to the blackout stream instead of retrying the
        // channel.
        Log.i(TAG, "IsBlackOut: " + BlackOut.getIsBlackOut() );
        if( BlackOut.getIsBlackOut() ) {
            startBlackOut();
            return true;
        }
        // Errors within 5000 ms of the last handled one are swallowed. With tmLastError at 10 000
        // and now 13 000, the difference is 3000, so the error is ignored.
        if (System.currentTimeMillis() - tmLastError < 5000)
            return true;

        tmLastError = System.currentTimeMillis();
        // The error is shown under id 3, which play() hides again via hideError(3L).
        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))),
                3L);

        // The retry runs 5 s later on the UI looper.
        final Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Live restarts at 0. Archive jumps 10 minutes past positionPlayback, and
                // tm/10000*10 turns ms into seconds rounded down to a multiple of 10. For example,
                // 1 700 000 005 000 ms gives 1 700 000 000 s, while progress receives the raw ms.
                if (Channel.bPlaybackLive)
                    mChannel.playBack( 0, false, true, false, null);
                else {
                    long tm = positionPlayback + 10*60*1000;
                    mChannel.playBack( tm/10000*10, Channel.bPlaybackGuideLive, true, false, null);
                    action("progress", tm);
                }


                mHideHandler.removeCallbacks(this);
            }
        }, 5000);
        // Returning true marks the error handled, so VideoView shows no dialog of its own and does
        // not call the completion listener.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.i(TAG, "what:"+what+" extra:"+extra);
        // VideoView does not expose its MediaPlayer, so it is captured here, and the size listener
        // is re-registered on every info event.
        this.mediaPlayer = mediaPlayer;
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d",  mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
        mediaPlayer.setOnVideoSizeChangedListener(this);

        switch (what) {

            // Both the end of buffering and the first rendered frame hide the loading indicator.
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("pbLoading", 0L);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());
                break;

        }
        // Returning false leaves the info unconsumed.
        return false;
    }

    //~ Private ***********************************************************/
    private void initVideo() {
        if (mVideo == null)
            return;

        // setOnInfoListener on VideoView needs API 17. The catch lets older platforms run without
        // info events.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        // Periodically triggers the playback monitor handler
        monitorExecutor = Executors.newScheduledThreadPool(1);
        // Starts immediately and then runs every 200 ms after the previous run finishes. Each run
        // only posts a message, so the handler does the work on its own looper.
        monitorExecutor.scheduleWithFixedDelay(() ->
                        monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 200, TimeUnit.MILLISECONDS);

        // Registering a click listener makes the view clickable, and setClickable(false) below
        // turns that back off.
        mVideo.setOnClickListener( (View view) ->  { Log.i(TAG, "ClickVideo"); action("ClickVideo", -1L); });

        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener(( view, b ) -> {
            if( b ) {
                action("FocusVideo", -1L);
            }
        });
        mVideo.setClickable(false);
        mVideo.setFocusable(false);

        // When a blackout stream ends, startBlackOut runs again 10 ms later, so the blackout
        // stream loops.
        mVideo.setOnCompletionListener((MediaPlayer mp) -> {
                if( BlackOut.getIsBlackOut() ) {
                    Log.i(TAG, "setOnCompletionListener startBlackOut: "+ getCurrentPosition() );
                    Log.i(TAG, "setOnCompletionListener startBlackOut: "+ TimeFunc.fullDate().format(startPlayback));
                    new Handler().postDelayed(() -> {
                        startBlackOut();
                    }, 10);

                }

            }
        );
    }

    @Override
    public void playState() {
        try {
            // An unchanged state returns early. Going from paused to playing emits pbLoading 0 and
            // PLAYING, while the reverse emits only PAUSED.
            if (isPlaying == mVideo.isPlaying())
                return;

            if (mVideo.isPlaying()) {
                action("pbLoading", 0L);
                action("playState", PlayState.PLAYING.getText());
            } else
                action("playState", PlayState.PAUSED.getText());
            isPlaying = mVideo.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void playerProperty() {
        // The display type id picks layout mode 1–4; any other value leaves the view with its
        // alignment rules removed.
        int player_type = (int) DisplayFormat.displayType().id;
        VideoView video = mVideo;

        // The cast requires the VideoView's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp_video = (RelativeLayout.LayoutParams) video.getLayoutParams();
        // All parent alignments are cleared first, so only mode 3 ends up stretched to the edges.
        lp_video.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_video.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_video.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp_video.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        Log.i(TAG, "Aspect ration:" + mChannel.ar);
        Log.i(TAG, "player_type :" + player_type);

        switch (player_type) {
            case 1: {
                // A 4:3 or unknown ratio is pillarboxed: 160 + 960 + 160 = 1280 scaled units.
                if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    lp_video.width = GlobalVar.scaleVal(960);
                    lp_video.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                } else {
                    lp_video.width = GlobalVar.scaleVal(1280);
                    lp_video.setMargins(0, 0, 0, 0);
                }
                break;
            } case 2: {
                // 4:3 is zoomed to 1440x1080 with negative margins: 1440 − 80 − 80 = 1280 wide and
                // 1080 − 180 − 180 = 720 high, so the edges are cropped.
                if (mChannel.ar == null || !mChannel.ar.equals("4:3")) {
                    lp_video.width   = GlobalVar.scaleVal(1280);
                    lp_video.setMargins(0,0,0,0);

                } else {
                    lp_video.width = GlobalVar.scaleVal(1440);
                    lp_video.height = GlobalVar.scaleVal(1080);

                    lp_video.setMargins(
                            -GlobalVar.scaleVal(80),
                            -GlobalVar.scaleVal(180),
                            -GlobalVar.scaleVal(80),
                            -GlobalVar.scaleVal(180)
                    );
                }

                video.setLayoutParams(lp_video);
                break;
            } case 3: {
                // Mode 3 binds the view to all four parent edges and widens it with negative
                // horizontal padding of 160.
                lp_video.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp_video.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp_video.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp_video.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                video.setPadding(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);
                break;
            } case 4: {
                // Mode 4 only adds the 160 side margins and keeps the current width.
                lp_video.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
            } default: {
            }
        }
        video.setLayoutParams(lp_video);
    }


    @Override
    protected void startBlackOut(){
        super.startBlackOut();
            try {
                // Stops the current stream before switching to the blackout URI.
                mVideo.stopPlayback();

                Log.i(TAG, "startBlackOut: " + Configuration.getCatchupBlackoutMattressUrl() );
                mVideo.setVideoURI(Uri.parse( Configuration.getCatchupBlackoutMattressUrl() ));
            }catch (UnsatisfiedLinkError | IllegalStateException e){
                e.printStackTrace();
                // The alert is shown only when the player_type preference is set; in either case
                // the method returns without starting playback.
                if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    WinTools.alert(getString(R.string.title_error),
                            getString(R.string.error_init_play), ( dialog, which ) ->
                                    action("showSettings", 0L) );
                }
                return;
            }

            mVideo.start();

    }

    @Override
    public void play(Channel.Stream mStream, long position, Channel mChannel) {
        super.play(mStream, position, mChannel);

        // Clears the error that an earlier onError showed under id 3.
        GlobalVar.GlobalVars().hideError(3L);
        action("StartTime", position);
        action("pbLoading", 1L);
        nPatchTime = 0;

        this.mStream = mStream;
        this.mChannel = mChannel;
        // playerProperty reads mChannel.ar, so mChannel must be assigned before this call.
        playerProperty();

        // Receive.start runs for every stream type except id 1.
        if (Channel.Stream.streamType().getId() != 1)
            Receive.start();

        Uri uri = Uri.parse(mStream.url);

        action("loadTime", System.currentTimeMillis());

        // The previous stream is stopped before the new URI is set.
        mVideo.stopPlayback();
        try {
            Log.i(TAG, "play:" + uri);

            mVideo.setVideoURI( uri );
        } catch (UnsatisfiedLinkError | IllegalStateException e) {
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(
                        getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (dialog, which) -> {
                            action("showSettings", 0L);
                        });
            }
            return;
        }
        mVideo.start();

        // The channel is persisted only after start succeeds; a failed setVideoURI returns before
        // this.
        GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id);
        action("channel", mChannel.id);
        // Position 0 means live, so the start time is the current time in ms. Otherwise position
        // is in seconds: 1 700 000 000 becomes 1 700 000 000 000 ms.
        if( position == 0 ){

            // The timeError preference feeds only the log line below.
            int add = GlobalVar.GlobalVars().getPrefInt( "timeError" );

            startPlayback = System.currentTimeMillis();
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format( startPlayback ) + " second:" + startPlayback +
                       " || device: " + TimeFunc.timeShort().format( (startPlayback+add)*1000 ) );
            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback = position * 1000;
            action("search_guide", startPlayback);
        }
        // onError's +10 min retry builds on this value.
        positionPlayback = startPlayback;

        Channel.startingPlayback = false;
    }

    @Override
    protected long getCurrentPosition() {
        // Returns 0 while there is no view.
        return null == mVideo ? 0 : mVideo.getCurrentPosition();
    }

    @Override
    protected boolean isPlaying() {
        try{
            // Returns false instead of throwing when the player is in an invalid state.
            return mVideo.isPlaying();
        }catch (IllegalStateException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void pauseVideo() {
        super.pauseVideo();
        mVideo.pause();
    }

    @Override
    protected void stopVideo() {
        mVideo.stopPlayback();
    }

    @Override
    protected void stopVideoPlayback() {
        mVideo.stopPlayback();
    }

    @Override
    protected void restart(boolean reload){
        // In HLS mode a restart within 30 s of the start moves positionPlayback 30 s back. For
        // example, a stream started 10 s ago gets now − 30 000.
        if( GlobalVar.GlobalVars().videoMode() == VideoMods.HLS && Math.abs(startPlayback - System.currentTimeMillis()) < 30000)
            positionPlayback = System.currentTimeMillis() - 30000;

        // Live replays from 0; otherwise playback resumes at startPlayback converted to seconds.
        if (mChannel != null)
            mChannel.playBack( Channel.bPlaybackLive ? 0 : startPlayback / 1000, Channel.bPlaybackGuideLive, true, reload, null);
    }

    @Override
    protected void play(){
        // Starts playback again through the inherited restartWithReload.
        restartWithReload();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final int width = mp.getVideoWidth();
        final int height = mp.getVideoHeight();
        Log.i(TAG, String.format("onPrepared w:%d h:%d ar:%s",width, height, mChannel.ar));
        // The preview is hidden 300 ms after the stream is prepared; the width and height are only
        // logged.
        new Handler().postDelayed(() -> {
            action("hidePreview", 0L );
        },300);

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size change is only logged; layout is driven by playerProperty.
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d", width, height));
    }
}
