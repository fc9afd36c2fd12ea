/*
 * Times a download of a single URL on an AsyncTask background thread. The work is read in
 * 4096-byte chunks, and a DownloadProgress holding the running byte count is updated and sent to
 * the listener's onProgress straight from that thread. onPreExecute sets up an empty progress, and
 * doInBackground replaces it with one sized by the content length. A failure calls onError and
 * cancels the task, so it ends in onCancelled rather than onPostExecute; both of those report
 * through onComplete.
 */
package ag.a24h.speedTest;

import ag.a24h.api.Message;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTest extends AsyncTask<String, DownloadProgress, DownloadProgress> {
    private static final String TAG = "DownloadProgress";

    private DownloadTestEvents downloadTestEvents;

    public DownloadTest(DownloadTestEvents downloadTestEvents) {
        super();
        this.downloadTestEvents = downloadTestEvents;
    }

    /**
     * onStar and onProgress are called on the background thread, so listeners have to switch
     * threads themselves before touching views.
     */
    interface DownloadTestEvents{
        void onStar();
        void onProgress(DownloadProgress progress);
        void onComplete(DownloadProgress progress);
        void onCancel(DownloadProgress progress);
        void onError(ag.a24h.api.Message message);
    }

    private DownloadProgress downloadProgress;


    @Override
    protected DownloadProgress doInBackground(String... urls) {
        downloadTestEvents.onStar();

        int count;
        int total = 0;
        URL url_ = null;
        try {
            // A malformed URL reports the error, cancels the task, and returns the empty progress
            // made in onPreExecute.
            url_ = new URL(urls[0]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadTestEvents.onError(new Message(new Message.Error(e.getLocalizedMessage())));
            cancel(true);
            return downloadProgress;
        }

        try {
            URLConnection conection = (URLConnection) FirebasePerfUrlConnection.instrument(url_.openConnection());
            conection.connect();
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url_), 4096);

            // getContentLength returns -1 when the length is unknown, and that -1 is used as the
            // total.
            downloadProgress = new DownloadProgress(lenghtOfFile);

            downloadTestEvents.onProgress(downloadProgress);

            byte data[] = new byte[4096];

            // The byte count is cumulative, so three full reads give 12288. The loop ends at end
            // of stream or as soon as the task is cancelled.
            while (!isCancelled() && (count = input.read(data)) != -1) {
                total += count;
                downloadProgress.setProgress(total);

                downloadTestEvents.onProgress(downloadProgress);

            }

            input.close();

        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            downloadTestEvents.onError(new Message(new Message.Error(e.getLocalizedMessage())));
            // Cancelling here routes the end of the task through onCancelled.
            cancel(true);
            return downloadProgress;
    }

        return downloadProgress;
    }


    @Override
    protected void onProgressUpdate(DownloadProgress... values) {
        super.onProgressUpdate(values);
        downloadTestEvents.onProgress(values[0]);
    }


    @Override
    protected void onPostExecute(DownloadProgress downloadProgress) {
        super.onPostExecute(downloadProgress);
        // Sets progress equal to the total, so a finished run always reports full progress.
        downloadProgress.setProgress(downloadProgress.getTotal());
        downloadTestEvents.onComplete(downloadProgress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadProgress = new DownloadProgress();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        downloadTestEvents.onComplete(downloadProgress);
    }
}
