/*
 * Fetches the update descriptor from platform/app and installs its APK. checkUpdate parses the
 * answer into an App. update then downloads url into a fixed cache file on a worker thread. Back
 * on the main thread, restartUpdate hands that file to the package installer. download and
 * restartUpdate share no state except the file that apkFile names.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The self-update descriptor: the latest version code and the url of its APK.
 */
public class App extends DataObject {
    /**
     * The FileProvider declared in the manifest; its paths include the cache dir.
     */
    private static final String AUTHORITY = "ag.tv.a24h.mobile.fileProvider";

    @SerializedName("version") public int version;
    @SerializedName("url") public String url;

    public interface AppLoader extends ResponseObject.LoaderResult { void onLoad(App app); }

    public interface UpdateResult { void onResult(boolean status); }

    /**
     * Parse failures reach the loader as onError with code -1 and the exception message, while
     * server errors pass through unchanged.
     */
    public static void checkUpdate(final AppLoader loader) {
        DataSource.call(new String[]{"platform", "app"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    App data = new Gson().fromJson(item, App.class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The name is fixed, so each download overwrites the last one and restartUpdate finds it
     * without extra state.
     */
    private static File apkFile() {
        return new File(WinTools.getContext().getCacheDir(), "update.apk");
    }

    /**
     * Downloads the APK on its own thread, then starts the installer. The result, false when the
     * download or the start failed, is reported on the main thread.
     */
    public void update(final UpdateResult result) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok = download();
            handler.post(() -> {
                // The && starts the installer only after a successful download.
                boolean started = ok && restartUpdate();
                if (result != null)
                    result.onResult(started);
            });
        }).start();
    }

    private boolean download() {
        File file = apkFile();
        HttpURLConnection connection = null;
        try {
            // A null or malformed url fails here and, like any I/O error, ends in false through
            // the catch below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
            // try-with-resources has already closed both streams here, so the file is complete.
            return true;
        } catch (IOException | RuntimeException e) {
            // A partly written file is deleted so that restartUpdate's existence check does not
            // pick it up.
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Starts the package installer for the downloaded APK. False when there is no download or no
     * installer.
     */
    public boolean restartUpdate() {
        File file = apkFile();
        if (!file.exists())
            return false;
        Context context = WinTools.getContext();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        } else {
            // Before N the installer reads the file itself.
            file.setReadable(true, false);
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the start work from a non-activity context, and the read grant lets the
        // installer open the content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
