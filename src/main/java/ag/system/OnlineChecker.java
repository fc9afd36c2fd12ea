/*
 * Watches network connectivity through a loop that reposts itself on a Handler, raising a network
 * error after repeated offline checks and, on recovery, clearing it and requesting a playback
 * restart. isOnline caches the ConnectivityManager on first use and answers true whenever the
 * state cannot be read. nCheckCounter ties the checks together: each offline check increments it,
 * and an online check resets it to 0. new Handler() binds to the calling thread's Looper, so
 * checksOnline must run on a thread that has one.
 */
package ag.system;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class OnlineChecker {
    private final static String TAG = "OnlineChecker";

    /**
     * Starting above 0 makes the first online check also fire restartPlay.
     */
    private static int nCheckCounter = 2;
    private static ConnectivityManager cm = null;


    public static boolean isOnline() {
        if (cm == null)
            cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            try {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting())
                    return true;
                return false;
            } catch (SecurityException | IllegalArgumentException | OutOfMemoryError e) {
                // Unreadable state counts as online, so no network error is shown.
                return true; // problem disclose permission
            } catch (RuntimeException e) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    /**
     * A preset n above 3 makes the next offline check raise the error at once, e.g. 4 becomes 5.
     */
    public static void checksOnline(int n) {
        nCheckCounter = n;
        checksOnline();
    }

    public static void checksOnline(){

        try {
            NotificationWrapper.runNotification();

            // From 0 offline, checks 1 to 3 retry after 500 ms; the 4th shows the error and then
            // retries every 100 ms.
            if (isOnline()) {
                if (nCheckCounter > 0)
                    GlobalVar.GlobalVars().action("restartPlay", 0);
                nCheckCounter = 0;
                if (MessageFragment.isErrorNetwork()) {
                    GlobalVar.GlobalVars().hideError(1);
                    GlobalVar.GlobalVars().action("network_connection_ok", 0);
                }
                // While online, connectivity is rechecked every 1.5 seconds.
                new Handler().postDelayed( OnlineChecker::checksOnline , 1500);
            } else {
                if (++nCheckCounter > 3) {
                    GlobalVar.GlobalVars().error(new Message(WinTools.getContext().getResources().getString(R.string.error_network_state)), 1);
                    GlobalVar.GlobalVars().action("network_connection_error", 0);
                    new Handler().postDelayed( OnlineChecker::checksOnline , 100);
                }
                else
                    new Handler().postDelayed( OnlineChecker::checksOnline , 500);
            }

        } catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError | IllegalAccessError | OutOfMemoryError e1) {
            e1.printStackTrace();

        } catch (RuntimeException e1) {
            e1.printStackTrace();
        }

    }
}
