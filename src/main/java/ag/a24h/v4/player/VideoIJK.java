/*
 * Plays channel streams in an IjkVideoView inside a fragment and reports player events to the host
 * through action(). play() picks the Android or IJK backend for each stream, sets render and
 * layout, and starts playback. A single-thread scheduler posts a message every 200 ms to
 * monitorHandler, whose updateTimer refreshes the playback-info overlay on the handler's thread.
 * When a stream is prepared, its track list is copied into PlaybackOptions. Errors show a toast
 * and call error() a second later, and completion during a blackout switches to the configured
 * mattress URL. The view is stopped and released in onPause and onStop, and the scheduler is shut
 * down in onDestroyView.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.PlayState;
import ag.a24h.system.MediaState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.TNSCounter;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.content.Intent;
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

import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.util.Util;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

/**
 * Receives the player's info and error callbacks itself; both are registered in initVideo, so they
 * are active only after onCreateView has run.
 */
public class VideoIJK extends VideoBase implements IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    private static final String TAG = VideoIJK.class.getSimpleName();
    /**
     * Created in onCreateView; most methods below dereference it without a null check, so they
     * must not run before the view exists.
     */
    private IjkVideoView mVideo;
    /**
     * Called from the prepared listener rather than registered directly, so the same callback can
     * also schedule hiding the preview.
     */
    private IMediaPlayer.OnPreparedListener tracksListener;
    private ScheduledExecutorService monitorExecutor;

    /**
     * A Handler made with the no-argument constructor binds to the looper of the thread that
     * creates the fragment, so ticks sent from the executor thread run updateTimer on that thread,
     * where views may be touched.
     */
    private final Handler monitorHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                VideoIJK.this.updateTimer();
            }
    };
    /**
     * Last state reported by playState; it starts false, so the first observed start of playback
     * fires the playing events.
     */
    private boolean isPlaying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        mMainView = inflater.inflate(R.layout.fragment_video_ijk, container, false);
        mVideo = mMainView.findViewById(R.id.Video);
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        DefaultTrackNameProvider trackFormat = new DefaultTrackNameProvider(getResources());
        // Rebuilds the PlaybackOptions lists each time a stream is prepared. z counts every track
        // of any type, so the stored index is the track's position in the full getTrackInfo array,
        // the same indexing initAudio passes to selectTrack. The first argument is a 1-based
        // number within its own list, e.g. [video, audio en, audio ru] gives audio entries (1, en,
        // 1) and (2, ru, 2).
        tracksListener = player -> {
            ITrackInfo[] tracks= player.getTrackInfo();

            PlaybackOptions.clear();
            String lang;
            int z=0;
            for (ITrackInfo t: tracks) {
                Log.i(TAG, "track: "+ t.getLanguage() +  " type: "+t.getTrackType()+ " tt:"+t.getInfoInline());
                if( t.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) {
                    // Locale.forLanguageTag exists only from API 21; older devices build the
                    // Locale from the raw code, and getDisplayName renders it in the device's
                    // default locale.
                    if( Util.SDK_INT >= 21) {
                          lang = Locale.forLanguageTag(t.getLanguage()).getDisplayName();
                    } else {
                         lang = new Locale(t.getLanguage()).getDisplayName();
                    }
                    PlaybackOptions.getAudioTracks().add(new Track(PlaybackOptions.getAudioTracks().size()+1, lang, z, t.getTrackType(), 0, t.getLanguage(), 1, null));
                }
                // Entries of track type 4 go to the subtitle list and pass 3 as the seventh
                // constructor argument, where audio entries pass 1.
                if( t.getTrackType() == 4 ) {
                    if( Util.SDK_INT >= 21) {
                        lang = Locale.forLanguageTag(t.getLanguage()).getDisplayName();
                    } else {
                        lang = new Locale(t.getLanguage()).getDisplayName();
                    }
                    PlaybackOptions.getSubtitleTracks().add(new Track(PlaybackOptions.getSubtitleTracks().size()+1, lang, z, t.getTrackType(), 0, t.getLanguage(), 3, null));
                }
                z++;
            }
        };
        initVideo();
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Stops the 200 ms poll; clearing the handler afterwards drops any ticks already queued,
        // so updateTimer does not run against a destroyed view.
        if (monitorExecutor != null) monitorExecutor.shutdownNow();
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is released whenever the fragment leaves the foreground; playback does not
        // resume here, so a new play() call is needed to start again.
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // An error with what equal to 1 is logged and swallowed with no toast or retry; any other
        // code shows a toast and calls error() one second later. Both branches return true,
        // telling the view that the error was handled.
        Log.i( TAG, "onError:"+ getString(R.string.error_playback_video) );

        if( what == 1 ) {
            return true;
        }

        if( getContext() != null ) {
            Toasty.error(getContext(), getString(R.string.error_playback_video) , 0, true).show();
        }

        // Bound to the calling thread's looper, so error() runs on that thread 1000 ms after the
        // toast is shown.
        final Handler mHideHandler = new Handler();

        mHideHandler.postDelayed(new Runnable() {
         @Override
          public void run() {
              error();
              mHideHandler.removeCallbacks( this );
          }
        }, 1000);

        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.i(TAG, "what:" + what+" extra:"+extra);
        // Buffering start reports BUFFERING and consumes the event. Buffering end and code 10002
        // both send pbLoading 0, the opposite of the 1 that play() sends when loading begins, but
        // only buffering end returns true; 10002 and every other code return false.
        switch(what){
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START: //开始缓冲...
                action("playState", PlayState.BUFFERING.getText());
                return true;
            case 10002:
                action("pbLoading", 0 );
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("pbLoading", 0 );
                return true;
            default: break;
        }
        return false;
    }

    /**
     * Called only from onCreateView, after tracksListener has been assigned, because the prepared
     * callback dereferences it.
     */
    private void initVideo() {
        // NoSuchMethodError is caught so that a player library without setOnInfoListener still
        // lets the rest of the setup run.
        try {
            mVideo.setOnInfoListener(this);
        } catch (java.lang.NoSuchMethodError e) {
            e.printStackTrace();
        }

        // One worker with a fixed delay: each tick is scheduled 200 ms after the previous send
        // returns, starting at once, so updateTimer runs about five times a second.
        monitorExecutor = Executors.newScheduledThreadPool(1);
        monitorExecutor.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage())
                        , 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener( ( v ) -> {
            Log.i(TAG, "ClickVideo");
            action("ClickVideo", -1);
        } );

        mVideo.setOnErrorListener( this );
        mVideo.setOnFocusChangeListener( (v, hasFocus) -> {
            if( hasFocus )
            action("FocusVideo", -1);
        });

        // Track lists are published first, then the preview is hidden 300 ms later.
        mVideo.setOnPreparedListener( (mp) -> {
            Log.i(TAG, "setOnPreparedListener");
            tracksListener.onPrepared(mp);
            BlackOut.getIsBlackOut();
            new Handler().postDelayed(() -> action("hidePreview", 0), 300);
        });

        // End of stream starts the blackout only while BlackOut reports one; otherwise completion
        // does nothing here. The 10 ms post runs startBlackOut after this callback has returned.
        mVideo.setOnCompletionListener( (mp) -> {
            if (BlackOut.getIsBlackOut()) {
                Log.i(TAG, "setOnCompletionListener startBlackOut: " + getCurrentPosition());
                Log.i(TAG, "setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(startPlayback));
                new Handler().postDelayed(this::startBlackOut, 10);
            }
        });


    }

    @Override
    public void playState(){
        if( isPlaying == mVideo.isPlaying() ) return;

        if( mVideo.isPlaying() ) {
            action("pbLoading", 0 );
            action("playState", PlayState.PLAYING.getText());
            initAudio();
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = mVideo.isPlaying();
    }

    /**
     * Render 3 is chosen only when /sys/class/video/screen_mode exists and player_type is true;
     * every other combination uses render 1. The negated preference selects the backend, so
     * player_type true means the IJK player is used.
     */
    private void initPlayerIJK(){
        boolean playerSmpleIJK = GlobalVar.GlobalVars().getPrefBoolean("player_type");
        if( new File("/sys/class/video/screen_mode").exists() ) {
            if (playerSmpleIJK) {
                mVideo.setRender(3);
            }else{
                mVideo.setRender(1);
            }
        } else {
            mVideo.setRender(1);
        }
        mVideo.setAndroidPlayer(!playerSmpleIJK);
    }

    /**
     * Walks all tracks with z0 as the absolute index. A later audio track whose language equals
     * play_audio_lang replaces the fallback, and if several match, the last one wins. Example:
     * [video, audio en, audio ru] with preference ru gives i=1, then i=2. selectTrack runs only
     * when the result differs from the current selection. Exceptions, such as a track with a null
     * language, are logged and ignored.
     */
    private void initAudio() {
        try {
            ITrackInfo[]  tracks = mVideo.getTrackInfo();
            String option = GlobalVar.GlobalVars().getPrefStr("play_audio_lang", "--");
            int z0=-1;
            // first audio track is used unless one matches the preferred language
            int i=-1;
            for ( ITrackInfo t: tracks) {
                z0++;
                if( ITrackInfo.MEDIA_TRACK_TYPE_AUDIO == t.getTrackType() ) {
                    if( i == -1 ) i = z0;
                    Log.i(TAG, "Track:" + t.getLanguage() + " info "+t.getInfoInline() + "selectTrack:"+mVideo.getSelectedTrack(  ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) +
                            " option:"+option +" z:" +z0 +" playBack:"+mVideo.getSelectedTrack(  ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) );
                    if( t.getLanguage().equals(option) ) {
                        Log.i(TAG, "Select Track:" + t.getLanguage() + " info "+t.getInfoInline() + "selectTrack:"+mVideo.getSelectedTrack(  ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) +
                                " option:"+option +" z:" +z0 +" playBack:"+mVideo.getSelectedTrack(  ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) );
                        i = z0;
                    }
                }
            }

            if( i != -1 && i != mVideo.getSelectedTrack(  ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ) ) {
                mVideo.selectTrack(i);
            }
        } catch (Exception e) {
            Log.e(TAG, "error:"+e.getMessage());
        }
    }

    /**
     * Render is set before the channel check, so it applies even without a channel; layout changes
     * need mChannel because format 3 reads its ar field. A stored format of 0 is treated as 3 and
     * written back through DisplayFormat.
     */
    private void playerProperty(){
        int display_format = GlobalVar.GlobalVars().getPrefInt("display_format");

        boolean playerSmpleIJK = GlobalVar.GlobalVars().getPrefBoolean("player_type");
        if( new File("/sys/class/video/screen_mode").exists() ) {
            if (playerSmpleIJK) {
                mVideo.setRender(3);
            }else{
                mVideo.setRender(1);
            }
        } else {
            mVideo.setRender(1);
        }


        if( mChannel == null ) return;
        RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

        // All four parent-alignment rules are cleared first, so a previous stretch does not carry
        // over; only format 3 adds them back.
        frameLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frameLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        frameLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        frameLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if( display_format == 0 ) {
            display_format = 3;
            DisplayFormat.setDisplayFormat( display_format );
        }

        // Format 1 sets aspect "0" with no margins, and format 4 sets aspect "4" with side margins
        // of scaleVal(160). Format 3 fills the parent only when the channel ratio is missing or
        // equals 4:3, and format 2 sets aspect "1". Formats 2 and 3 keep whatever margins the
        // params already had.
        switch( display_format ) {
            case 1: {
                mVideo.setAspectRatio("0");
                frameLayoutParams.setMargins(0, 0, 0, 0);
            } break;
            case 4:{
                mVideo.setAspectRatio("4");
                frameLayoutParams.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
            }break;
            case 3: {
                if(  mChannel.ar == null || mChannel.ar.equals("4:3") ) {
                    frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    frameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                mVideo.setAspectRatio("3");
            } break;
            case 2: {
                mVideo.setAspectRatio("1");
                mVideo.setAspectRatio("1");
            } break;
        default:
            break;
        }

        // Reassigning the params is what makes the view apply the changed rules and margins.
        mVideo.setLayoutParams(frameLayoutParams);

    }

    @Override
    protected long getCurrentPosition() {
        return mVideo == null ? 0 : mVideo.getCurrentPosition();
    }

    @Override
    protected void restart( boolean complete ) {
        if( GlobalVar.GlobalVars().videoMode() == VideoMods.HLS ) {
            if (Math.abs(startPlayback - System.currentTimeMillis()) < 30 * 1000) {
                positionPlayback = System.currentTimeMillis() - 30 * 1000;
            }
        }
        Log.i(TAG, "restart:"+(mChannel==null) );
        if( mChannel == null ) return;

        Log.i(TAG, "startPlayback:"+positionPlayback );

        mChannel.fixStartPlay();
        mChannel.playBack(Channel.bPlaybackLive ? 0: positionPlayback/1000 , Channel.bPlaybackGuideLive, true, complete, null );
    }

    @Override
    protected void startBlackOut(){
        super.startBlackOut();
        try {
            if (mVideo.isPlaying()) {
                mVideo.stopPlayback();
            }
            mVideo.setAndroidPlayer(true);
            Log.i(TAG, "startBlackOut: "+ Configuration.getCatchupBlackoutMattressUrl());
            Uri mURI = Uri.parse(Configuration.getCatchupBlackoutMattressUrl());
            mVideo.setVideoURI( mURI );
        } catch ( UnsatisfiedLinkError | IllegalStateException e ){
            e.printStackTrace();
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), ((dialog, which) -> {
                    action("showSettings", 0);
                }));
            }
            return;
        }
        mVideo.start();
    }

    @Override
    public void play(final Channel.Stream stream, long startPlayback, Channel channel){
        super.play(stream, startPlayback, channel );
        GlobalVar.GlobalVars().hideError( 3L );

        // Track lists are emptied before the new stream, so the previous channel's tracks are not
        // offered until the prepared callback refills them.
        PlaybackOptions.clear();

        if( startPlayback != 0  ) {
            action("progress", startPlayback * 1000 );
        } else {
            action("progress", System.currentTimeMillis() );
        }
        action("pbLoading", 1); //начать показывать спинер

        nPatchTime = 0;

        mStream = stream;
        mChannel = channel;

        Uri mURI = Uri.parse(stream.url);
        action("loadTime", System.currentTimeMillis());
        // Any running stream is stopped before the URI is replaced.
        if( mVideo.isPlaying() ) { mVideo.stopPlayback(); }

        Receive.start();
        try {
          Log.i(TAG, "play:"+mURI);
          boolean android = false;
          // The Android backend with render 1 is forced when the stream type id is 1 or the URL
          // contains ".m3u8".
          if ( Channel.Stream.streamType().getId() == 1L) {
                android = true;
          } else if (stream.url.contains(".m3u8")) {
                android = true;
          }
          Log.i(TAG, "play: android:"+android);
          if( android ) {
              // Стрим распецаётся через Android SDK
              mVideo.setAndroidPlayer(true);
              mVideo.setRender(1);
          } else {
              // Стрим распецаётся через IJKPlayer 
              mVideo.setAndroidPlayer( !GlobalVar.GlobalVars().getPrefBoolean("player_type") );
              Receive.start();

              if (!GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                  mVideo.setAndroidPlayer(true);
                  mVideo.setRender(1);
                  Log.i(TAG, "IJK position: set");
              }
              playerProperty();
              initPlayerIJK();
          }
            Log.i(TAG, "setVideoURI:"+mURI);
            mVideo.setVideoURI(mURI);
        } catch ( UnsatisfiedLinkError e ){
            if( GlobalVar.GlobalVars().getPrefBoolean("player_type") ) {
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), ((dialog, which) -> {
                    action("showSettings", 0);
                }));
            }
            return;
        }
        mVideo.start();
        Log.i(TAG, "setVideoURI:"+mURI+" mVideo.start");

        // The channel id is stored only after start(), so a failed initialisation does not change
        // the remembered channel.
        GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id );
        action("channel", mChannel.id );

            // A live start (0) anchors startPlayback to the current clock, while an archive start
            // converts the given seconds to milliseconds. positionPlayback starts equal to it, and
            // the TNS counter receives seconds in live mode and 0 otherwise.
            if (startPlayback == 0)
            {
            int diff = GlobalVar.GlobalVars().getPrefInt("timeError");
            this.startPlayback = System.currentTimeMillis();
            Log.i(TAG , "!FixTime: server:"+ TimeFunc.dateFormat().format( this.startPlayback )+" second:"+this.startPlayback +" || device: "+ TimeFunc.timeShort().format( (this.startPlayback+diff) * 1000 ));
            action("search_guide", System.currentTimeMillis());
        } else {
            this.startPlayback = startPlayback * 1000/* milliseconds */;
            action("search_guide", this.startPlayback);
        }
        positionPlayback = this.startPlayback;
        Channel.startingPlayback = false;
        TNSCounter.call( (Channel.bPlaybackLive) ? (this.startPlayback/1000): 0L, false);
    }

    @Override
    protected void updateTimer(){
            super.updateTimer();

              try {
                  if( GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") ) {
                      String text = getVideoString()+ "\n"+ getAudioString();
                      ((TextView)mMainView.findViewById(R.id.videoInfo)).setText(text);
                      if( mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE ) mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                  } else {
                      if( mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE ) mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
                  }
              } catch ( RuntimeException e ){
                  e.printStackTrace();
              }
    }

    /**
     * When not playing, only the prefix, a space and the MediaState property are returned.
     * Otherwise the info of the track of type 1 at the selected index is added, matched by
     * absolute position as in initAudio.
     */
    protected String getVideoString(){
        StringBuilder builder = new StringBuilder("IJKPlayer.");
        if ( isPlaying() ) {
            builder.append(getPlayHost());

            builder.append(" ");
            builder.append(" type: ");
            builder.append(Channel.Stream.StreamType.current().humanName);



            builder.append(" ");
            if( mVideo != null ) {
                    if(mVideo.getTrackInfo() != null){
                        int selectTrack = mVideo.getSelectedTrack(1);
                        ITrackInfo[] tracks = mVideo.getTrackInfo();
                        int z = 0;
                        for( ITrackInfo t: tracks) {
                            if( 1 == t.getTrackType() && z == selectTrack ) {
                                builder.append(" info: ");
                                builder.append(t.getInfoInline());
                            }
                            z++;
                        }
                    }
            }
        }
        builder.append(" ");
        builder.append( MediaState.getProperty() );
        return builder.toString();
    }

    /**
     * If nothing is playing or no track matches the selected index, only "audio:" is returned.
     */
    protected String getAudioString(){
        StringBuilder builder = new StringBuilder("audio:");
        if ( isPlaying() ) {
            if( mVideo != null ) {
                    if(mVideo.getTrackInfo() != null){
                        int selectTrack = mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                        ITrackInfo[] tracks = mVideo.getTrackInfo();
                        int z = 0;
                        for( ITrackInfo t: tracks) {
                            if( ITrackInfo.MEDIA_TRACK_TYPE_AUDIO == t.getTrackType() && z == selectTrack ) {
                                builder.append("Language:");
                                builder.append(t.getLanguage());
                                builder.append(" info: ");
                                builder.append(t.getInfoInline());
                            }
                            z++;
                        }
                    }
            }
        }
        return builder.toString();
    }

    @Override
    protected boolean isPlaying(){
        return mVideo.isPlaying();
    }

    @Override
    protected void pauseVideo(){
        super.pauseVideo();
        mVideo.pause();
    }

    @Override
    protected void play(){
        restartWithReload();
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
    protected void onEvent(String action, long index, Intent intent){
        if (mVideo != null) super.onEvent(action, index,  intent);
        switch (action){
            case "update_display_scale": playerProperty(); break;
            case "play_language": {
                Track track = (Track) intent.getSerializableExtra("obj");
                if(track != null) play_language( track );
            } break;
        }
    }

    /**
     * Track kind 1 saves the audio language and kind 3 saves the subtitle language; initAudio runs
     * in both cases, but only the audio preference affects what it selects.
     */
    private void play_language(Track track){
        if( track.track_type == 1) {
            GlobalVar.GlobalVars().setPrefStr("play_audio_lang",  track.lang );
        }

        if( track.track_type == 3) {
            GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang",  track.lang );
        }

        initAudio();
    }
}
