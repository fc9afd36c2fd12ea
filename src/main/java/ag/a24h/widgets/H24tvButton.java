/*
 * A Button subclass whose three constructors all apply one shared style. The style sets the
 * OpenSans semibold font, turns off all-caps, uses a mutated settings_menu background, centres the
 * text unless the alignment is text-start, and sets the button_24h colour state list. Errors from
 * the font lookup, and the caught lookup errors for the drawable and colours, print a trace and
 * the constructor goes on, leaving the other settings in place.
 */
package ag.a24h.widgets;

import ag.a24h.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import androidx.annotation.NonNull;

public class H24tvButton extends Button {
    public H24tvButton(Context context) {
        super(context);
        initStyle(context);
    }

    public H24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context);
    }

    public H24tvButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyle(context);
    }

    private void initStyle(@NonNull Context context) {
        try {
            Typeface typ;
            // Resources.getFont needs API 26 or later, so older devices load the same font from
            // the app's assets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                typ = context.getResources().getFont(R.font.opensans_semibold);
            else
                typ = Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
            setTypeface(typ);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        setAllCaps(false);
        try {
            Drawable myTexture = context.getResources().getDrawable(R.drawable.settings_menu);
            // mutate gives this button its own drawable state, so its changes do not reach other
            // views that use the same resource.
            myTexture.mutate();
            setBackground(myTexture);

            // Text-start alignment, for example from XML attributes, is left as it is; any other
            // alignment is replaced with centring by gravity.
            if (this.getTextAlignment() != TEXT_ALIGNMENT_TEXT_START){
                this.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
                this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            // A colour state list lets the text colour change with the button's state.
            setTextColor(getResources().getColorStateList(R.color.button_24h));
        } catch (NullPointerException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
