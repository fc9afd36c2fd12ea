package ag.counters;

import android.util.Log;

import java.util.Map;

/**
 * Viewing heartbeat of the TNS audience counter. No counter library is part of the app, so it
 * keeps what the players report: the tracker parameters of the current stream (from the "tns"
 * tracker), whether it is live, and the last position sent.
 */
public class TNSCounter {
    private static final String TAG = "TNSCounter";
    private static boolean init;
    private static Map<String, String> params;
    private static boolean live;
    private static long position = -1;
    private static long beats;

    public static void init() {
        init = true;
    }

    /**
     * Parameters of the stream that starts now; null when the stream has no TNS tracker.
     */
    public static void setParams(Map<String, String> trackerParams, boolean isLive) {
        params = trackerParams;
        live = isLive;
        position = -1;
        beats = 0;
    }

    /**
     * A heartbeat of running playback at position (seconds).
     */
    public static void call(long position) {
        call(position, true);
    }

    /**
     * Position in seconds; playing false marks the start of a view.
     */
    public static void call(long position, boolean playing) {
        if (!init || params == null)
            return;
        TNSCounter.position = position;
        beats = playing ? beats + 1 : 0;
        Log.i(TAG, (live ? "live" : "archive") + " position:" + position + " beats:" + beats + " params:" + params);
    }
}
