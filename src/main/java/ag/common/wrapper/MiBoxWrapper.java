/*
 * Adjusts platform media properties on one specific set-top-box model through its system control
 * service. initMiBox sets three properties to "1". restoreMiBox sets single and stream mode back
 * to "0" and leaves display mode at "1", so the two calls form a pair.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.os.Build;

import com.droidlogic.app.SystemControlManager;
import com.google.android.exoplayer2.util.Log;

public class MiBoxWrapper extends Wrapper {
    private final static String TAG = Wrapper.class.getName();

    public static void initMiBox(){
        // Both methods return early on any other model, or when no context is available.
        if (!android.os.Build.MODEL.equals("MIBOX3")) return;
        if (WinTools.getContext() == null) return;
        Log.i(TAG, "initMiBox");

        SystemControlManager mSystemControl;
        mSystemControl = new SystemControlManager(WinTools.getContext());
        mSystemControl.setProperty("media.omx.display_mode", "1");
        mSystemControl.setProperty("media.omx.single_mode","1");
        mSystemControl.setProperty("media.omx.stream_mode","1");
    }
    public static void restoreMiBox(){
        if (!android.os.Build.MODEL.equals("MIBOX3")) return;
        Log.i(TAG, "restoreMiBox");
        if (WinTools.getContext() == null) return;
        SystemControlManager mSystemControl;
        mSystemControl = new SystemControlManager(WinTools.getContext());
        mSystemControl.setProperty("media.omx.display_mode", "1");
        mSystemControl.setProperty("media.omx.single_mode","0");
        mSystemControl.setProperty("media.omx.stream_mode","0");
    }
}
