/*
 * Shows a title and an HTML text passed in the intent. After 5 seconds the text scrolls down one
 * pixel every 50 ms until it reaches the end. D-pad up and down stop the scroll, or start it in
 * that direction, by calling scrollText directly. The same method reposts itself through the
 * handler and updates the top and bottom shadows. The back button finishes the screen.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends EventsActivity {

    private final static String TAG = "InfoActivity";
    private TextView mTextAgreement;
    /**
     * Vertical scroll offset passed to scrollTo, in pixels.
     */
    private int LineNumber = 0;
    /**
     * Scroll direction: 1 is down, -1 is up, 0 is stopped.
     */
    private int dx=1;
    private final Handler mScrollHandler = new Handler();
    private final Runnable mScrollRunnable = this::scrollText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Metrics.page("info"+getIntent().getStringExtra("type"), getIntent().getLongExtra("id", 0));

        mTextAgreement = (TextView) findViewById(R.id.agreements);

        String data = getIntent().getStringExtra("title");
        if(data!=null){
            ((TextView) findViewById(R.id.title)).setText(data);
        }
        data = getIntent().getStringExtra("text");
        if(data!=null){
            // Newlines become <br /> because Html.fromHtml treats plain newlines as whitespace.
            data=data.replace("\n", "<br />");
            Spanned html=Html.fromHtml(data);
            if(html!=null){
                mTextAgreement.setText(html);
            }
        }



        findViewById(R.id.btnBack).setOnClickListener(view -> next());

        // The first automatic step runs 5000 ms after creation.
        mScrollHandler.postDelayed(mScrollRunnable, 5000);

    }

    private void next() {
        Metrics.event("ok",0);
        finish();
    }

    private void scrollText() {
        // A delayed callback can still fire after the activity is destroyed.
        if(isDestroyed()){
            return;
        }

        if(dx>0) {
            // Moves down while offset plus view height plus 30 is below the full text height.
            // Example: 40 lines of 20 px is 800 px; with a 500 px view the scroll stops at offset
            // 270.
            if(LineNumber+mTextAgreement.getHeight()+30 < mTextAgreement.getLineCount()*mTextAgreement.getLineHeight()) {
                mTextAgreement.scrollTo(0, ++LineNumber);
            }else
                dx=0;
        }

        if(dx<0) {
            // Moving up clamps the offset at 1, and reaching 1 stops the scroll.
            if(--LineNumber<1) LineNumber=1;
            if(LineNumber==1)
                dx=0;
            else
                mTextAgreement.scrollTo(0, LineNumber);
        }

        // Clears any pending step before reposting, so key-driven calls never leave two loops
        // running.
        mScrollHandler.removeCallbacks(mScrollRunnable);
        if(dx!=0){
            mScrollHandler.postDelayed(mScrollRunnable, 50);
        }

        // The top shadow shows once the offset passes scaleVal(3). The bottom shadow hides when
        // the remaining text fits within the view plus scaleVal(80).
        findViewById(R.id.shadow_up).setVisibility(LineNumber<GlobalVar.scaleVal(3)?View.GONE:View.VISIBLE);
        Log.i(TAG, "pos:"+(LineNumber+GlobalVar.scaleVal(3))+" len:"+mTextAgreement.getLineCount()*mTextAgreement.getLineHeight());
        findViewById(R.id.shadow_down).setVisibility(LineNumber+mTextAgreement.getHeight()+GlobalVar.scaleVal(80)>mTextAgreement.getLineCount()*mTextAgreement.getLineHeight()?View.GONE:View.VISIBLE);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean processed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up while scrolling down stops the scroll; otherwise it starts scrolling up.
                    // Down mirrors this.
                    if(dx>0)dx=0; else dx=-1;
                    processed = true;
                    scrollText();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(dx<0)dx=0; else dx=1;
                    processed = true;
                    scrollText();
                    break;
            }
            Log.i(TAG, "key:" + event.getKeyCode()+" key:"+dx);
        }

        // Reports the key as handled if this method or the superclass handled it.
        if (!processed && !super.dispatchKeyEvent(event)) {
            return false;
        }

        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to the back button each time the screen resumes.
        findViewById(R.id.btnBack).requestFocus();
    }
}
