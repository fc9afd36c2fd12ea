// Stand-in for qiniu android-netdiag TcpPing: times TCP connects to host:port on a background thread and reports avg/min/max/dropped.
package com.qiniu.android.netdiag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpPing {
    static final int TIMEOUT_MS = 5000;

    public interface Callback {
        void complete(Result result);
    }

    public static final class Result {
        /** Milliseconds over the connects that succeeded (0 when none did). */
        public final int avgTime, minTime, maxTime;
        public final int dropped;

        Result(int avgTime, int minTime, int maxTime, int dropped) {
            this.avgTime = avgTime; this.minTime = minTime; this.maxTime = maxTime; this.dropped = dropped;
        }
    }

    /** Connects count times; an unknown host or a failed/timed-out connect counts as dropped. */
    public static void start(String host, int port, int count, Output output, Callback callback) {
        new Thread(() -> callback.complete(run(host, port, count, output)), "TcpPing").start();
    }

    private static Result run(String host, int port, int count, Output output) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            output.write("unknown host " + host);
            return new Result(0, 0, 0, count);
        }
        String ip = address.getHostAddress();
        int ok = 0, dropped = 0, min = Integer.MAX_VALUE, max = 0;
        long total = 0;
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
                int ms = (int) ((System.nanoTime() - start) / 1_000_000);
                ok++; total += ms; min = Math.min(min, ms); max = Math.max(max, ms);
                output.write("connected to " + ip + ":" + port + ", " + ms + "ms");
            } catch (IOException e) {
                dropped++;
                output.write("connect to " + ip + ":" + port + " failed: " + e.getMessage());
            }
        }
        return ok == 0 ? new Result(0, 0, 0, dropped) : new Result((int) (total / ok), min, max, dropped);
    }
}
