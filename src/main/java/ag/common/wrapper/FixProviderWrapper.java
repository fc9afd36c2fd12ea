/*
 * Holds the fix-provider string in a static field, which setFixProvider can override; otherwise
 * the value is read lazily from the fix_provider string resource.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.common.tools.WinTools;

import android.util.Log;

public class FixProviderWrapper {
    private static final String TAG = FixProviderWrapper.class.getCanonicalName();
    public static String FixProvider = null;

    public static void setFixProvider(String fix_provider) {
        FixProvider = fix_provider;
        Log.i(TAG, "FixProvider: " + FixProvider);
    }

    /**
     * While the field is null, the resource value is loaded and cached, so calling
     * setFixProvider(null) makes the next call fall back to the resource.
     */
    public static String getFixProvider() {
        if (FixProvider == null) {
            FixProvider = WinTools.getContext().getResources().getString(R.string.fix_provider);
        }
        return FixProvider;
    }

}
