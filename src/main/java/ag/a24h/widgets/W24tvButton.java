/*
 * A Button that applies the same look from every constructor: a semibold font from the app assets,
 * mixed-case text, a private copy of the welcome background drawable, the label colour, centred
 * text and, where supported, no state-list animation.
 */
package ag.a24h.widgets;

import ag.a24h.R;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

@SuppressWarnings("unused")
public class W24tvButton extends Button {

    public W24tvButton(Context context) {
        super(context);
        initStyle(context);
    }

    public W24tvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyle(context);
    }

    public W24tvButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStyle(context);
    }

    private void initStyle(final Context context) {
        try {
            this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf"));
            this.setAllCaps(false);
            Drawable d = context.getResources().getDrawable(R.drawable.button_background_welcome);
            // Mutating gives this button its own drawable state, so state changes here do not show
            // on other views that use the same drawable resource.
            d.mutate();
            setBackground(d);
            // setStateListAnimator exists only from API 21. Setting it to null removes the default
            // press and elevation animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setStateListAnimator(null);
            this.setTextColor(context.getResources().getColor(R.color.textLabel));
            this.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
            this.setGravity(Gravity.CENTER);
        } catch (java.lang.NoSuchMethodError e) {
            e.printStackTrace();
        }
    }


}
