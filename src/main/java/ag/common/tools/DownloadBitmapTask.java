package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a bitmap from a URL off the main thread. The result (null on failure) goes to the image
 * view, when one is given, and to the listener.
 */
public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "DownloadBitmapTask";

    public interface OnBitmapTaskFinished {
        void done(Bitmap bitmap);
    }

    private final ImageView imageView;
    private final OnBitmapTaskFinished listener;

    public DownloadBitmapTask(ImageView imageView, OnBitmapTaskFinished listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.i(TAG, "load error: " + urls[0] + " " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null && bitmap != null) imageView.setImageBitmap(bitmap);
        if (listener != null) listener.done(bitmap);
    }
}
