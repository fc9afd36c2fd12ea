/*
 * Base for a video fragment that turns a player's own position into absolute time and routes named
 * player events to channel seeks and player commands. Subclasses supply the player: its position,
 * playing state, and stop, restart and play actions. The field startPlayback is added to the
 * player position to give wall-clock milliseconds, and seeks, progress and reports all work on
 * that sum. Each message to monitorHandler runs updateTimer on the instance held in self.
 * updateTimer reports progress, metrics every 5 s, the TNS counter every 30 s and a history patch
 * at a configured interval. play(stream, start, channel) zeroes the report timestamps so a new
 * stream reports at once.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.MetricsPlayback;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class VideoBase extends Base24hFragment {

    /**
     * Stream now playing. When it is null, metrics, history patches and host lookup are all
     * skipped.
     */
    protected Channel.Stream mStream;
    protected Channel mChannel;
    protected long startPlayback = 0;
    protected long startPause = 0;
    /**
     * positionPlayback is the last absolute position reported, in ms. TNSSaveTime and nMetricsTime
     * are the wall-clock ms of the last report. nPatchTime is the player position, in whole
     * seconds, at the last history patch.
     */
    protected long positionPlayback = 0, TNSSaveTime = 0, nMetricsTime = 0, nPatchTime;


    /**
     * Position inside the current stream in milliseconds, as the callers divide it by 1000 to get
     * seconds.
     */
    abstract protected long getCurrentPosition();

    abstract protected boolean isPlaying();

    abstract protected void playState();

    abstract protected void stopVideo();
    abstract protected void stopVideoPlayback();
    abstract protected void restart(boolean force);
    abstract protected void play();

    /**
     * Instance that the static handler drives. Every handled message calls updateTimer on it.
     */
    static VideoBase self;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer( );
        }
    };

    protected void updateTimer( ) {
        playState();
        Channel.Stream aStream;

        if( isPlaying()){
            // Absolute position: if startPlayback is S and the player is 90 000 ms in, lPosition
            // is S + 90 000.
            long lPosition = getCurrentPosition()+ startPlayback;
            BlackOut.checkBlackOut( lPosition );
            if( lPosition != positionPlayback ){
                // Clamped to now, so a progress event never points past the live edge.
                if( lPosition > System.currentTimeMillis() )
                    lPosition = System.currentTimeMillis();
                action( "progress", lPosition );
                positionPlayback = lPosition;
            }
            aStream = mStream;
            // Throttled to one metrics update per 5 s, and it sends the stream position rounded to
            // seconds.
            if( aStream != null && aStream.stat != null && System.currentTimeMillis() - nMetricsTime > 5000) { // 5 sec.
                nMetricsTime = System.currentTimeMillis();
                MetricsPlayback.update( mStream.stat.id, Math.round( getCurrentPosition()/1000f) );
            }
            if( System.currentTimeMillis() - TNSSaveTime > 30000) { // 30 sec.
                // Live playback sends absolute seconds. Otherwise lPosition - startPlayback is
                // just the player position, sent in seconds.
                TNSCounter.call( (Channel.bPlaybackLive?lPosition:(lPosition - startPlayback) ) /1000 );
                TNSSaveTime = System.currentTimeMillis();
            }
            // Example: with an interval of 60, nPatchTime 120 and a position of 180 001 ms, 180
            // 001 - 120 000 = 60 001 > 60 000, so history is saved.
            if(  getCurrentPosition() - nPatchTime*1000  >  Configuration.getPlaybackStatReportInterval() * 1000 ){
                Log.i(TAG, "/stat:"+Configuration.getPlaybackStatReportInterval());
                saveHistory();
            }
        }
    }
    private final static String TAG = "VideoBase";

    protected Schedule currentSchedule;


    /**
     * check is how far playback lags behind now. Live playback, or a lag under 40 s, restarts live
     * at 0. Otherwise playback restarts 10 s past the failed point, clamped to now.
     */
    void error() {
        long time = startPlayback+getCurrentPosition();
        long check = System.currentTimeMillis() - time;
        Log.i(TAG, "error playback live: check "+check);

        if( Channel.bPlaybackLive || (  check < 40 * 1000) ) {
            if (mChannel != null) {
                Log.i(TAG, "error playback live:live");
                mChannel.playBack(0, false, true, false, null);
            }
        } else {
            time += 10 * 1000;
            Log.i(TAG, "error playback live:" + time + " Start:" + (time - 10 * 1000) + " time:"+ TimeFunc.fullDate().format(time));
            if ( time > System.currentTimeMillis()){
                time = System.currentTimeMillis();
            }
            action("progress",  time );
            if (mChannel != null) {
                mChannel.playBack(
                        time / 1000, Channel.bPlaybackGuideLive, true, false, null);
            }
        }
    }

    void saveHistory() {
        if( mStream == null ) return;
        try {
            // Set before the request, so the next interval in updateTimer counts from here even if
            // the patch fails.
            nPatchTime = Math.round(getCurrentPosition() / 1000f);
            mStream.patch(0 + nPatchTime, new Channel.Stream.LoaderOne() {
                @Override
                public void onLoad(Channel.Stream aItem) {
                }
                @Override
                public void onError(int code, ag.a24h.api.Message message){
                    Log.i(TAG, "vod history error:" + code);
                }
            });
        }catch (OutOfMemoryError e ){
            e.printStackTrace();
        }
    }
    protected void pauseVideo(){
        startPause = System.currentTimeMillis();
    }

    /**
     * Stream type id 1 yields host:port from the URL; java.net.URL gives a port of -1 when none is
     * written. Other types yield the first path segment. The result is empty with no stream, no
     * segments or a malformed URL.
     */
    protected String getPlayHost(){
        String host = "";
        if (mStream != null ) {
            try {
                URL url = new URL( mStream.url);
                if (Channel.Stream.StreamType.current().getId() == 1) {
                    host = url.getHost() + ":" + url.getPort();
                } else {
                    Uri uri = Uri.parse(mStream.url);
                    if (uri.getPathSegments().size() > 0) {
                        host = uri.getPathSegments().get(0);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return host;
    }
    @Override
    protected void onEvent(String event, long intParam, Intent params) {
        super.onEvent(event, intParam, params);
        switch( event ){
            case "guideUpdate":
                currentSchedule = DataMain.instance().getGuide();
                updateTimer( );
                break;
            case "startBlackOut":
                startBlackOut();
                break;
            case "rewind":
                // Truncates to seconds and rounds down to a multiple of 10, then steps back 300 s.
                // For example, 1 000 057 000 ms becomes 1 000 050 s, then 999 750 s.
                long position2 = (this.positionPlayback/1000/10)*10;
                position2 = position2 - 5 * 60; // 5 min
                mChannel.playBack( position2, false, true, false, null);
                break;
            case "forward":
                long position1 = (this.positionPlayback/1000/10)*10;
                position1 = position1 + 5 * 60; // 5 min
                mChannel.playBack( position1, false, true, false, null);
                break;
            case "playUrl":
                Channel.Stream item = (Channel.Stream)params.getSerializableExtra( "obj" );
                if( item != null ) {
                    Log.i(TAG, "play_url: hls="+item.hls+" udp="+item.url);
                    // The channel comes from the saved last_channel preference (default 1), and
                    // intParam is passed as the start offset.
                    long ch_id = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                    play(item, intParam, DataMain.instance().get(ch_id) );
                }
                break;
            case "stopVideo":
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;
            case "stopVideoPlayback":
                Log.i(TAG, "stopVideo");
                stopVideoPlayback();
                break;
            case "stop":

                Log.i(TAG, "Stop");
                stopVideo();
                break;
            case "resume":
                action("pbLoading", 1);
                if (mChannel != null) {
                    long tm =  (this.positionPlayback/1000/10)*10;

                    // Resuming within 30 s of startPlayback, outside guide-live mode, goes back to
                    // live at 0 instead of seeking.
                    if( ! Channel.bPlaybackGuideLive
                            && (System.currentTimeMillis() - startPlayback ) / 1000 < 30){
                        mChannel.playBack(0, Channel.bPlaybackGuideLive, true, false, null);
                        break;
                    }
                    mChannel.playBack( tm, false, true, false, null);
                }
                break;
            case "restart":
                Log.i(TAG, "Restart!!!");
                restart( intParam == 1 );
                break;
            case "pause":
                saveHistory();
                Log.i(TAG, "Pause");
                pauseVideo();
                break;
            case "togglePlay":
                if(mChannel == null ) break;
                Log.i(TAG, "togglePlay:"+isPlaying()) ;
                if (isPlaying() ) {
                    pauseVideo();
                } else {
                    // не на всех нужно перегружать а сразу начинать
                    if (getResources().getBoolean( R.bool.use_pause )) {
                        play();
                    } else {
                        restartWithReload();
                    }
                }
                break;
        }
    }

    /**
     * The current position is folded into startPlayback before stopping, so the offset keeps the
     * absolute time reached.
     */
    protected void startBlackOut(){
        pauseVideo();
        startPlayback += getCurrentPosition();
        stopVideo();
    }
    protected void restartWithReload(){
        Log.i(TAG, "currentTimeMillis:" + (System.currentTimeMillis() - startPlayback)/1000);
        // A channel with zero archived days can only play live.
        if( mChannel.archived_days == 0){

            mChannel.playBack( 0, true, true, true, null );
        } else {
            if ((System.currentTimeMillis() - startPlayback)/1000 < 30) {
                Log.i(TAG, "resume");
                // A restart within 30 s of startPlayback begins 45 s before now.
                mChannel.playBack(System.currentTimeMillis() / 1000 - 45, Channel.bPlaybackGuideLive, true, true, null);

            } else {
                Log.i(TAG, "restart");

                // Otherwise playback restarts from the last reported position, rounded down to 10
                // s.
                long position = (positionPlayback /1000/10)*10;

                mChannel.playBack(position, Channel.bPlaybackGuideLive, true, true, null);
            }
        }

    }
    protected void play(Channel.Stream stream, long startPlayback, Channel channel) {


        // Clears the blackout flag and playback options. Zeroing the timestamps makes the first
        // updateTimer send metrics and TNS at once and count the history interval from 0.
        BlackOut.setIsBlackOut(false);

        PlaybackOptions.clear();

        startPause = 0;
        nMetricsTime = 0;
        TNSSaveTime = 0;
        nPatchTime = 0;
    }

}
