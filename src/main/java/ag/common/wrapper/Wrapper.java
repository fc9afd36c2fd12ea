/*
 * Base class whose static init flag is shared by every subclass. setInit writes the flag and logs
 * the new value.
 */
package ag.common.wrapper;

import android.util.Log;

public class Wrapper {

    private static final String TAG = Wrapper.class.getName();
    protected static boolean init;

    public static void setInit(boolean init) {
        Wrapper.init = init;
        Log.i(TAG, "init: " + init);
    }
}
