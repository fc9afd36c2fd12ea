package ag.system;

import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Puts the HTTP response cache of URL connections (e.g. downloaded images) in the app's cache
 * directory.
 */
public class CacheManager {
    private static final long SIZE = 20 * 1024 * 1024;

    public static void cacheDir(String path) {
        try {
            if (HttpResponseCache.getInstalled() == null)
                HttpResponseCache.install(new File(path, "http"), SIZE);
        } catch (IOException e) {
            Log.i("CacheManager", "no http cache: " + e);
        }
    }
}
