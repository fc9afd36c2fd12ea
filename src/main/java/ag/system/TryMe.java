package ag.system;

import android.util.Log;

/**
 * Start-up hook of the application; it only marks the start in the log.
 */
public class TryMe {

    public static void init() {
        Log.i("TryMe", "init");
    }
}
