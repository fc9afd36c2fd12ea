/*
 * Full-screen promotion taken from the promo extra; the screen closes at once if the extra is
 * missing. A text promotion shows its title and trimmed description. An image promotion loads src
 * into a button that closes the screen when clicked. D-pad up and down start or stop a scroller
 * that moves the description one pixel every 50 ms through a handler. On each step, fade shadows
 * at the top and bottom are shown or hidden.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class PromoActivity extends EventsActivity {

    private static final String TAG = "PromoActivity";
    /**
     * Current vertical scroll offset in pixels passed to scrollTo, not a line index; it stays at 0
     * or above.
     */
    private int LineNumber = 0;
    /**
     * Scroll direction: 1 moves down, -1 moves up, 0 means stopped.
     */
    private int dx = 1;
    private TextView mTextAgreement;
    private RelativeLayout shadowUp;
    private RelativeLayout shadowDown;
    private final Handler mScrollHandler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in scrollText can cancel the pending tick.
     */
    private final Runnable mScrollRunnable = this::scrollText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_promo);
        // init_count is read and then incremented, so each opening of this screen sends the next
        // count.
        Metrics.page("promo", init_count++);

        ImageButton imageView = (ImageButton) findViewById(R.id.imageMain);
        mTextAgreement = (TextView) findViewById(R.id.description);
        shadowUp = (RelativeLayout) findViewById(R.id.fideUp);
        shadowDown = (RelativeLayout) findViewById(R.id.fideDown);
        Destination promotion = (Destination) getIntent().getSerializableExtra("promo");
        if (promotion == null) {
            finish();
            return;
        }
        Log.i(TAG, "promotion.type: " + promotion.type);
        // A type other than text or image shows neither view.
        switch (promotion.type) {
            case "text":
                findViewById(R.id.textMain).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.description)).setText(promotion.description.trim());
                ((TextView) findViewById(R.id.title)).setText(promotion.title);
                break;
            case "image":
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(view -> finish());
                Glide.with(imageView.getContext()).asBitmap().load(promotion.src).into(imageView);
                break;
        }
    }

    @Override
    public void call(String fun, long l, JObject o) {
        super.call(fun, l, o);
    }

    /**
     * One scroll step. Removing pending callbacks first keeps at most one tick queued. Downward
     * movement stops at line count times 24 pixels, so 10 lines stop at 240. Upward movement is
     * clamped at 0 and stops there. While dx is not 0 the next tick is posted after 50 ms.
     */
    private void scrollText() {
        mScrollHandler.removeCallbacks(mScrollRunnable);

        if (dx > 0) {
            if (LineNumber < mTextAgreement.getLineCount() * 24) {
                LineNumber++;
                mTextAgreement.scrollTo(0, LineNumber);
            } else
                dx = 0;
        }

        if (dx < 0) {
            LineNumber--;
            if (LineNumber < 0) {
                LineNumber = 0;
            }
            mTextAgreement.scrollTo(0, LineNumber);
            if (LineNumber == 0) {
                dx = 0;
            }
        }

        if (dx != 0)
            mScrollHandler.postDelayed(mScrollRunnable, 50);
        // The top shadow shows once the offset reaches scaleVal(50), and the bottom shadow shows
        // while the remaining distance is at least that. If scaleVal(50) came to 50, 10 lines at
        // offset 200 leave 40 and hide the bottom shadow.
        shadowUp.setVisibility(LineNumber < GlobalVar.scaleVal(50) ? View.GONE : View.VISIBLE);
        shadowDown.setVisibility(mTextAgreement.getLineCount() * 24 - LineNumber < GlobalVar.scaleVal(50) ? View.GONE : View.VISIBLE);
    }

    /**
     * On key down, pressing opposite to the current direction stops scrolling, and pressing again
     * starts the new direction. Down while stopped or moving down sets dx to 1, and at the end
     * scrollText resets it to 0 at once. Both D-pad keys are consumed; all other keys and key-up
     * events go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;

        boolean down = KeyEvent.ACTION_DOWN == event.getAction();
        if (down) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (dx < 0)
                        dx = 0;
                    else
                        dx = 1;
                    scrollText();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (dx > 0)
                        dx = 0;
                    else
                        dx = -1;
                    scrollText();
                    handled = true;
                    break;
            }
        }

        if (handled)
            return true;

        if (super.dispatchKeyEvent(event)) {
            return true;
        } else {
            return false;
        }
    }

}
