/*
 * Full-screen dialog that downloads agreement text from a URL, shows it in a scroll view and then
 * auto-scrolls it one pixel per tick. onCreate loads the text only when setUrl gave a non-empty
 * URL before the dialog was created, and the load schedules the first scroll tick five seconds
 * later. scrollText reposts itself every 50 ms while dx is non-zero. The D-pad keys change dx and
 * restart the chain, and scrollPending stops a key press from starting a second chain while one
 * tick is queued. One button cancels and the other dismisses, and each records a metric.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementDialog extends EventDialog {

    private TextView mTextAgreement;
    private String url;
    private static final String TAG = AgreementDialog.class.getSimpleName();
    private ScrollView scrollContainer;

    /**
     * LineNumber is the scroll offset in pixels. dx is the direction: 1 down, -1 up, 0 stopped. It
     * starts at 1 so that the delayed first tick scrolls down.
     */
    private int LineNumber = 0;
    private int dx = 1;
    /**
     * True from the moment a scrollText call is posted until that call runs.
     */
    private boolean scrollPending = false;
    public AgreementDialog(EventsActivity activity) {
        super(activity);
    }


    /**
     * Must be called before the dialog is first shown, because onCreate reads url to decide
     * whether to load anything.
     */
    public void setUrl(String url){
        this.url = url;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        scrollContainer = ((ScrollView) findViewById(R.id.scrollContainer));
        mTextAgreement = (TextView) findViewById(R.id.agreements);
        Metrics.page("agreement_dialog", 0);
        Window window = getWindow();
        if (window != null) {
           window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // Cancel records a cancel metric, and through the base cancel also reaches dismiss.
        // Subscribe records success and dismisses, which reports the page as left.
        findViewById(R.id.settings_button).setOnClickListener(v -> {
            cancel();
        });
        findViewById(R.id.settings_subscribe).setOnClickListener(v -> {
            Metrics.event("success", 0);
            dismiss();
        });
        Log.i(TAG, "agreement: " + url);
        if(url != null && !url.isEmpty())
            loadText();
        findViewById(R.id.settings_subscribe).requestFocus();
    }

    private void loadText() {
        Log.i(TAG, "agreement: " + url);
        HTTPTransport http = new HTTPTransport();
        http.get(url, true, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                // Whitespace around the downloaded body is trimmed before display. An error
                // replaces the text only when the message carries an error message; otherwise the
                // text view is left unchanged.
                json = json.trim();
                mTextAgreement.setText(json);
            }

            @Override
            public void onError(int code, Message m) {
                if (m != null && m.error != null && m.error.message != null) {
                    mTextAgreement.setText(m.error.message);
                }
            }
        });
        // Auto-scrolling starts after a short pause
        scrollPending = true;
        // The first tick is scheduled whether or not the download has finished or succeeded.
        new Handler().postDelayed(this::scrollText, 5000);
    }


    private void scrollText(){
        scrollPending = false;
        // Worked: from offset 0, successive ticks scroll to 1, 2, 3 and so on every 50 ms until
        // the bottom is reached. Then dx becomes 0 and no further tick is posted.
        if(dx > 0 ) {
            // Scrolling down stops once the container can scroll no further.
            if (scrollContainer.canScrollVertically(1)) {
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber);
            } else dx = 0;
        }
        // Scrolling up clamps the offset at 0 and stops there, so an up press at the top ends with
        // dx at 0.
        if(dx < 0 ) {
            LineNumber--;
            if (LineNumber < 0) LineNumber = 0;
                scrollContainer.scrollTo(0, LineNumber);
                if(LineNumber == 0)
                    dx = 0;
        }
        // Once dx is 0 the chain ends with scrollPending false, so the next key press can start a
        // new chain.
        if(dx != 0){
            scrollPending = true;
            new Handler().postDelayed(this::scrollText, 50);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyAction = event.getAction();
        boolean ret = false;

        // A press against the current direction only stops; a second press starts the other way.
        // Each press calls scrollText only when no tick is pending, so one chain runs at a time.
        if (keyAction == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    ret = true;

                    if(dx < 0 ){
                        dx = 0;
                    } else{
                        dx = 1;
                    }
                    if (!scrollPending) scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    ret = true;
                    if(dx > 0 ){
                        dx = 0;
                    } else{
                        dx = -1;
                    }
                    if (!scrollPending) scrollText();
                    break;
            }
        }
        // Handled D-pad presses are consumed. Other keys go to the base dialog, which also
        // swallows digit presses.
        return (ret || super.dispatchKeyEvent(event));
    }


    @Override
    public void cancel() {
        // The metric is recorded before the base cancel. The base cancel goes on to dismiss, so
        // backPage is reported as well.
        Metrics.event("cancel", 0);
        super.cancel();
    }

    @Override
    public void dismiss() {
        Metrics.backPage(0);
        super.dismiss();
    }
}
