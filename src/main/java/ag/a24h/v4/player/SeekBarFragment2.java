/*
 * Turns remote-control keys on the seek button into a seek cursor held in milliseconds, and into
 * playback commands sent as actions. Progress events move the cursor while DataMain's seek mode is
 * 0. The first left or right press snaps the cursor to a 10-second mark and sets mode -2. Later
 * presses step it by dx seconds, and initDx grows dx while the same key keeps being pressed. Each
 * move broadcasts "seekChanged" and "showGuide" in seconds. A click toggles pause when mode is 0;
 * otherwise it goes through playNew, which resets the mode and guide before playing at the preview
 * time.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.epg.EpgDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/** Управляем временем в контент шкале перемотки.
 */
public class SeekBarFragment2 extends Base24hFragment {
    private static final String TAG = "SeekBarFragment2";
    private Button mSeekBar;
    /**
     * Seek cursor in epoch milliseconds, compared directly with System.currentTimeMillis().
     */
    private long nProgressTime = 0;
    private Channel mChannel;
    /**
     * True while the player controls are shown. Keys and clicks are ignored while it is false.
     */
    private boolean contortsIsVisible = false;
    protected Schedule schedule;
    /**
     * Held in seconds, from the "previewTime" event. playNew compares it with the wall clock in
     * seconds.
     */
    private long nPlayTime = 0; // время воспроизведения
    private long visibleTime = 0; // время когда мы отобразили кнопку перемотки для проверки нажата ли кнопка хотел возобновить вопсроизведение а не пауза/продолжить

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_v4_seek_bar, container, false);

        mSeekBar = mMainView.findViewById(R.id.seekBar);

        // Returning true consumes the long press, so Android does not also deliver a click.
        mSeekBar.setOnLongClickListener(v -> {
            Log.i(TAG, "onLongClick");
            action("seek_bar_long", 0);
            return true;
        });
        mSeekBar.setOnClickListener(v -> {
            seekClick();
        });

        // init sets a listener on mSeekBar, so it must run after the button is found.
        init();
        return mMainView;
    }

    /**
     *Обработка клика по полю перемотки
     * */
    private void seekClick(){
        // A click ends any accelerated run of presses.
        intLastTime = 0;
        if( errorShow() ) return;
        if( !contortsIsVisible ) return;
        // A click within 500 ms of the controls being shown or hidden is ignored, so the press
        // that opened them does not also act.
        if(System.currentTimeMillis() - visibleTime< 500) return;

        if( DataMain.instance().getSeekMode() == 0 ) {// не в режиме перемотки, сделаем клик паузу
            Log.i(TAG, "togglePlay contortsIsVisible:" + contortsIsVisible + " time:"+ (System.currentTimeMillis() - visibleTime));
            action("togglePlay", 0);
        } else {
            // Resets the step before leaving seek mode.
            dx = 10;
            playNew();
        }
    }

    @Override
    protected void init() {
        super.init();
        // Whenever the button regains focus, the next arrow press starts a fresh seek from the
        // playback position.
        mSeekBar.setOnFocusChangeListener((v, hasFocus) -> {
            if( hasFocus ) {
                DataMain.instance().setSeekMode(0);     // ресет режим перемотки в начальное значение
            }
        });
    }

    @Override
    protected void onEvent(String name, long param, Intent data) {
        super.onEvent(name, param, data);
        switch (name) {
            case "guideUpdate":
                schedule = DataMain.instance().getGuide();
                break;
            case "previewTime":
                nPlayTime = param;
                break;
            case "progress":
                // Playback progress, in milliseconds, moves the cursor only outside seek mode, so
                // it does not undo the user's seek.
                if( DataMain.instance().getSeekMode() == 0 ) nProgressTime = param;
                break;

            case "hideCatalog":
                mSeekBar.requestFocus();
                break;
            case "play_now":
                seekClick();
                break;
            case "showPlayerControlsSeek":
            case "showPlayerControls":
                // param doubles as a retry count. After a failed focus request the event is
                // reposted with param + 1 after 100 ms while param is below 10. A value of 20
                // never takes focus.
                if (param != 20 ) {// 20 не отправляем на сик
                    if (!(mSeekBar.requestFocus() && mSeekBar.isFocused())) {
                        if( param < 10 ) {
                            //видим если не хватило таймаута на фокус для seek
                            new Handler().postDelayed(() -> action("showPlayerControlsSeek", param + 1), 100 );
                        }
                    }
                }
                break;
            case "focusVideo":
                // повторяем, пока seekbar не получит фокус
                if( ! mSeekBar.requestFocus() ){
                    // Retries every 50 ms, with no limit, until requestFocus succeeds.
                    new Handler().postDelayed(() -> action("focusVideo", 0), 50);
                }
                break;
            case "channel":
                //param = channel_id
                mChannel = DataMain.instance().get( param );
                intLastTime = 0;
                break;
            case "focusSeek":
                // Retries every 10 ms, with no limit, while the button neither takes nor holds
                // focus.
                if (!mSeekBar.requestFocus() ) {
                    if (!mSeekBar.isFocused()) {
                        //видим если не хватило таймаута на фокус для seek
                        new Handler().postDelayed(() -> action("focusSeek", 0), 10 );
                    }
                }
                break;
            case "seek_bar_state":
                // Any nonzero param means the controls are shown. The time is recorded on both
                // show and hide and feeds the 500 ms guard in seekClick.
                contortsIsVisible = param != 0;
                mSeekBar.setEnabled(contortsIsVisible);
                if( contortsIsVisible ) action("focusSeek", 0);
                Log.i(TAG, "contortsIsVisible:" + contortsIsVisible );
                visibleTime = System.currentTimeMillis();
                Log.i(TAG, "visibleTime:" + visibleTime);
                break;
        }
    }

    /**
     * Leaves seek mode and clears the guide before starting playback, and broadcasts the change so
     * listeners refresh.
     */
    private void playNew(){
        action("pause", 0);
        DataMain.instance().setSeekMode(0);
        DataMain.instance().setGuide(null);
        action("guideUpdate", 0);
        action("pbLoading", 1);
        // A preview time within 30 s of now counts as live, so playback restarts from 0 and keeps
        // the guide-live flag. Otherwise both live flags are cleared and the archive plays from
        // nPlayTime. For example, now 1000 and nPlayTime 980 gives 20, which is below 30, so the
        // first branch runs.
        if ((System.currentTimeMillis() / 1000) - nPlayTime < 30) {
            mChannel.playBack(0, Channel.bPlaybackGuideLive, true, false, null);
        } else {
            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = false;
            mChannel.playBack( nPlayTime, true, false, false, null);
        }
    }

    /**
     * Start, in milliseconds, of the current run of presses of one key. 0 means no run.
     */
    private long intLastTime = 0;
    private int lastKey=0;
    /**
     * Seek step in seconds.
     */
    private int dx=10;
    private long lastTimeClick=0;
    /**
     * A run continues while the same key is pressed with gaps of at most 1000 ms. A different key
     * or a longer gap resets the step to 10 s and starts a new run.
     */
    private void initDx( KeyEvent event ){

        long ct = System.currentTimeMillis();
        if(lastKey!=event.getKeyCode()){  // нажали другую кнопку
            lastKey=event.getKeyCode();
            dx=10;
            intLastTime = 0;
        }else if(ct-lastTimeClick>1000){  // нажатие на одну и ту же кнопку с интервалом, если не нажали в пределах 1 сек
            dx=10;
            intLastTime = 0;
        }
        lastTimeClick=ct;

        // шаг перемотки растёт, пока кнопку держат в одном направлении
        if( intLastTime == 0 ) intLastTime = ct;
        long diff = ct - intLastTime;

        // The thresholds are checked in order and the last one met wins. A run held for 55 s gives
        // 30 s steps, and one held past 100 s gives 60 s.
        if(diff>20000)dx=20;
        if(diff>50000)dx=30;
        if(diff>70000)dx=40;
        if(diff>80000)dx=50;
        if(diff>100000)dx=60;
        Log.i(TAG, "diff time:" + diff + " seek dx:" + dx );
    }

    private long lastTimePress = 0;
    private long showErrors = 0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled. Other actions return false and stay unconsumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + "contortsIsVisible:" + contortsIsVisible );
        if( ! contortsIsVisible ) return false;
        
        Log.i(TAG, "dispatchKeyEvent");
        // The step is updated for every key before any branch runs, so the case handlers read the
        // new dx.
        initDx(event);
        if ( mSeekBar.isFocused()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    intLastTime = 0;
                    return true;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    intLastTime = 0;
                    if( DataMain.instance().getSeekMode() != 0 ) { // в режиме перемотки скинем
                        DataMain.instance().setSeekMode(0);
                        action("endSeek", 0);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    // With an activity attached and the resource flag set, these media keys break
                    // out and go to super. Otherwise they fall through and seek like the right
                    // arrow.
                    if (getActivity() != null && getResources().getBoolean(R.bool.using_play_button_forChannels))
                        break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    action("clear_idle", 0);

                    // Presses closer together than EpgDialog.TimeDelay are consumed without moving
                    // the cursor.
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay)
                        return true;
                    lastTimePress = System.currentTimeMillis();

                    if (mChannel == null) return super.dispatchKeyEvent(event);
                    if (errorShow()) return true;

                    // почти в прямом эфире, вперёд перематывать некуда
                    if (Math.abs(nProgressTime - System.currentTimeMillis()) < 5000) {
                        return true;
                    }

                    if ( DataMain.instance().getSeekMode() == 0) {
                        long rounded = nProgressTime / 10000 * 10000;  // округляем вверх до 10 секунд
                        // For example, 1,000,012,345 ms rounds to 1,000,010,000. That is below the
                        // value, so the cursor becomes 1,000,020,000.
                        nProgressTime = rounded < nProgressTime ? rounded + 10000 : rounded;
                        Log.i(TAG, "Right:" + TimeFunc.dateFormat().format( nProgressTime) );
                        DataMain.instance().setSeekMode(-2);    // в режим предпросмотра
                    }  else {
                        nProgressTime += dx * 1000;
                    }

                    // The cursor never passes the current wall-clock time.
                    if (nProgressTime > System.currentTimeMillis() ){
                        nProgressTime = System.currentTimeMillis();
                    }

                    Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format( nProgressTime ) );
                    // Both actions carry seconds.
                    action("seekChanged", nProgressTime / 1000);
                    action("showGuide", nProgressTime / 1000);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    intLastTime = 0;
                    action("mooreGuide", 1);
                    // Asks for more guide and returns false, so the key stays unconsumed.
                    return false;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    Log.i(TAG, "KEYCODE_ENTER");
                    return false;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (getActivity() != null && getResources().getBoolean(R.bool.using_play_button_forChannels))
                        break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    action("clear_idle", 0);

                    if( System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay ) return true;
                    lastTimePress = System.currentTimeMillis();

                    if( mChannel == null ) return super.dispatchKeyEvent(event);
                    if( errorShow() ) return true;
                    // While the cursor is less than 10 s after the start of the programme returned
                    // by firstActive, rewinding stops and the key passes to super.
                    Schedule shed = mChannel.firstActive();
                    if( shed != null && shed.timestamp + 10 > nProgressTime / 1000 ) {
                        // первые 10 сек
                        return super.dispatchKeyEvent(event);
                    }

                    if( DataMain.instance().getSeekMode() == 0) {
                        // Truncates down to a 10-second mark in milliseconds, so rounded never
                        // exceeds the cursor. For example, 1,000,012,345 becomes 1,000,010,000.
                        long rounded = nProgressTime / 1000 / 10 * 10000;
                        nProgressTime = rounded > nProgressTime ? rounded - 10000 : rounded;
                        // If the cursor is still within 30 s of now, it steps back a further 30 s,
                        // so a first press near live moves by at least 30 s.
                        if (System.currentTimeMillis() - nProgressTime < 30000 ) {
                            nProgressTime -= 30000;
                        }
                        DataMain.instance().setSeekMode(-2);     // в режим предпросмотра
                    } else {
                        // Later presses step back dx seconds.
                        nProgressTime -= dx * 1000;
                    }

                    Log.i(TAG, "seekChanged:" + nProgressTime + " date:" + TimeFunc.timeShort().format( nProgressTime ) );
                    action("seekChanged", nProgressTime / 1000);
                    action("showGuide", nProgressTime / 1000);
                    return true;
                default:
                    // Any other key ends the accelerated run.
                    intLastTime = 0;
                    break;
            }
        } else {
            // While the controls are shown, a key that arrives without the button focused only
            // moves focus to it and is consumed.
            mSeekBar.requestFocus();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true for a channel with no archive at all. The toast appears at most once per 5 s,
     * but the method returns true every time, so callers still block the action.
     */
    private boolean errorShow(){
        if (mChannel != null && mChannel.archived_days == 0 && mChannel.real_archived_days == 0) {
            if( System.currentTimeMillis() - showErrors > 5000 && getContext() != null) {
                Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_LONG).show();
                showErrors = System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }


}
