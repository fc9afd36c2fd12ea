/*
 * Runs a latency test against a server-supplied host list at most once per hour. pingStat checks
 * the hourly gate, records the start time, and loads the hosts asynchronously. It then starts one
 * thread per host, and each thread's own looper runs that host's test after a staggered delay.
 */
package ag.common.wrapper;

import ag.a24h.api.Message;
import ag.a24h.api.results.PingHost;
import ag.common.tools.TimeFunc;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.util.Log;

public class PingWrapper extends Wrapper {
    private final static String TAG = PingWrapper.class.getName();
    /**
     * Starts at zero, so the first call always passes, because the current clock value is far more
     * than one hour.
     */
    public static long pingStartTime = 0;

    public static void pingStat(){

        if(System.currentTimeMillis() - pingStartTime < 1000 * 60 * 60 ) //каждый час
            return;
        Log.i(TAG, "pingStartTime: " + TimeFunc.dateFormat().format(System.currentTimeMillis()));
        // Stamped before the load, so an error or an empty result still blocks retries for an
        // hour.
        pingStartTime = System.currentTimeMillis();

        PingHost.load(new PingHost.PingHostResults.loadCallback() {
            @Override
            public void onLoad(PingHost.PingHostResults item) {
                try {
                    // A null result is ignored, and onError also does nothing, so failures leave
                    // no trace.
                    if(item == null || item.result == null)
                        return;
                    int count = 0;
                    for (PingHost host : item.result) {

                        final int count_param = count;
                        new Thread(() -> {
                            try {
                                // Each thread needs its own looper for the Handler created next.
                                Looper.prepare();
                                // Host n waits n minutes: the first runs at once, and the third
                                // after 120000 ms.
                                long delayMillis = 1000L * 60 * count_param;
                                new Handler().postDelayed(() -> {
                                    host.test();
                                    Looper.myLooper().quit();
                                }, delayMillis);
                                // The looper is quit once the delayed test has run, so the
                                // thread leaves loop() and ends.
                                Looper.loop();
                            }catch (OutOfMemoryError e){
                                e.printStackTrace();
                            }
                        }).start();

                        count ++;
                    }
                } catch (OutOfMemoryError e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int code, Message error) {

            }
        });
    }


}
