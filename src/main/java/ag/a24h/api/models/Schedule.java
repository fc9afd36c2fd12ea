/*
 * Gson-mapped EPG entry for one broadcast on a channel, with timing helpers, archive-availability
 * checks and the flow that starts catch-up playback. playBack refetches the entry from
 * schedules/<id> to get fresh watch history and program. playBackInternal then looks up the
 * channel in DataMain and stops if the channel is unknown or the start is outside its archive.
 * Otherwise it shows a continue dialog when more than 60 seconds were already watched, or starts
 * channel playback at the real start time. UI changes go through GlobalVar actions such as
 * pbLoading, showPlayer and progress, and all times are Unix seconds.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.History;
import ag.a24h.api.models.system.Image;
import ag.a24h.epg.dialog.ScheduleContinueDialog;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class Schedule extends DataObject {
    private static final String TAG = "Schedule";

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] schedules);
    }
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Schedule schedule);
    }

    @SerializedName("id")
    public String id;
    @SerializedName("program")
    public Program program;
    @SerializedName("channel")
    public Channel channel;
    @SerializedName("episode")
    public Video.Episode episode;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("date")
    public String date;
    @SerializedName("time")
    public String time;
    /**
     * Start time in Unix seconds; the availability checks compare it with
     * System.currentTimeMillis()/1000.
     */
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("duration")
    public long duration;
    @SerializedName("img")
    public Image img;
    @SerializedName("is_catchup_available")
    public boolean isCatchupAvailable;
    @SerializedName("content")
    public Content content;
    @SerializedName("content_id")
    public String content_id;

    /**
     * Actual start time, 0 when the server sends none; startTimeReal falls back to timestamp in
     * that case.
     */
    @SerializedName("real_timestamp")
    public long realTimestamp;

    /**
     * Actual length in seconds, 0 when absent; endTime prefers it over duration, while getDuration
     * prefers duration.
     */
    @SerializedName("real_duration")
    public long realDuration;

    /**
     * Uses realDuration only when duration is 0 or negative.
     */
    public long getDuration() {
        if ( duration > 0 )
            return duration;
        return realDuration;
    }

    /**
     * Combines channel and start into one number: channel 12 at timestamp 1,600,000,000 gives
     * 12,000,000,000 + 1,600,000,000 = 13,600,000,000.
     */
    public long getId() {
        return timestamp + ((long)channel_id) * 1000000000;
    }

    public long getScheduleId() {
        // Subtracts the current time, rounded to the nearest whole day and expressed in seconds,
        // so the value is relative to about today. Example: channel 3, timestamp 1,700,000,100,
        // and a current day index of 19676 (19676 × 86400 = 1,700,006,400) give 1,700,000,100 +
        // 300,000 − 1,700,006,400 = 293,700. The result changes when that rounded day rolls over.
        return timestamp + ((long) channel_id) * 100000 -  Math.round( System.currentTimeMillis() / (24 * 3600000f)) * 24 * 60 * 60;
    }

    public String getStrId() {
       return id;
    }

    /**
     * End as timestamp + duration; unlike endTime, this ignores realDuration.
     */
    public long etm(){ return timestamp + duration; }
    public String time(){
        // Subtracts the TimeFunc.gmt() offset in seconds, then converts to milliseconds for the
        // formatter.
        return TimeFunc.dataShort().format( ( timestamp - TimeFunc.gmt() )* 1000);
    }
    public String timeEnd(){
        return TimeFunc.dataShort().format( ( etm() - TimeFunc.gmt() )* 1000);
    }

    /**
     * Fetches schedules/<id> with no query parameters; on a parse failure the loader gets onError
     * with code -1 and no onLoad.
     */
    public static void load(String id, LoaderOne loader ){
        DataSource.call( new String[]{ "schedules", id }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String strResponse) {
                Schedule schedule;
                try {
                    schedule = new Gson().fromJson(strResponse, Schedule.class);
                }catch ( JsonSyntaxException e ){
                    if ( loader != null )
                        loader.onError( -1, new Message( new Message.Error( e.getMessage())));
                    return;
                }
                if ( loader != null )
                    loader.onLoad( schedule );
            }

            @Override
            public void onError(int responseCode, Message error) {
                if ( loader != null )
                    loader.onError( responseCode, error );
            }
        }, null );
    }

    /**
     * Same request as load, but for this entry's string id; the result is a separate Schedule
     * object, and this instance changes only if the caller copies fields from it.
     */
    private void reload( LoaderOne loader ){
        DataSource.call( new String[]{ "schedules", getStrId() }, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String strResponse) {
                try {
                    Log.i( TAG, " /stat/ :" + strResponse );
                    Schedule res = new Gson().fromJson(strResponse, Schedule.class);
                    if ( loader != null )
                        loader.onLoad( res );
                }
                catch ( JsonSyntaxException e) {
                    if ( loader != null )
                        loader.onError( -1, new Message( new Message.Error( e.getMessage())));
                }
            }

            @Override
            public void onError(int nResultCode, Message oError) {
                if (  loader != null )
                    loader.onError( nResultCode, oError );
            }
        }, null);
    }

    /**
     * With history cleared, playBackInternal skips the continue dialog and plays from the real
     * start, without refetching and without a start callback.
     */
    public void playBackRestart(){
        history = null;
        playBackInternal( null );
    }

    public void playBack( Runnable startPlayback ){
        // pbLoading is set to 1 here and reset to 0 on both success and error, so the loading
        // indicator is cleared on either outcome.
        GlobalVar.GlobalVars().action( "pbLoading", 1 );
        reload(new LoaderOne() {
           @Override
           public void onLoad(Schedule schedule) {
               GlobalVar.GlobalVars().action( "pbLoading", 0 );
               // history and histories are copied even when null, but program is kept when the
               // server returns none.
               history = schedule.history;
               if ( schedule.program != null )
                   program = schedule.program;
               histories = schedule.histories;
               playBackInternal( startPlayback );
           }
           @Override
           public void onError(int nResultCode, Message oError) {
               GlobalVar.GlobalVars().action( "pbLoading", 0 );
               GlobalVar.GlobalVars().error( oError, 2L );
           }
       });
    }

    private void playBackInternal( Runnable startPlayback ){
        Channel cnl = DataMain.instance().get( channel_id );
        // hidePreview fires before any check, so the preview is hidden even when playback is
        // refused below.
        GlobalVar.GlobalVars().action( "hidePreview", 0L );
        // An unknown channel is passed to Channel.accessMessage, and playback stops there.
        if ( cnl == null ){
            Channel.accessMessage( channel_id, 0L );
            return;
        }
        // The archive check uses the scheduled timestamp, not realTimestamp.
        if ( cnl.NotAvailableReal( timestamp ) ) {
            GlobalVar.GlobalVars().error(
                    new Message( new Message.Error( WinTools.getContext().getString( R.string.no_archive ))),
                    4L );
            return;
        }

        // Resume is offered only after more than 60 watched seconds; shorter or missing history
        // falls through to direct playback.
        if ( history != null && history.seconds > 60 ) {
            Activity context = WinTools.CurrentActivity();
            // The dialog needs a live activity; without one the method returns without playing
            // anything.
            if ( context == null || context.isFinishing() || context.isDestroyed() )
                return;
            // When the server sent no history list, the dialog still gets the single current
            // history as its only choice.
            if ( histories == null || histories.length == 0 )
                histories = new History[]{ history };
            ScheduleContinueDialog dialog = new ScheduleContinueDialog( WinTools.getActivity() );
            dialog.setSchedule( this, histories );
            dialog.setOnCancelListener(diface -> Metrics.event("cancel", id ));
            dialog.setOnDismissListener(diface -> Metrics.back( "play", "0" ));
            dialog.show( p -> {
                if ( program != null )
                    GlobalVar.GlobalVars().setPrefInt( "product_id", program.id );
                DataMain.instance().setGuide( this );
                GlobalVar.GlobalVars().action( "hideCatalog", 0 );
                GlobalVar.GlobalVars().action( "showPlayer", 0 );
                // Choice id 0 means start over: history is cleared and this method runs again,
                // taking the direct path below. Any other choice resumes at timestamp + p.seconds.
                if ( p.getId() == 0 ) {
                    Metrics.event("playback_start", id );
                    history = null;
                    playBackInternal( startPlayback );
                }
                else {
                    Metrics.event("playback_continue", id );
                    Channel.bPlaybackLive = false;
                    Channel.bPlaybackGuideLive = true;
                    cnl.playBack( timestamp + p.seconds, true, true, true, startPlayback );
                }
                if ( program != null )
                    GlobalVar.GlobalVars().action( "recommended", program.getId() );
                GlobalVar.GlobalVars().action( "progress", ( timestamp + p.seconds ) * 1000 );
                // new Handler() binds to the calling thread's looper; after 500 ms it shows the
                // player and its controls again, once the playback calls above have run.
                new Handler().postDelayed(() -> {
                    Log.i(TAG, "showPlayerControls");
                    GlobalVar.GlobalVars().action("showPlayer", 0);
                    GlobalVar.GlobalVars().action( "showPlayerControls", 0 );
                }, 500 );
            });
            return;
        }
        if ( program != null ) {
            FabricWrapper.ratingProgram( this, 1 );
        }
        DataMain.instance().setGuide( this );
        DataMain.instance().setChannel( channel_id );
        Channel.bPlaybackLive = false;
        Channel.bPlaybackGuideLive = true;
        DataMain.instance().setGuide( this );
        Log.i( TAG, "GuideSearch:" + TimeFunc.dateFormat().format( timestamp * 1000 ) );

        if ( program != null )
            GlobalVar.GlobalVars().setPrefInt( "product_id", program.id );

        // Plays from realTimestamp when set, else from timestamp; progress is sent in
        // milliseconds.
        long time = startTimeReal();
        GlobalVar.GlobalVars().action( "progress", time * 1000  );
        if ( program != null )
            GlobalVar.GlobalVars().action( "recommended", program.getId() );
        cnl.playBack( time, true, true,true,  startPlayback );
        GlobalVar.GlobalVars().action( "progress", time * 1000  );
        if ( program != null ) {
            GlobalVar.GlobalVars().action("recommended", program.getId());
            GlobalVar.GlobalVars().setPrefInt("product_id", program.id);
        }
    }

    public long startTime(){
        return timestamp;
    }

    public long startTimeReal(){
        return realTimestamp == 0 ? timestamp : realTimestamp;
    }

    public long endTime(){
        return startTime() + ( realDuration == 0 ? duration : realDuration );
    }

    /**
     * Filled only from a server response, normally copied in by playBack; playBackInternal
     * replaces a null or empty array with the single current history.
     */
    @SerializedName("histories")
    private History[] histories;
    @SerializedName("history")
    public History history;

    /**
     * Returns false for entries in the future, entries without catch-up, and unknown channels;
     * otherwise the start must fall within archived_days before now. Example: with 7 days and now
     * at 1,700,000,000, the cutoff is 1,700,000,000 − 604,800 = 1,699,395,200, so an entry at
     * 1,699,400,000 is available.
     */
    public boolean isAvailable() {
        if ( timestamp > System.currentTimeMillis() / 1000 )
            return false;
        if ( !isCatchupAvailable )
            return false;
        Channel cnl = DataMain.instance().get( channel_id );
        if ( cnl == null )
            return false;
        Log.i( TAG, "cnl.archived_days:" + cnl.archived_days );
        return System.currentTimeMillis() / 1000 - cnl.archived_days * 24 * 3600 <= timestamp;
    }

    /**
     * Same checks as isAvailable, but a non-zero real_archived_days replaces archived_days; for
     * example, 3 real days shrink the window to 259,200 seconds.
     */
    public boolean isAvailableReal() {
        if ( timestamp > System.currentTimeMillis() / 1000 )
            return false;
        if ( !isCatchupAvailable )
            return false;
        Channel cnl = DataMain.instance().get( channel_id );
        if ( cnl == null )
            return false;
        int real_days = cnl.archived_days;
        if ( cnl.real_archived_days != 0 )
            real_days = cnl.real_archived_days;
        Log.i( TAG, "cnl.archived_days:" + cnl.real_archived_days );
        return System.currentTimeMillis() / 1000 - real_days * 24 * 3600 <= timestamp;
    }
}
