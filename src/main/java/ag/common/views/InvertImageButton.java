package ag.common.views;

import ag.common.tools.WinTools;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Icon button that inverts its icon when focused: dark on focus, light otherwise.
 */
public class InvertImageButton extends ImageButton {

    public InvertImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void focus(boolean focus) {
        setColorFilter(new ColorMatrixColorFilter(focus ? WinTools.colorMatrixFocus2 : WinTools.colorMatrix));
    }
}
