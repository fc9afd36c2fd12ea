/*
 * Replaces the named typefaces with bundled font files through TypefaceUtil and sets Toasty
 * defaults. A caught linkage or verification error leaves earlier overrides in place and skips the
 * rest.
 */
package ag.common.wrapper;

import ag.common.tools.GlobalVar;
import ag.common.tools.TypefaceUtil;
import ag.common.tools.WinTools;

import android.graphics.Typeface;

import es.dmoral.toasty.Toasty;

public class ToastyWrapper extends Wrapper {
    private static final String TAG = FirebaseWrapper.class.getName();

    public static void init() {
        try {
            TypefaceUtil.overrideFont(WinTools.getContext(), "SANS_SERIF", "fonts2/OpenSans-Semibold.ttf");
            TypefaceUtil.overrideFont(WinTools.getContext(), "SERIF", "fonts2/OpenSans-Regular.ttf");
            TypefaceUtil.overrideFont(WinTools.getContext(), "DEFAULT", "fonts2/OpenSans-Regular.ttf");

            // The text size is 14 passed through GlobalVar.scaleVal, and toasts use SANS_SERIF,
            // which the first override remapped.
            Toasty.Config.getInstance()
                    .tintIcon(true) // optional (apply textColor also to the icon)
                    .setTextSize(GlobalVar.scaleVal(14)) // optional (in sp)
                    .setToastTypeface(Typeface.SANS_SERIF) // optional
                    .apply();


        } catch (NoSuchFieldError | NoSuchMethodError | VerifyError | NoClassDefFoundError e) {
            e.printStackTrace();
        }

    }

}
