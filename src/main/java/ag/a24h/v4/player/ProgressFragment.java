/*
 * Draws a two-hour programme-guide strip centred on the seek position, and moves a marker to show
 * how far playback is from that position. Bus events feed four fields: playback progress, the
 * chosen channel, guide updates and seek changes. Each accepted change runs updateView. It
 * throttles, checks that the seek button has focus and places the marker. It then chains two guide
 * loads, for the seek point and for one day earlier, and passes the schedules from channel.all()
 * to ProgressLineView. The inner view converts times to pixels around the seek time and paints one
 * bar per programme.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/** Показывает шкалу с превью телегида.
 */
public class ProgressFragment extends Base24hFragment {
    private static final String TAG = "ProgressFragment";
    private ProgressLineView mDraw;
    private Channel mChannel;
    /**
     * Playback position in whole seconds, taken from the "progress" event, whose parameter is in
     * milliseconds. While it is zero, updateView does nothing.
     */
    private long nCurrentTime = 0;
    /**
     * Seek position in seconds. It follows nCurrentTime while seek mode is 0 and otherwise comes
     * from "seekChanged".
     */
    private long nSeekPos = 0;
    /**
     * Wall-clock milliseconds of the last update that passed the 100 ms throttle.
     */
    private long nUpdateTime = 0;
    private View mCurrentTime;
    /**
     * Set while an update and its two chained guide loads are running, so overlapping calls return
     * at once. Every exit path of updateView and each loader callback clears it.
     */
    private boolean isUpdateView = false;

    private TextView txStart, txEnd;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_v4_progress, container, false);
        init();

        txStart = mMainView.findViewById(R.id.tmStart);
        txEnd = mMainView.findViewById(R.id.tmEnd);

        // The strip is added after inflation, so it lands on top of the layout's children. The
        // labels and the marker are brought to the front below so they stay visible over it.
        mDraw = new ProgressLineView(getActivity());
        mDraw.setBackgroundColor(Color.parseColor("#aa202020"));
        ((ViewGroup) mMainView).addView(mDraw);
        // The root is treated as a FrameLayout, so addView gave the strip FrameLayout parameters.
        // Changing their height in place before the first layout makes the bar 40 scaled units
        // tall.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDraw.getLayoutParams();
        lp.height = GlobalVar.scaleVal(40);
        txStart.bringToFront();
        txEnd.bringToFront();

        mCurrentTime = mMainView.findViewById(R.id.currentTime);
        mCurrentTime.bringToFront();
        return mMainView;
    }

    @Override
    protected void onEvent(String name, long param, Intent data) {
        switch (name) {
            case "progress":
                // The event carries milliseconds. Comparing whole seconds skips redraws for ticks
                // within the same second.
                if (nCurrentTime != param / 1000) {
                    nCurrentTime = param / 1000;
                    // The seek position follows playback only outside seek mode, so progress ticks
                    // do not overwrite a seek in progress.
                    if( DataMain.instance().getSeekMode() == 0 ) {
                        nSeekPos = nCurrentTime;
                    }
                    updateView();
                }
                break;
            case "channel":
                // Looks the channel up again only when the id differs, so repeated events for the
                // same channel do nothing.
                if( mChannel == null || mChannel.getId() != param ) {
                    mChannel = DataMain.instance().get( (int) param);
                    updateView();
                }

                break;
            case "guideUpdate":
                Schedule guide = DataMain.instance().getGuide();
                if( guide == null ) break;
                // Both positions jump to the guide's timestamp without a redraw. The next progress
                // or seek event draws it.
                nSeekPos = guide.timestamp;
                nCurrentTime = guide.timestamp;
                break;
            case "seekChanged":
                if( nSeekPos != param ) {
                    nSeekPos = param;
                    updateView();
                }
                break;
        }
    }

    /** Переводим позицию по времени в позиции вью. 7200 секунд это 1280 */
    private long tm2Pos( long tm ) {
        // Converts a time span to unscaled pixels at 1280 per 7200 seconds. The multiplication
        // happens before the integer division, so 3600 s gives 640 and 5 s gives 0.
        return Math.round(1280L * tm / 7200L);
    }

    // обновление экрана не чаще раза в 100 мс
    private void updateView() {
        // Nothing is drawn until a first progress tick has set the playback time.
        if( nCurrentTime == 0 ) return;
        try {
            if( isUpdateView ) return;
            isUpdateView = true;
            // Calls within 100 ms of the last accepted one are dropped, not postponed. The
            // timestamp is taken before the focus check, so a call that then fails that check
            // still starts a new window.
            if (System.currentTimeMillis() - nUpdateTime < 100) {
                isUpdateView = false;
                return;
            }
            nUpdateTime = System.currentTimeMillis();
            // The marker offset is playback time minus seek position. With playback 1800 s ahead
            // of the seek point, pos is 320 and the margin is scaleVal(958), to the right of the
            // strip centre at 640.
            long pos = tm2Pos(nCurrentTime - nSeekPos);
            int nFrom = GlobalVar.scaleVal( (int) pos + 640 - 2 );

            if (getActivity() == null) {
                isUpdateView = false;
                return;
            }
            Button bt = getActivity().findViewById(R.id.seekBar);
            // The marker moves only while the activity's seek button has focus.
            if (bt == null || !bt.isFocused()) {
                isUpdateView = false;
                return;
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCurrentTime.getLayoutParams();
            if (lp != null) {
                lp.leftMargin = nFrom;
                mCurrentTime.setLayoutParams(lp);

                SimpleDateFormat sft = TimeFunc.sysDayFormat();
                // A seek position of 0 falls back to the playback time. The first load uses the
                // moment 86400 s before that point, and the second uses the point itself, both
                // formatted as milliseconds.
                String tmStart = sft.format(((nSeekPos == 0 ? nCurrentTime : nSeekPos) - 86400L) * 1000L);
                sft = TimeFunc.sysDayFormat();
                String tmEnd = sft.format((long) 1000 * (nSeekPos == 0 ? nCurrentTime : nSeekPos));

                // берём текущий канал плеера, иначе выбранный
                final Channel channel;
                if (Channel.current == null) {
                    channel = DataMain.instance().getChannel();
                } else {
                    channel = Channel.current;
                }
                if (channel != null) {
                    // The second load starts only from the first load's success callback, so the
                    // strip is filled after both requests finish. Either error clears the busy
                    // flag and reports the message.
                    channel.guideList(tmStart, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] list) {
                            channel.guideList(tmEnd, new Schedule.Loader() {
                                @Override
                                public void onLoad(Schedule[] list) {
                                    isUpdateView = false;
                                    // The loaded arrays are not used directly. The strip receives
                                    // what channel.all() holds after both loads, with the current
                                    // seek position as its centre.
                                    Schedule[] shed = channel.all();
                                    mDraw.set(shed, nSeekPos);
                                    mDraw.invalidate();
                                }

                                @Override
                                public void onError(int code, Message msg) {
                                    isUpdateView = false;
                                    GlobalVar.GlobalVars().error(msg, 2);
                                }
                            });
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            isUpdateView = false;
                            GlobalVar.GlobalVars().error(msg, 2);
                        }
                    });
                } else
                    isUpdateView = false;
            }
        }catch (NullPointerException e){
            // A null reference anywhere above is only printed, and the busy flag is cleared so
            // later updates can run.
            e.printStackTrace();
            isUpdateView = false;
        }
    }

    /**
     * Full-width strip showing programmes from one hour before to one hour after tm, with tm drawn
     * at scaled x 640.
     */
    public class ProgressLineView extends View {

        /**
         * Fills used: paint for aired programmes, newGuide for future ones and for the unplayed
         * rest of the running one, and paintActive for the programme at tm. stroke marks the end
         * edge of aired programmes.
         */
        Paint paint, newGuide, newGuide2, paintActive, stroke;
        Schedule[] list;
        /**
         * Centre time in seconds, set from the fragment's seek position.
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
        private void init() {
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

        /**
         * Stores the data only. The caller invalidates the view to trigger onDraw.
         */
        void set( Schedule[] list, long tm ) {
            this.list = list;
            this.tm = tm;
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long ctm = System.currentTimeMillis() / 1000;
            // The visible window is 3600 s on each side of the centre. This matches 640 units on
            // each side at 1280 units per 7200 s.
            long tmS = this.tm - (60*60);
            long tmE = this.tm + (60*60);

            // The start and end labels are hidden whenever there is nothing to draw.
            if( this.list == null || this.list.length == 0 ) {
                txStart.setVisibility(View.GONE);
                txEnd.setVisibility(View.GONE);
            } else {
                txStart.setVisibility(View.VISIBLE);
                txEnd.setVisibility(View.VISIBLE);
            }

            if( this.list != null && this.list.length > 0) {
                for (Schedule shed : this.list) {
                    // рисуем только передачи, пересекающиеся с видимым окном
                    if (shed.etm() > tmS && shed.timestamp < tmE) {
                        if ((shed.etm() > tmS && shed.etm() < tmE)
                                || (shed.timestamp > tmS && shed.timestamp < tmE)
                                || (shed.timestamp < tmS && shed.timestamp < tmE)) {

                            // The programme spanning the centre time is painted white and gets its
                            // start and end times as labels. The start label sits 62 scaled units
                            // left of the programme start, and the end label sits at its end.
                            if( shed.etm() > this.tm && shed.timestamp <= this.tm ) {
                                txStart.setText( shed.time() );
                                txEnd.setText( shed.timeEnd() );
                                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) txStart.getLayoutParams();
                                if (lp != null) {
                                    lp.leftMargin = (int) (tm2Pos(shed.timestamp) - GlobalVar.scaleVal(62) );
                                    txStart.setLayoutParams(lp);
                                }
                                FrameLayout.LayoutParams lpEnd = (FrameLayout.LayoutParams) txEnd.getLayoutParams();
                                if (lp != null) {
                                    lpEnd.leftMargin = (int) tm2Pos(shed.etm());
                                    txEnd.setLayoutParams(lpEnd);
                                }
                                drawGuide(canvas, shed, paintActive, paintActive);
                            }else if (ctm < shed.timestamp) {
                                drawGuide(canvas, shed, newGuide, paintActive);
                            } else {
                                drawGuide(canvas, shed, paint, stroke);
                            }
                        }
                    }
                }
            }
        }
        /**
         * Unlike the fragment's method, this one is relative to the centre and already scaled.
         * With this.tm at 10000, a start at 8200 gives -320 + 640 = 320 before scaling.
         */
        long tm2Pos( long tm ) {
            // Переводим позицию по времени в позиции вью. Где 0 это сдвиг в 640 от начала, а 7200 секунд это 1280
            return GlobalVar.scaleVal(Math.round(1280L * (tm - this.tm) / 7200L) + 640);
        }
        void drawGuide( Canvas canvas, Schedule shed, Paint pStart, Paint pEnd ) {
            // Bars extend 5 pixels above the view's top and 10 below its 40-unit height.
            long height = GlobalVar.scaleVal(40);
            long posStart = (tm2Pos(shed.timestamp));
            long posEnd = (tm2Pos(shed.etm()));

            // The body is drawn in pStart up to one pixel before the end, then a one-pixel end
            // edge in pEnd.
            canvas.drawRect( posStart, -5, posEnd-1, 10+height, pStart );
            canvas.drawRect( posEnd-1, -5, posEnd, 10+height, pEnd );

            long ctm = System.currentTimeMillis() / 1000;
            // For the programme airing now, the part after the play position is repainted in
            // newGuide. That position is the playback time when a current channel plays live,
            // otherwise the wall clock.
            if( shed.timestamp < ctm && ctm < shed.etm() ) {
                posStart = (tm2Pos( Channel.current != null && Channel.bPlaybackLive
                        ? nCurrentTime
                        : ctm ));
                posEnd = (tm2Pos(shed.etm()));
                // если текущее, закрасим остаток после текущего времени
                canvas.drawRect( posStart+1, -5, posEnd-1, 10+height, newGuide );
                canvas.drawRect( posStart, -5, posEnd, 10+height, newGuide );
            }
        }
    }


}
