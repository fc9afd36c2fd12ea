// Stand-in for Toasty: coloured error/info toasts built on a plain android.widget.Toast.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    private static boolean tintIcon = true;
    private static int textSize = 0;
    private static Typeface typeface = null;

    public static Toast error(Context context, int message) { return error(context, context.getString(message)); }
    public static Toast error(Context context, CharSequence message) { return error(context, message, LENGTH_SHORT, true); }
    public static Toast error(Context context, CharSequence message, int duration) { return error(context, message, duration, true); }
    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration, Color.rgb(0xD5, 0x00, 0x00), withIcon ? android.R.drawable.ic_dialog_alert : 0);
    }

    public static Toast info(Context context, int message) { return info(context, context.getString(message)); }
    public static Toast info(Context context, int message, int duration) { return info(context, context.getString(message), duration); }
    public static Toast info(Context context, CharSequence message) { return info(context, message, LENGTH_SHORT); }
    public static Toast info(Context context, CharSequence message, int duration) {
        return make(context, message, duration, Color.rgb(0x3F, 0x51, 0xB5), android.R.drawable.ic_dialog_info);
    }

    /** Colour, icon, text size and typeface go onto the toast's own text view where the platform still gives one (not for text toasts of apps targeting API 30+). */
    private static Toast make(Context context, CharSequence message, int duration, int color, int icon) {
        Toast toast = Toast.makeText(context, message, duration);
        View view = toast.getView();
        TextView text = view == null ? null : view.findViewById(android.R.id.message);
        // Gives back the plain platform toast without colour or icon, unlike the library, which
        // inflates its own toast layout and sets it as the view.
        if (text == null) return toast;
        if (view.getBackground() != null) view.getBackground().mutate().setTint(color);
        text.setTextColor(Color.WHITE);
        if (textSize > 0) text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (typeface != null) text.setTypeface(typeface);
        if (icon != 0) {
            Drawable d = context.getResources().getDrawable(icon, null).mutate();
            if (tintIcon) d.setTint(Color.WHITE);
            text.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            text.setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
        }
        return toast;
    }

    public static class Config {
        private boolean tintIcon = Toasty.tintIcon;
        private int textSize = Toasty.textSize;
        private Typeface typeface = Toasty.typeface;

        public static Config getInstance() { return new Config(); }
        public Config tintIcon(boolean tint) { tintIcon = tint; return this; }
        public Config setTextSize(int sizeInSp) { textSize = sizeInSp; return this; }
        public Config setToastTypeface(Typeface font) { typeface = font; return this; }
        public void apply() {
            Toasty.tintIcon = tintIcon;
            Toasty.textSize = textSize;
            Toasty.typeface = typeface;
        }
    }
}
