/*
 * Sends GET requests with loopj's async client and passes either the UTF-8 body or a Message error
 * to a LoaderAll. getInstance returns one shared object, created on first use. Each api call
 * builds a fresh client from the advertisement timeouts and the app user agent.
 */
package ag.advertising.utils;

import ag.a24h.api.Message;
import ag.a24h.api.platform.Configuration;
import ag.common.data.ResponseObject;
import ag.common.wrapper.PropertyWrapper;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/**
 * Plain GET of an outside URL (VAST tags, tracking pixels, ad pages), the raw counterpart of
 * HTTPTransport: no API address, token or JSON error body. A null loader fires and forgets.
 */
public class XMLTransport {
    private static final String TAG = XMLTransport.class.getSimpleName();
    private static XMLTransport self;

    public static XMLTransport getInstance() {
        if (self == null) self = new XMLTransport();
        return self;
    }

    public void api(String url, final ResponseObject.LoaderAll loader) {
        Log.i(TAG, "get:" + url);
        try {
            // Ports 80 and 443 are the standard ports for http and https.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            // Configuration gives the timeouts in seconds and the client takes milliseconds, so 5
            // becomes 5000.
            client.setConnectTimeout(Configuration.getAdvertisementConnectTimeout() * 1000);
            client.setResponseTimeout(Configuration.getAdvertisementLoadTimeout() * 1000);
            client.setUserAgent(PropertyWrapper.getUserAgent());
            // The URL is sent exactly as given, with no escaping added by the client.
            client.setURLEncodingEnabled(false);
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                    // A missing body reaches the loader as an empty string.
                    if (loader != null)
                        loader.onLoad(body == null ? "" : new String(body, StandardCharsets.UTF_8));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                    Log.i(TAG, "error:" + url + " status:" + statusCode);
                    if (loader != null) {
                        Message message = new Message(new Message.Error(error == null ? "" : String.valueOf(error.getMessage())));
                        message.status_code = statusCode;
                        loader.onError(statusCode, message);
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
            // -2 marks a request that failed before it was sent, when building or starting it
            // throws. This onError runs at once on the caller's thread, unlike the callbacks
            // above.
            if (loader != null) loader.onError(-2, new Message(new Message.Error(String.valueOf(e.getMessage()))));
        }
    }
}
