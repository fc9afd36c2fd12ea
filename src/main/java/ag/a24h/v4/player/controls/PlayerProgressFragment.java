/*
 * Shows a playback progress strip covering an hour either side of a reference time, driven by
 * events from the player. onEvent stores the latest playback second and seek position, switches
 * the play/pause/seek icon, and calls updateView when either position changes. updateView is
 * throttled and guarded by isUpdateView. It sizes the strip, moves the current-time marker, then
 * loads the channel guide for the day before and the day of the reference time, and hands the
 * channel's programmes and the seek position to the inner ProgressLineView. That view draws the
 * programme running at that position as two rectangles split at it and places the start and end
 * time labels.
 */
package ag.a24h.v4.player.controls;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PlayerProgressFragment extends Base24hFragment {
    private static final String TAG = "PlayerProgressFragment";

    /**
     * Last playback position in whole seconds, taken from the progress event's millisecond value;
     * zero means no progress has arrived yet, and updateView then does nothing.
     */
    private long nCurrentTime = 0;
    /**
     * Seek position in seconds; it follows nCurrentTime while DataMain's seek mode is zero, and
     * otherwise is set by seekChanged.
     */
    private long nSeekPos = 0;
    /**
     * Wall-clock milliseconds of the last strip resize, used to drop updates that come less than
     * 100 ms apart.
     */
    private long nUpdateTime = 0;

    /**
     * Set from the seekFocus event; while it is non-zero, playState events leave the icon alone.
     */
    protected int seekMode = 0;
    /**
     * Guard held for the whole update, including the asynchronous guide loads, so a second
     * updateView call returns at once; the exit paths clear it so later updates can run.
     */
    protected boolean isUpdateView = false;

    private TextView currentTimeValue;
    private TextView txStart;
    private TextView txEnd;
    private FrameLayout line;
    private ProgressLineView mDraw;
    private View mCurrentTime;
    private ImageView playPause;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_progress, container, false);
        init();

        txStart = mMainView.findViewById(R.id.tmStart);
        txEnd = mMainView.findViewById(R.id.tmEnd);
        currentTimeValue = mMainView.findViewById(R.id.currentTimeValue);
        // The strip is built in code; its layout params exist only after addView gives it the
        // container's FrameLayout params, which is why sizing comes after that call.
        mDraw = new ProgressLineView(getActivity());
        mDraw.setBackgroundColor(Color.parseColor("#757e85"));
        mDraw.setAlpha(0.7f);

        line = mMainView.findViewById(R.id.line);
        line.addView(mDraw );

        mDraw.getLayoutParams().height= GlobalVar.scaleVal(12);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDraw.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(0,0,0, GlobalVar.scaleVal(114));
        mDraw.setLayoutParams(lp);

        mCurrentTime = mMainView.findViewById(R.id.currentTime);
        // Raises the marker above its sibling views in the same parent.
        mCurrentTime.bringToFront();

        playPause = mMainView.findViewById(R.id.playPause);
        return mMainView;
    }


    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event){
            case "progress":
                // Progress arrives in milliseconds; comparing whole seconds skips redraws for
                // sub-second ticks.
                if( nCurrentTime != value/1000){
                    nCurrentTime = value/1000;
                    if( DataMain.instance().getSeekMode() == 0 )
                        nSeekPos = nCurrentTime;
                    else{
                        // While seeking, the icon shows which way the seek target lies from
                        // playback: backward when the seek position is earlier than the current
                        // second.
                        if( nSeekPos < nCurrentTime )
                            playPause.setImageResource(R.drawable.icon_backward);
                        else
                            playPause.setImageResource(R.drawable.icon_forward);
                    }
                    updateView();
                }
                break;
            case "seekFocus":
                seekMode = (int) value;
                break;
            case "playState":
                final PlayState state = PlayState.fromString( value);
                // The pause state sets the icon only while seekMode is zero, so seek icons are not
                // overwritten.
                if( seekMode == 0) {
                    if (state == PlayState.PAUSED)
                        playPause.setImageResource(R.drawable.ico_pause);
                    else
                        playPause.setImageResource(R.drawable.ico_play);
                }
                break;
            case "endSeek":
                playPause.setImageResource(R.drawable.ico_play);
                break;
            case "seekChanged":
                // The value is stored as is and compared with second-based positions, so it is
                // used as seconds.
                if( nSeekPos != value) {
                    nSeekPos = value;
                    updateView();
                }
                break;
        }
    }


    /**
     * Maps seconds to unscaled pixels at 1280 px per 7200 s; the multiply and divide are integer,
     * so 600 s gives 768000/7200 = 106 px, truncated before Math.round sees it.
     */
    private long tm2Pos(long tm){
        return Math.round(tm * 1280 / 7200) ;// 7200 с (±1 час) на 1280 px
    }

    private void updateView(){
        if( nCurrentTime == 0) return;
        if( isUpdateView) return;
        isUpdateView = true;
        try {
            // Less than 100 ms since the last resize ends the update and releases the guard.
            if( System.currentTimeMillis() - nUpdateTime < 100 ) {
                isUpdateView = false;
                return;
            }
            currentTimeValue.setText(TimeFunc.timeShort().format(nSeekPos * 1000));

            // Reference time: the playback second in normal mode, the seek position while seeking.
            final long tm = DataMain.instance().getSeekMode() == 0 ? nCurrentTime : nSeekPos;

            // When tm lies within the last hour, the line runs from the left edge up to now: tm
            // 600 s ago gives 8 + scaleVal(640 + 106). Older positions fill the whole 1280 px and
            // show the end label.
            if( (System.currentTimeMillis()/1000 - tm) < 3600){
                line.getLayoutParams().width = 8 + GlobalVar.scaleVal(640 + tm2Pos(System.currentTimeMillis()/1000 - tm));
                txEnd.setVisibility(View.GONE);
            }
            else {
                line.getLayoutParams().width = GlobalVar.scaleVal(1280);
                txEnd.setVisibility(View.VISIBLE);
            }

            nUpdateTime = System.currentTimeMillis();
            // Marker left margin is the centre 640 plus the pixel gap between the current and seek
            // seconds, minus 2; equal positions give scaleVal(638).
            final int pos = GlobalVar.scaleVal((int) (640 + tm2Pos(nCurrentTime - nSeekPos)) - 2);
            final Activity ctx = getActivity();
            if( ctx == null) {
                isUpdateView = false;
                return;
            }
            final Button b = ctx.findViewById(R.id.seekBar);
            // The marker and guide are refreshed only while the seek bar button holds focus.
            if( b == null || b.isFocused() == false) {
                isUpdateView = false;
                return;
            }
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mCurrentTime.getLayoutParams();
            if( layoutParams != null ) {
                layoutParams.leftMargin = pos;
                mCurrentTime.setLayoutParams(layoutParams);
                // Guide days are formatted from the seek position, or from the current second when
                // the seek position is zero; day0 is the same moment 24 h earlier, so a window
                // crossing midnight has both days.
                final String day0 = TimeFunc.sysDayFormat().format((1000L * (((nSeekPos == 0) ? nCurrentTime : nSeekPos) - 3600 * 24)));
                final String day =  TimeFunc.sysDayFormat().format((1000L *( (nSeekPos == 0) ? nCurrentTime : nSeekPos)));
                final Channel channel = DataMain.instance().getChannel();
                if( channel != null) {
                    // The two loads run one after the other; only after both succeed is the
                    // channel's full programme list handed to the strip, and each callback
                    // releases the guard.
                    channel.guideList(day0, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] res) {
                            channel.guideList(day, new Schedule.Loader() {
                                @Override
                                public void onLoad(Schedule[] res) {
                                    final Schedule[] list = channel.all();
                                    mDraw.set(list, nSeekPos);
                                    mDraw.invalidate();
                                    isUpdateView = false;
                                }

                                @Override
                                public void onError(int code, Message msg) {
                                    GlobalVar.GlobalVars().error(msg, 2);
                                    isUpdateView = false;
                                }
                            });
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            GlobalVar.GlobalVars().error(msg, 2);
                            isUpdateView = false;
                        }
                    });
                } else
                    isUpdateView = false;
            }
        } catch (NullPointerException e) {
            // A null view or activity during the update is logged, and the guard is released so
            // updates do not stay blocked.
            e.printStackTrace();
            isUpdateView = false;
        }
    }



    /**
     * Strip drawn under the marker; x positions are relative to tm, which sits at the centre, 640
     * unscaled pixels.
     */
    public class ProgressLineView extends View {
        /**
         * Centre time in seconds, set through set().
         */
        long tm;

        public ProgressLineView(Context context) {
            super(context);
            init();
        }
        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }
        public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }
        Paint paintActive, paint, playGuide, oldGuide, newGuide, newGuide2, stroke;
        private void init(){
            oldGuide = new Paint();
            oldGuide.setColor(Color.parseColor("#06a8fd"));
            oldGuide.setStyle(Paint.Style.FILL);

            playGuide = new Paint();
            playGuide.setColor(Color.parseColor("#ffffff"));
            playGuide.setStyle(Paint.Style.FILL);

            paint = new Paint();
            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);

            newGuide = new Paint();
            newGuide.setColor(Color.parseColor("#cc4a4a4a"));
            newGuide.setStyle(Paint.Style.FILL);

            newGuide2 = new Paint();
            newGuide2.setColor(Color.parseColor("#dd00FF00"));
            newGuide2.setStyle(Paint.Style.FILL);


            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));
            paintActive.setStyle(Paint.Style.FILL);

            stroke = new Paint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(2);
            stroke.setColor(Color.parseColor("#FFFFFF"));
        }

        Schedule[] list;

        /**
         * Stores the programmes and centre time; the caller invalidates afterwards to redraw.
         */
        void set(final Schedule list[], long startTime){
            this.list = list;
            this.tm = startTime;
        }
        private final Schedule startSchedule = new Schedule();
        private final Schedule endSchedule = new Schedule();

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long currentSecond = System.currentTimeMillis()/1000;
            long st = tm - 3600;
            long en = tm + 3600;
            // With no programmes both labels are hidden; otherwise the start label is shown and
            // the end label's visibility is left to updateView.
            if( list == null || list.length == 0 ) {
                txStart.setVisibility(View.GONE);
                txEnd.setVisibility(View.GONE);
            }
            else
                txStart.setVisibility(View.VISIBLE);
            if( list!=null && list.length >0 ){
                for (final Schedule i : list) {
                    // Requires the programme to end after st and start before en, so that it
                    // reaches into the window.
                    if( i.etm() > st && i.timestamp < en &&
                            ((i.etm() > st && i.etm() < en) ||
                             (i.timestamp > st && i.timestamp < en)||
                             (i.timestamp < st && i.timestamp < en)
                             )){

                        // Only the programme running at tm (starting at or before it, ending after
                        // it) is drawn and labelled.
                        if( i.etm() > tm) {
                            if( i.timestamp <= tm) {
                                txStart.setText(i.time());
                                txEnd.setText(i.timeEnd());

                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)txStart.getLayoutParams();
                                if( layoutParams != null ) {
                                    // The start label sits scaleVal(62) to the left of the
                                    // programme's start position.
                                    layoutParams.leftMargin = (int)(tm2Pos(i.timestamp) - GlobalVar.scaleVal(62));
                                    txStart.setLayoutParams(layoutParams);
                                }
                                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)txEnd.getLayoutParams();
                                if( layoutParams2 != null ) {
                                    layoutParams2.leftMargin = (int)tm2Pos(i.etm());
                                    txEnd.setLayoutParams(layoutParams2);
                                }

                                // The reused Schedule objects describe the elapsed part, from
                                // start to tm, drawn in the old colour, and the remaining part,
                                // from tm to the end, drawn in the play colour.
                                startSchedule.timestamp = i.timestamp;
                                startSchedule.duration = tm - i.timestamp;
                                drawGuide(canvas, startSchedule, oldGuide, paintActive);
                                endSchedule.timestamp = tm;
                                endSchedule.duration = i.timestamp + i.duration - tm;
                                drawGuide(canvas, endSchedule, playGuide, stroke);
                            }
                        }
                    }
                }
            }

        }

        /**
         * Unlike the fragment's tm2Pos, the result is relative to this.tm and scaled: a programme
         * starting 1800 s before tm gives scaleVal(-320 + 640) = scaleVal(320).
         */
        long tm2Pos(long tm){
            return GlobalVar.scaleVal( Math.round( ( tm - this.tm ) * 1280 / 7200 ) + 640 );// 7200 с (±1 час) на 1280 px, центр в 640
        }

        void drawGuide(Canvas canvas, final Schedule i, Paint guide, Paint stroke){
            final long height = GlobalVar.scaleVal(40);
            // Vertically the rectangle runs from -5 to 10 px past the scaled 40 px height;
            // horizontally it spans the schedule's start to etm.
            canvas.drawRect(tm2Pos(i.timestamp), -5, tm2Pos(i.etm()), height+10, guide);
        }
    }
}
