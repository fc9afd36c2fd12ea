package ag.a24h.speedTest;

import ag.a24h.api.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the download test several times in a row and keeps each run's speed, so the result is the
 * median in Mbit/s. Events of the runs are passed on: one start, every progress, the end after
 * the last run (or a cancel when stopped), and an error that ends the series.
 */
public class DownloadSerialTest {
    private static final int RUNS = 3;
    private final DownloadTest.DownloadTestEvents events;
    private final List<Float> results = new ArrayList<>();
    private DownloadTest current;
    private String url;
    private boolean cancelled = false;
    private boolean failed = false;

    public DownloadSerialTest(DownloadTest.DownloadTestEvents events) {
        this.events = events;
    }

    public void execute(String url) {
        this.url = url;
        next();
    }

    public void cancel(boolean mayInterrupt) {
        cancelled = true;
        if (current != null) current.cancel(mayInterrupt);
    }

    public float getMedianResults() {
        if (results.isEmpty()) return 0f;
        List<Float> sorted = new ArrayList<>(results);
        Collections.sort(sorted);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2f;
    }

    private void next() {
        final boolean first = results.isEmpty();
        current = new DownloadTest(new DownloadTest.DownloadTestEvents() {
            @Override
            public void onStar() {
                if (first) events.onStar();
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                events.onProgress(progress);
            }

            @Override
            public void onComplete(DownloadProgress progress) {
                if (failed) return;
                if (cancelled) {
                    events.onCancel(progress);
                    return;
                }
                // bytes * 8 / 1e6 = Mbit, per second of download
                results.add(progress.getProgress() * 8f / 1000 / 1000 / progress.getTotalTime() * 1000);
                if (results.size() < RUNS)
                    next();
                else
                    events.onComplete(progress);
            }

            @Override
            public void onCancel(DownloadProgress progress) {
                events.onCancel(progress);
            }

            @Override
            public void onError(Message message) {
                failed = true;
                events.onError(message);
            }
        });
        current.execute(url);
    }
}
