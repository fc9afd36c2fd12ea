/*
 * Hosts the EPG screen as a dialog and keeps its header in step with broadcast event strings.
 * onEvent swaps the header text between two labels, hides it or refreshes the clock.
 * dispatchKeyEvent offers each key to the channel-number view first, then closes on Back, then
 * defers to the parent. show replaces the window animation and keeps the old one in storeAnimation
 * for dismiss to put back, so show is expected to run before dismiss. show and dismiss announce
 * the dialog with "show_epg" and "hide_epg" and report the page to Metrics.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class EpgDialog extends EventDialog {
    public static long TimeDelay = 100;
    /**
     * Time in milliseconds of the last clock refresh; starting at 0 makes the first showDate call
     * always update.
     */
    private long lastTime = 0;
    private TextView titleChannel;
    private View channelNumber;
    /**
     * Window animation saved by show and restored by dismiss; it stays 0 if dismiss runs without a
     * prior show.
     */
    private int storeAnimation = 0;

    // Конструктор
    public EpgDialog( EventsHandler activity) {
        super(activity, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        setContentView(R.layout.dialog_epg);

        titleChannel = findViewById(R.id.titleChannel);
        channelNumber = findViewById(R.id.Epg_Number_fragment);

    }

    /**
     * The check is strictly greater than 60000 ms. After a refresh at time t, a call at t+30 s
     * does nothing and a call at t+61 s redraws the clock. The clock text is only set when the
     * layout has a timerChannel view.
     */
    private void showDate(){
        // показываем текущее время не чаще, чем раз в минуту
        if( System.currentTimeMillis() - lastTime > 60 * 1000 ){
            lastTime = System.currentTimeMillis();
            String out = TimeFunc.dataShort().format(System.currentTimeMillis());
            if ( findViewById(R.id.timerChannel)  != null)
                ((TextView) findViewById(R.id.timerChannel)).setText(out);
        }
    }

    @Override
    protected void onEvent(String event, long param, Intent intent) {
        super.onEvent(event, param, intent);

        // Events not listed here leave the header unchanged; "progress" only drives the throttled
        // clock.
        switch (event){
            case "progress":{
                showDate();
            }
            break;
            case "epg_select_channel":{
                // переключение канала для EPG
                findViewById(R.id.titleChannel).setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.schedule_edit);
                break;
            }
            case "hide_category":
            case "show_channels_focus":
            case "return_channel":{
                titleChannel.setVisibility(View.VISIBLE);
                titleChannel.setText(R.string.channel_edit);
                break;
            }

            case "show_category":
            case "categorie_focus":{
                titleChannel.setVisibility(View.GONE);
                break;
            }
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the channel-number view consumes is handled entirely there, and that view is
        // raised above its siblings so typed digits stay visible.
        if ( channelNumber.dispatchKeyEvent(event)){
            channelNumber.bringToFront();   // Ввод номера канала
            return true;
        }
        boolean action = false;
        // Only the key-down of Back closes the dialog. The matching key-up falls through to the
        // parent handler.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event)) {
            // по кнопке "назад" закрываем диалог
            dismiss();
            action = true;
        }

        if ( ! action) {
            if ( !super.dispatchKeyEvent(event))
                return false;
        }
        return true;
    }

    @Override
    public void show() {
        // Returns without showing when the owning activity is finishing, so no window is opened
        // for it and "show_epg" is not sent.
        if (activity.getActivity().isFinishing())
            return;

        Window window = getWindow();
        if ( window != null) {
            window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            // запоминаем исходную анимацию окна
            storeAnimation = window.getAttributes().windowAnimations;
            // The animation is swapped before super.show so the opening transition already uses
            // the EPG style.
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
        }

        super.show();

        DialogTools.setAlertDialog(this);

        action( "show_epg", 0, null);

        Metrics.page( "play_epg", 0 );
    }


    @Override
    public void cancel() {
        // Android's Dialog.cancel also dismisses the dialog, so the overridden dismiss runs as
        // well, and backPage is reported after that.
        super.cancel();
        Metrics.backPage( 0 );
    }

    @Override
    public void dismiss() {
        // WindowManager can throw IllegalArgumentException when the dialog's view is no longer
        // attached. Here that is logged and "hide_epg" is then not sent.
        try{
            Window window = getWindow();

            if (window != null) {
                window.setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
                // восстанавливаем исходную анимацию окна
                window.getAttributes().windowAnimations = storeAnimation;
            }
            super.dismiss();
            action( "hide_epg", 0, null);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }

    }
}
