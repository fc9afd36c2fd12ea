/*
 * Full-screen login step that shows agreement text fetched from a URL, auto-scrolls it, and moves
 * on to the phone-entry action when OK is pressed or the download fails. onCreate falls back to
 * the active network's agreement URL and to a default title when url or title is still null. It
 * then starts the download and schedules the first scroll tick after five seconds. All ticks go
 * through one handler and one runnable. Each tick removes any queued callback first, so only one
 * chain stays alive however often keys are pressed.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementLoginDialog extends EventDialog {

    protected static final String TAG = AgreementLoginDialog.class.getSimpleName();
    private TextView mTextAgreement;
    /**
     * url and title are protected so a subclass can set them before onCreate; null selects the
     * defaults.
     */
    protected String url;
    protected  String title ;
    private ScrollView scrollContainer;

    private int LineNumber = 0;
    private int dx = 1;
    private final Handler scrollHandler = new Handler();
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and drop the queued
     * tick.
     */
    private final Runnable scrollTask = this::scrollText;
    public AgreementLoginDialog(EventsActivity activity) {
        super(activity);
    }
    /**
     * Process-wide count of creations. Each onCreate reports the current value with the page
     * metric and then increments it.
     */
    public static long init_count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement_login);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        Metrics.page("agreement", String.valueOf(init_count++));

        Log.i(TAG, "url:" + url);
        // With no network loaded the URL becomes empty, and then nothing is downloaded into the
        // text view.
        if(url == null) {
            url = Users.network == null ? "" : Users.network.agreement;
        }
        mTextAgreement = (TextView) findViewById(R.id.agreements);
        scrollContainer = ((ScrollView) findViewById(R.id.scrollContainer));
        if(title == null) title = getContext().getString(R.string.settings_support_agreement);
        ((TextView) findViewById(R.id.mainTitle)).setText(title);
        if(!url.isEmpty()) {
            HTTPTransport http = new HTTPTransport();
            http.get(url, true, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String json) {
                    // Text with bare CR line breaks is normalized to CRLF
                    int a = json.split("\r").length;
                    int b = json.split("\n").length;
                    // Worked: "a\rb\rc" splits into 3 pieces on CR and 1 on LF, so every CR
                    // becomes CRLF. Text already in CRLF splits equally and is left alone. The
                    // result is then padded with one line break before it and two after it.
                    if (a > b)
                        json = json.replace("\r", "\r\n");
                    json = "\r\n" + json + "\r\n\r\n";
                    mTextAgreement.setText(json);
                }

                @Override
                public void onError(int code, Message m) {
                    // A failed download skips the agreement and moves on exactly as pressing OK
                    // does.
                    next();
                }
            });

        }

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            // Back hands over to WinTools.exitConfirm instead of closing this dialog itself.
            WinTools.exitConfirm();
        });
        findViewById(R.id.btnOk).setOnClickListener(v -> {
            next();
        });
        findViewById(R.id.btnOk).requestFocus();
        scrollHandler.postDelayed(scrollTask, 5000);
    }

    /**
     * Both OK and a failed download end here. A next metric is recorded, the EnterPhoneMain action
     * runs through the global runner with id 0 and no object, and the dialog closes.
     */
    private void next() {
        Metrics.event("next", 0);
        Intent r =  new Intent();
        action("EnterPhoneMain", 0, null);
        dismiss();
    }

    private void scrollText(){
        // Guards against a key press reaching scrollText before onCreate has found the scroll
        // view.
        if( scrollContainer == null) return;
        // Dropping the queued tick first means a key press that calls scrollText directly replaces
        // the pending tick rather than adding a second chain.
        scrollHandler.removeCallbacks(scrollTask);
        if(dx > 0 ) {
            // Downward scrolling stops at the text height, or when the ScrollView clamps scrollTo
            // and getScrollY falls behind LineNumber. In that case LineNumber is pulled back to
            // the real offset, so a later up press starts from it. Worked: at scrollY 800,
            // LineNumber becomes 801, scrollTo clamps to 800, and LineNumber returns to 800 with
            // dx 0.
            if (scrollContainer.getScrollY() < mTextAgreement.getHeight()) {
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber);
                if (scrollContainer.getScrollY() < LineNumber) {
                    LineNumber = scrollContainer.getScrollY();
                    dx = 0;
                }
            } else dx = 0;
        }
        if(dx < 0 ) {
            LineNumber--;
            if (LineNumber < 0) LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber);
            if(LineNumber == 0)
                dx = 0;
        }
        // A non-zero direction queues the next tick 50 ms later.
        if(dx != 0){
            scrollHandler.postDelayed(scrollTask, 50);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        boolean ret = false;


        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ret = true;

                    if(dx < 0 ){
                        dx = 0;
                    } else{
                        dx = 1;
                    }
                    scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    ret = true;
                    if(dx > 0 ){
                        dx = 0;
                    } else{
                        dx = -1;
                    }
                    scrollText();
                    break;
            }
        }
        return (ret || super.dispatchKeyEvent(event));
    }
}
