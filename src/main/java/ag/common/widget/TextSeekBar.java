package ag.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the VOD controls; its thumb is shown or hidden through getSeekBarThumb().
 */
public class TextSeekBar extends SeekBar {

    public TextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return getThumb();
    }
}
