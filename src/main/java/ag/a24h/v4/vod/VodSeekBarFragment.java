/*
 * Drives the focusable VOD seek bar and turns its movement into playback seeks. Bar units are
 * milliseconds for plain streams, or indexes into img_times when the stream uses positions.
 * Playback "vodProgress" moves the bar only while DataMain's seek mode is 0. User moves set the
 * mode to -2 and broadcast "seekChanged", so the preview and progress views follow. Confirming by
 * click, Enter, stopping a touch drag or "auto_play" calls playNew. playNew sends "seek" with a
 * millisecond position, or "finish" when the bar is at its maximum, and resets the mode to 0.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.PlayState;
import ag.a24h.tools.DataMain;
import ag.common.widget.TextSeekBar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class VodSeekBarFragment extends Base24hFragment {

    private static final String TAG = VodSeekBarFragment.class.getSimpleName();

    /**
     * Set once playNew sends "seek", and cleared when a PLAYING state arrives.
     */
    private boolean bSeek = false;
    /**
     * Bar position in bar units; nLastSeekPosition remembers the last value seekPosition handled,
     * so repeats are dropped.
     */
    private long nPosition;
    private long nLastSeekPosition;
    private long nVodVideo = 0;
    private TextSeekBar mSeekBar;

    /**
     * Cleared by "hideSeek" and set again by "showSeekLine"; while false, dispatchKeyEvent ignores
     * keys.
     */
    private boolean bShow = true;
    /**
     * Last "previewSeek" value; playNew sets it to -1 once it has been used or dismissed.
     */
    private long nPreviewSeek;
    /**
     * Last playback position in milliseconds, passed on by restoreState.
     */
    private long storePosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        nPreviewSeek = 0;
        mMainView = inflater.inflate(R.layout.fragment_vod_seek_bar, container, false);

        mSeekBar = mMainView.findViewById(R.id.vodSeekBar);
        init();
        // setMin exists only from API 26; older versions keep the default minimum of 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) mSeekBar.setMin(0);
        mSeekBar.requestFocus();
        return mMainView;
    }

    protected void init() {
        super.init();
        // The thumb stays invisible until the bar gains focus.
        mSeekBar.getSeekBarThumb().setAlpha(0);
        mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnFocusChangeListener((v, hasFocus) -> {
            mSeekBar.getSeekBarThumb().setAlpha(hasFocus ? 255 : 0);
            if( hasFocus )
                action("focusSeek",  0 );
            else
                updateProgress();
            // updateProgress runs before the mode is reset, so losing focus only syncs the bar to
            // playback if the mode was already 0.
            if( !hasFocus ) DataMain.instance().setSeekMode(0);
        });
        mSeekBar.setOnKeyListener((v, keyCode, event) -> {
            action("clear_idle", 0);
            // Left at 0 and right at the maximum are consumed, so nothing else handles those keys.
            if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mSeekBar.getProgress() == 0) return true;
            if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mSeekBar.getMax() == mSeekBar.getProgress()) {
                Log.i(TAG, "SEEK RIGHT");
                return true;
            }
            return false;
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // User moves enter seek mode and broadcast the new position; programmatic changes
                // from setProgress reach seekPosition, whose duplicate check makes them return at
                // once.
                if( fromUser ) {
                    action("clear_idle", 0);
                    seekChange(progress);
                } else
                    seekPosition();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                DataMain.instance().setSeekMode(-2);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "onStopTrackingTouch:");
                playNew(true);
            }
        });

        mSeekBar.setOnClickListener( v -> {
            if( DataMain.instance().getSeekMode() == 0 ) return;
            playNew(true);
        });

    }

    private void playNew(boolean click){
        Log.i(TAG, "playNew: "+click);
        action("clear_idle", 0);
        Log.i(TAG, "mSeekBar.getProgress: "+mSeekBar.getProgress() + "   nPreviewSeek: "+ nPreviewSeek);
        // Rounds to the nearest 100 bar units: 12345 gives 12300.
        long pos = Math.round(mSeekBar.getProgress() / 100f) * 100L;
        // With positions the bar holds an image index, so the seek uses that image's time in ms.
        if( VodPlayerBase.stream != null && VodPlayerBase.stream.withPosition()
                && mSeekBar.getProgress() < VodPlayerBase.stream.img_times.length )
            pos = Math.round(Double.parseDouble(VodPlayerBase.stream.img_times[mSeekBar.getProgress()]) * 1000);
        if( mSeekBar.getProgress() == mSeekBar.getMax() ) {
            // SEEK END
            nPreviewSeek = -1;
            DataMain.instance().setSeekMode(0);
            nPreviewSeek = 0;
            action("hidePreview", 0);
            action("finish",   0);
        } else if (nPreviewSeek >= 0) {

            if (click || nPreviewSeek < 0 ) {
                nPreviewSeek = -1;
                action("hidePreview", 0);
            } else {
                pos = nPreviewSeek;
                // With positions the previewed value is an image index as well; getPosition gives its ms.
                if( VodPlayerBase.stream != null )
                    pos = VodPlayerBase.stream.getPosition(nPreviewSeek);
                nPreviewSeek = -1;
            }
            Log.i(TAG, "SeekImage:Play:" + pos);
            action("seek", pos);

            bSeek = true;
            DataMain.instance().setSeekMode(0);
        }
    }



    /**
     * Any user move enters seek mode first, so seekPosition broadcasts the position instead of
     * moving the bar.
     */
    private void seekChange(int position) {
        DataMain.instance().setSeekMode(-2);
        nPosition = position;
        Log.i(TAG,  ">>>seekChange:   "+position);
        seekPosition();
    }


    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);
        switch (event) {
            case "focusPlayerControls":
            case "showPlayerControls":
                mSeekBar.requestFocus();
                break;
            case "duration":
                // A zero duration leaves the bar range unchanged.
                if( param == 0) return;
                Log.i(TAG, "duration:" + param);
                // Streams with positions get one step per image; plain streams get a millisecond
                // range and 10000 ms per key press.
                if( VodPlayerBase.stream != null && VodPlayerBase.stream.withPosition() ) {
                    mSeekBar.setMax( VodPlayerBase.stream.img_times.length );
                    mSeekBar.setKeyProgressIncrement(1);
                }else {
                    mSeekBar.setMax((int) param);
                    mSeekBar.setKeyProgressIncrement(10000);
                }
                break;

            case "vodVideo":
            case "initVideo":
                nVodVideo = param;
                break;
            case "seekChanged":
                if( VodPlayerBase.stream != null && isNative() ) {
                    Log.i(TAG, "previewSeek:" + param);
                    action("previewTempSeek", param);
                }
                break;

            case "playState":
                if( bSeek && PlayState.fromString(param) == PlayState.PLAYING) {
                    bSeek = false;
                }
                break;

            case "showSeekLine":
                bShow = true;
                break;

            case "hideSeek":
                if (DataMain.instance().getSeekMode() != 0 )
                    restoreState();
                bShow = false;
                break;

            case "vodProgress":
                // Kept even during seeking, so the playback position stays up to date.
                storePosition = param;

                if( VodPlayerBase.stream.withPosition() ) {
                    long pos = 0;
                    nPosition = VodPlayerBase.stream.img_times.length;
                    // Finds the first image whose time in ms exceeds param, and the bar maximum if none does.
                    // For example, with times 0, 10 and 20, param 15000 gives 2.
                    for( String img_time : VodPlayerBase.stream.img_times ) {
                        if( Double.parseDouble(img_time)*1000 > param ){
                            nPosition = pos;
                            break;
                        }
                        pos++;
                    }
                } else
                    nPosition = (int)param;
                // Applies only outside seek mode, so playback does not pull the bar away from a
                // user's seek.
                updateProgress();
                break;
            case "auto_play":
                playNew(false);  // autoplay
                break;

            case "seekFocus":
                Log.i(TAG, "storePosition: lastFocus: "+param);
                break;

            case "previewSeek":
                nPreviewSeek = param;
                Log.i(TAG, "previewSeek get:"+nPreviewSeek);
                break;

        }
    }


    private void updateProgress(){
        if( DataMain.instance().getSeekMode() == 0)
            seekPosition();
    }

    /**
     * Skips unchanged positions; in seek mode it broadcasts "seekChanged", otherwise it moves the
     * bar, which calls back here and stops at the duplicate check.
     */
    private void seekPosition() {
        if( nLastSeekPosition == nPosition) return;
        nLastSeekPosition = nPosition;
        if( DataMain.instance().getSeekMode() != 0 ) {
            Log.i(TAG, "nPosition: " + nPosition);
            action("seekChanged", nPosition);
        }else
            mSeekBar.setProgress((int) nPosition);
    }


    private boolean isNative(){
        return false;
    }

    /**
     * Hides the preview; the continue event depends on isNative.
     */
    private void restoreState() {
            action("hidePreview", 0);
            if( isNative() ) action("continuePlaySeek", storePosition);
    }


    /**
     * Handles key-down events only while the bar is shown and focused, and returns true when the
     * key is consumed. Back or Escape cancels an active seek, or else hides the controls. Down
     * asks for the list. Center or Enter toggles play outside seek mode, or else confirms the
     * seek.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

       if(event.getAction() != KeyEvent.ACTION_DOWN ) return false;

        if (!bShow ) return false;

        if( mSeekBar.isFocused() ) {

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    if( DataMain.instance().getSeekMode() != 0 ) {
                        DataMain.instance().setSeekMode(0);
                        restoreState();
                        return true;
                    }
                    action("hideSeek", 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_UP:
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    action("needSelectList",0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    Log.i(TAG, "VodPlayerEXOFragment:"+DataMain.instance().getSeekMode());
                    if( DataMain.instance().getSeekMode() == 0 ) {
                        action("togglePlay",0);
                        return true;
                    } else {
                        if( isNative() ) {
                            action("continuePlaySeek", nPosition);
                        } else
                            playNew(true);                            // END_SEEK

                    }
                    return true;
            }
        } else
            return false;
        return false;
    }

    @Override
    public boolean focus() {
        return mSeekBar.requestFocus();
    }
}
