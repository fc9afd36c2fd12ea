package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root layout of a frame. Activities pass keys to the Common views above the focused view; this
 * one hands them, and focus and event calls, to the frame that owns it first.
 */
public class FrameBaseLayout extends FrameLayout implements Common {
    public Common owner;

    public FrameBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void call(String event, long type, JObject data) {
        if (owner != null)
            owner.call(event, type, data);
    }

    private boolean inOwner, passed;

    /** A dialog owner sends the key back down its window to here: that second pass goes to the children, once. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (inOwner) {
            passed = true;
            return super.dispatchKeyEvent(event);
        }
        if (owner == null) return super.dispatchKeyEvent(event);
        inOwner = true;
        passed = false;
        boolean done;
        try {
            done = owner.dispatchKeyEvent(event);
        } finally {
            inOwner = false;
        }
        return done || !passed && super.dispatchKeyEvent(event);
    }

    @Override
    public boolean focus() {
        return owner != null && owner.focus();
    }
}
