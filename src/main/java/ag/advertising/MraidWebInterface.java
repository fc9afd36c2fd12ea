package ag.advertising;

import ag.common.tools.GlobalVar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge "android" of the MRAID page (assets/html/advertising.html): it hands the page
 * the creative loaded from url and carries the creative's open and close back to the app.
 */
public class MraidWebInterface {
    private static final String TAG = MraidWebInterface.class.getSimpleName();
    private final Context context;
    private final String url;
    private String data = "";

    public MraidWebInterface(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    @JavascriptInterface
    public String getData() {
        return data;
    }

    @JavascriptInterface
    public String getUrl() {
        return url;
    }

    /**
     * mraid.open: the click-through opens outside the app.
     */
    @JavascriptInterface
    public void open(String link) {
        Log.i(TAG, "open:" + link);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * mraid.close: the creative is over.
     */
    @JavascriptInterface
    public void close() {
        GlobalVar.GlobalVars().action("ad_complete", 0);
    }

    @JavascriptInterface
    public void log(String msg) {
        Log.i(TAG, "JavaScript: " + msg);
    }
}
