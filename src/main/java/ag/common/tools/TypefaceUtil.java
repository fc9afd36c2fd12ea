package ag.common.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class TypefaceUtil {

    /**
     * Replaces one of Typeface's static defaults (e.g. "SANS_SERIF", "DEFAULT") with a font from
     * the assets, so views that use that default draw with it.
     */
    public static void overrideFont(Context context, String defaultFont, String assetPath) {
        try {
            Field field = Typeface.class.getDeclaredField(defaultFont);
            field.setAccessible(true);
            field.set(null, Typeface.createFromAsset(context.getAssets(), assetPath));
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            Log.i("TypefaceUtil", "font " + defaultFont + ": " + e);
        }
    }
}
