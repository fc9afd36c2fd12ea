package ag.a24h.speedTest;

/**
 * State of one test download: the expected size (content length, or -1 when unknown), the bytes
 * read so far and the elapsed times in ms, counted from creation.
 */
public class DownloadProgress {
    private final int total;
    private int progress = 0;
    private final long start = System.currentTimeMillis();
    private long last = start;

    public DownloadProgress() {
        this(0);
    }

    public DownloadProgress(int total) {
        this.total = total;
    }

    /**
     * A negative value (an unknown total forced in at the end) keeps the bytes counted.
     */
    public void setProgress(int progress) {
        if (progress < 0 || progress == this.progress) return;
        this.progress = progress;
        last = System.currentTimeMillis();
    }

    public int getTotal() {
        return total;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Time since the start.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() - start;
    }

    /**
     * Time from the start to the last data read, at least 1 ms.
     */
    public long getTotalTime() {
        return Math.max(1, last - start);
    }
}
