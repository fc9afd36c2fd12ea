package ag.counters.metrics;

import ag.a24h.R;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Session and device values that Metrics sends with each record, and the sender of the records
 * that Metrics does not sign itself. Records go to R.string.metrics_url.
 */
public class MetricsTransport {
    private static final String TAG = "MetricsTransport";
    private static final String START_VERSION = "metrics_start_version";
    private static final String GLOBAL_INDEX = "metrics_global_index";

    private static MetricsTransport self;
    private static long counter;
    private static int appVersion;
    private static int appStartVersion;

    private String session = "";
    private String serials = "";
    private AsyncHttpClient client;

    public static MetricsTransport getMetricsTransport() {
        if (self == null)
            self = new MetricsTransport();
        return self;
    }

    /**
     * Starts a new session. The app version of the first start is kept in the settings.
     */
    public void initStatProp() {
        session = UUID.randomUUID().toString();
        String s = Vendor.getSerials();
        serials = s == null ? "" : s;
        appVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);
        appStartVersion = GlobalVar.GlobalVars().getPrefInt(START_VERSION, appVersion);
        GlobalVar.GlobalVars().setPrefInt(START_VERSION, appStartVersion);
    }

    /**
     * Counts one more record of this run and returns the count.
     */
    public static long intCounter() {
        return ++counter;
    }

    public static long getCounter() {
        return counter;
    }

    public static int getAppStartVersion() {
        return appStartVersion;
    }

    public static int getAppVersion() {
        return appVersion;
    }

    /**
     * Next number of the record index that runs on across app starts.
     */
    public long addGlobalIndex() {
        long index = GlobalVar.GlobalVars().getPrefLong(GLOBAL_INDEX, 0) + 1;
        GlobalVar.GlobalVars().setPrefLong(GLOBAL_INDEX, index);
        return index;
    }

    public String getSession() {
        return session;
    }

    public String getDeviceSerials() {
        return serials;
    }

    /**
     * The serials as they go into a URL.
     */
    public String getDeviceSerialsValue() {
        try {
            return URLEncoder.encode(serials, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return serials;
        }
    }

    /**
     * Key of the record signatures, a setting.
     */
    public String getMetricsKey() {
        return WinTools.getContext().getString(R.string.metrics_key);
    }

    public String getVendor() {
        return Vendor.getBrand();
    }

    /**
     * Android version of the device.
     */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Sends the record with GET to metrics_url + path. The answer is only logged.
     */
    public void call(String path, TreeMap<String, String> params) {
        Context context = WinTools.getContext();
        if (context == null)
            return;
        if (client == null)
            client = new AsyncHttpClient();
        final String url = context.getString(R.string.metrics_url) + path;
        client.get(url, new RequestParams(params), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                Log.i(TAG, "url:" + url + " status: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.i(TAG, "url:" + url + " status: " + statusCode + " " + error);
            }
        });
    }
}
