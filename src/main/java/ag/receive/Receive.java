/*
 * Loads the native library named receive and starts its main thread through a native call. The
 * load is tried once when the class initializes, and reloadLibrary repeats the attempt on demand.
 * A failed load is logged and shown as an error toast instead of being thrown. start wraps the
 * native entry point so that a missing native method, or any exception, becomes the network error
 * message sent to the global error handler.
 */
package ag.receive;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.common.tools.GlobalVar;

import android.util.Log;

import es.dmoral.toasty.Toasty;

/**
 * Получение данных
 *
 */
public class Receive {
    private final static String TAG = Receive.class.getSimpleName();

    static {
        try {
            // Runs on first use of the class, so it happens before start can reach
            // startMainThread; the catch stops a load failure from breaking class initialization.
            System.loadLibrary("receive");
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            Log.i(TAG, "receive not load");
            if (ex.getMessage() != null)
                Toasty.error(a24hApplication.getSelf().getApplicationContext(), ex.getMessage()).show();
            else
                Toasty.error(a24hApplication.getSelf().getApplicationContext(), "receive  not load").show();
        }
    }

    public static void reloadLibrary() {
        try {
            System.loadLibrary("receive");
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            if (ex.getMessage() != null) {
                Toasty.error(a24hApplication.getSelf().getApplicationContext(), ex.getMessage()).show();
            } else {
                Toasty.error(a24hApplication.getSelf().getApplicationContext(), "receive not load").show();
            }
        }
        // Logged even when the load above failed, so this line alone does not show that the
        // library is present.
        Log.i(TAG, "reloadLibrary - loaded");
    }

    public static void start() {
        try {
            startMainThread();
        } catch (UnsatisfiedLinkError er) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own branch; both
            // branches report the same network error text.
            GlobalVar.GlobalVars().error(new Message(new Message.Error(a24hApplication.getSelf().getResources().getString(R.string.error_network))), 3L);
        } catch (Exception er) {
            GlobalVar.GlobalVars().error(new Message(new Message.Error(a24hApplication.getSelf().getResources().getString(R.string.error_network))), 3L);
        }
    }


    /**
     * Implemented in the native library; calling it without a successful load throws
     * UnsatisfiedLinkError, which start catches.
     */
    public static native void startMainThread();

}
