/*
 * Fetches a list of hosts from the users/self/maintenance/ping/hosts endpoint, and lets each
 * PingHost measure TCP connect latency to its host on port 80, then post a summary to
 * users/self/maintenance/ping. load parses the list with Gson into PingHostResults and hands it to
 * the callback. test starts max single-probe pings and gathers the replies on a shared list until
 * all have arrived. completeTest folds them into a ServerResult and saves it from a short-lived
 * looper thread. Nothing is measured while Users.network is null.
 */
package ag.a24h.api.results;

import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.qiniu.android.netdiag.Output;
import com.qiniu.android.netdiag.TcpPing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class PingHost extends DataObject {
    private static final String TAG = "PingHost";

    @SerializedName("host")
    public String host;
    /**
     * Number of separate TCP pings that test starts; completeTest is reached only once exactly
     * this many results have been collected.
     */
    int max = 11;

    public static class PingHostResults extends MainResults<PingHost> {
        public interface loadCallback extends ResponseObject.LoaderResult {
            void onLoad(PingHostResults result);
        }
    }

    /**
     * Requests the host list with an empty parameter map and parses the JSON body into
     * PingHostResults for onLoad, while transport errors go straight to the caller's onError. A
     * null callback is tolerated on every path.
     */
    public static void load(PingHostResults.loadCallback loadCallback) {
        HashMap<String, String> map = new HashMap<String, String>();
        DataSource.call(new String[]{"users", "self", "maintenance", "ping", "hosts"}, new ResponseObject.LoaderAll() {
            public void onLoad(String results) {
                PingHostResults res = null;
                try {
                    res = new Gson().fromJson(results, PingHostResults.class);
                } catch (JsonSyntaxException | NumberFormatException | NoSuchMethodError ex) {
                    if (loadCallback != null) loadCallback.onError(-1, null);
                } catch (RuntimeException | NoSuchFieldError ex) {
                    if (loadCallback != null) loadCallback.onError(-1, null);
                }
                if (loadCallback != null) loadCallback.onLoad(res);
            }
            public void onError(int code, Message mes) {
                if (loadCallback != null) loadCallback.onError(code, mes);
            }
        }, map, false);
    }

    /**
     * Sink for the ping library's progress text; each line it receives is only written to the log.
     */
    class Trace implements Output {
        public void write(String message) {
            Log.i(TAG, "write:" + message);
        }
    }

    /**
     * Uses host as set by Gson from the loaded list, and returns at once when there is no network
     * information, since completeTest reads Users.network.remote.
     */
    public void test() {
        if (Users.network == null) {
            return;
        }

        try {
            Log.i(TAG, "host:" + host);
            ArrayList<TcpPing.Result> results = new ArrayList<>();

            // Each iteration starts one ping of a single probe to port 80; iterations are skipped
            // while the application is not active.
            for (int i = 0; i < max; i++) {
                if (a24hApplication.isActive()) {
                    TcpPing.start(this.host, 80, 1, new Trace(), r -> {
                        Log.i(TAG, "host:" + results.size());
                        boolean done;
                        // Callbacks may arrive on different threads, so adding a result and
                        // reading the count happen under one lock. This way exactly one callback
                        // sees the size equal to max and calls completeTest.
                        synchronized (results) {
                            results.add(r);
                            done = results.size() == max;
                        }
                        if (done) completeTest(results);
                    });
                }
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    protected void completeTest(ArrayList<TcpPing.Result> results) {

        try {
            ServerResult result = new ServerResult(this.host, Users.network.remote);
            Log.i(TAG, "host:" + results.size());
            if (results.size() == 0) {
                return;
            }
            // Sorts by average time, slowest first, so the middle element picked below is the
            // median. For example, averages 40, 30, 20 and 10 give index 4/2 = 2, value 20.
            Collections.sort(results, (a1, a2) -> a1.avgTime < a2.avgTime ? 1 : -1);
            ArrayList<TcpPing.Result> res = new ArrayList<>();

            for (TcpPing.Result r : results) {
                // A probe with any dropped packet counts only toward packetsDropped and is left
                // out of the latency figures and the median list.
                if (r.dropped > 0) {
                    result.packetsDropped++;
                    continue;
                }

                res.add(r);
                result.packetsSent++;
                // The value -1 marks min and max as unset, so the first kept result sets both. If
                // every probe dropped, they stay -1 and medianLatency stays 0.
                if (result.minLatency == -1 || (result.minLatency > r.minTime)) {
                    result.minLatency = r.minTime;
                }
                if ((result.maxLatency == -1) || (result.maxLatency < r.maxTime)) {
                    result.maxLatency = r.maxTime;
                }
            }

            if (res.size() > 0) {
                result.medianLatency = res.get(res.size() / 2).avgTime;
            }

            // save is posted from a thread with its own looper
            new Thread(() -> {
                try {
                    // Looper.prepare must run before new Handler() on this thread, because the
                    // Handler binds to the calling thread's looper. quitSafely after save lets
                    // loop() return, so the thread ends.
                    Looper.prepare();
                    Handler h = new Handler();
                    h.post(() -> {
                        result.save();
                        Looper.myLooper().quitSafely();
                    });
                    Looper.loop();
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }).start();
        } catch(ConcurrentModificationException | OutOfMemoryError e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Body posted by save; Gson field names come from the SerializedName values, and cacheIP holds
     * the pinged host while clientIP holds the network's remote address.
     */
    class ServerResult extends DataObject {
        @SerializedName("cache_ip")
        public String cacheIP;
        @SerializedName("client_ip")
        public String clientIP;
        @SerializedName("median_latency")
        public long medianLatency;
        @SerializedName("local_timestamp")
        public long localTimestamp;
        @SerializedName("max_latency")
        public long maxLatency;
        @SerializedName("min_latency")
        public long minLatency;

        @SerializedName("packets_dropped")
        public long packetsDropped;
        @SerializedName("packets_sent")
        public long packetsSent;

        ServerResult(String cacheIP, String clientIP) {
            this.cacheIP = cacheIP;
            this.clientIP = clientIP;
            // Stored in whole seconds, not milliseconds.
            this.localTimestamp = System.currentTimeMillis() / 1000;
            this.maxLatency = -1;
            this.minLatency = -1;
            this.packetsDropped = 0;
            this.packetsSent = 0;
        }

        /**
         * Posts this object as the request body; both the response and any error are ignored.
         */
        public void save() {
            DataSource.post(new String[]{"users", "self", "maintenance", "ping"}, new ResponseObject.LoaderAll() {
                                    public void onLoad(String results) { }
                                    public void onError(int code, Message mes) { }
                                }, this, false);
        }
    }
}
