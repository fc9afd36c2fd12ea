/*
 * Logs used heap size and, on demand, asks the runtime to finalize and collect, then reports a
 * low-memory event. freeMemory brackets the collection with two memory() calls so the logged sizes
 * before and after can be compared.
 */
package ag.system;

import ag.common.wrapper.FirebaseWrapper;
import ag.counters.Metrics;

import android.util.Log;

public class MemoryChecker {
    private static final String TAG = OnlineChecker.class.getSimpleName();
    /**
     * Post-incremented, so the first reported event carries 0, the next 1, and so on.
     */
    private static int low_memory = 0;
    public  static void memory(String tag){
        try {
            Runtime info = Runtime.getRuntime();
            // Used heap is allocated minus free, e.g. 64 MB total with 20 MB free logs 44 MB.
            long usedSize = info.totalMemory() - info.freeMemory();
            Log.i(TAG, "usedMemory(" + tag + "):" + usedSize);
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public  static void freeMemory(){
        try {
            memory("start freeMemory");
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
            memory("stop freeMemory");
            FirebaseWrapper.logEvent("low_memory");
            Metrics.event("low_memory", low_memory++);
        } catch (Exception | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError | OutOfMemoryError | IllegalAccessError ignored) {
            ignored.printStackTrace();
        }
    }

}
