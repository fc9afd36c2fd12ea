/*
 * Shows elapsed and remaining time for VOD playback and slides the elapsed label and play/pause
 * icon along the progress bar. DataMain's seek mode picks the source: in mode 0 the text follows
 * "vodProgress" playback positions, and in any other mode it follows "seekChanged" seek positions.
 * The "duration" event sets the bar maximum and the value both the remaining time and the label
 * placement divide by.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VodProgressFragment extends Base24hFragment  {
    private static final String TAG = VodProgressFragment.class.getSimpleName();

    /**
     * Seek target in milliseconds; for streams with positions it is converted from an image index
     * in the "seekChanged" handler.
     */
    private long nSeekPosition = 0;
    private long nProgress = 0;
    private long duration = 0;

    private ProgressBar mProgress;
    private TextView mStart;
    private ImageView playPause;
    private TextView mDuration;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_progress, container, false);
        init();
        mProgress = mMainView.findViewById(R.id.progress);
        playPause = mMainView.findViewById(R.id.playPause);
        mStart = mMainView.findViewById(R.id.start);
        mDuration = mMainView.findViewById(R.id.duration);

        return mMainView;
    }

    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);

        switch (event) {
            case "vodProgress":
                mProgress.setProgress((int) param);
                nProgress = param;
                showSeek();
                // Remaining time tracks playback only outside seek mode; while seeking,
                // "seekChanged" drives it instead.
                if( DataMain.instance().getSeekMode() == 0 )
                    showDuration(param);
                break;

            case "duration":
                duration = param;
                Log.i(TAG, "duration:" + param);
                mProgress.setMax((int) param);
                break;

            case "playState":
                if( PlayState.fromString(param) == PlayState.PAUSED )
                    playPause.setImageResource(R.drawable.ico_pause);
                else
                    playPause.setImageResource(R.drawable.ico_play);
                break;


            case "seekChanged":
                nSeekPosition = param;
                if( VodPlayerBase.stream != null && VodPlayerBase.stream.withPosition() ) {
                    // Clamps the index to the last entry, then replaces it with that img_times
                    // value in milliseconds.
                    if( nSeekPosition >= VodPlayerBase.stream.img_times.length)
                        nSeekPosition = VodPlayerBase.stream.img_times.length-1;
                    nSeekPosition = VodPlayerBase.stream.getPosition(nSeekPosition);
                }
                showSeek();
                if( DataMain.instance().getSeekMode() != 0  )
                    showDuration(nSeekPosition);
                break;
        }
    }

    /**
     * Formats whole seconds left, floored at 0, as "-m:ss", or "-ss" under a minute: duration
     * 125000 with value 0 gives "-2:05", and value 100000 gives "-25". It shows empty text until a
     * duration arrives.
     */
    protected void showDuration(long value) {
        if( duration == 0) {
            mDuration.setText("");
            return;
        }

        long time = (duration - value)/1000;
        if( time < 0) time = 0;
        long sec = time % 60;
        String s = sec < 10 ? "0"+sec : String.valueOf(sec);
        long Min = (time - sec) / 60;
        String sMin = String.valueOf(Min);

        s = Min == 0 ? "-"+s : "-"+sMin+":"+s;


        mDuration.setText(s);

    }

    /**
     * Both labels use the same seek-mode switch, so the elapsed text and the remaining text always
     * come from the same source.
     */
    private void showSeek() {

        if( DataMain.instance().getSeekMode() != 0  )
            showTime(nSeekPosition/1000);
        else
            showTime(nProgress/1000);
        }

    /**
     * Formats t seconds as "mm:ss", with minutes padded only to two digits: 125 gives "02:05" and
     * 3725 gives "62:05".
     */
    private void showTime(long t) {
        long sec = t % 60;
        String s = "";
        if (sec < 10)
            s = "0" + sec + "";
        else
            s = "" + sec;

        long Min = (t - sec) / 60;
        String sMin = String.valueOf(Min);

        s = Min < 10 ? "0" + sMin + ":" + s : sMin + ":" + s;
        mStart.setText(s);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mStart.getLayoutParams();
        // Offsets the label across 900 layout units in proportion to t, centred on 0: at half the
        // duration the margin is 450 minus 450, which is 0. The icon sits 48 units further left.
        float scale = t * 1000f * 900f;
        lp.setMarginStart( GlobalVar.scaleVal(Math.round(scale/duration)-450));
        mStart.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) playPause.getLayoutParams();
        lp.setMarginStart( GlobalVar.scaleVal(Math.round(scale/duration)-498));
        playPause.setLayoutParams(lp);

    }

}
