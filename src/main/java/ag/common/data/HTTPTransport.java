/*
 * Builds API request URLs and sends them over HTTP, handing each result to a
 * ResponseObject.LoaderAll callback. Each request method first turns path segments and parameters
 * into a full URL with url(), which also adds the access token. Most then take a freshly
 * configured AsyncHttpClient from getClient() and attach a handler from callBack(). That handler
 * turns a success into onLoad with the body text and a failure into onError with a parsed Message,
 * raising global error actions for lost connections and server errors. apiSync is the one blocking
 * path, reading the response on the calling thread, and the Accept-Language value is static and
 * shared by all instances.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.ssl.SSLInitializationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

public class HTTPTransport {
    private static final String TAG = HTTPTransport.class.getSimpleName();
    /**
     * Shared by all instances; url() fills it lazily while it is null, or
     * setAcceptLanguage(String) sets it directly. An empty value means no header is sent.
     */
    protected static String acceptLanguage;

    public void setApi(String api) {
        this.api = api;
    }

    public String getApi() {
        return api;
    }

    /**
     * Base URL that path segments are appended to; when null, url() loads it from the apiUrl
     * string resource and keeps it.
     */
    private String api;
    /**
     * Request timeout in milliseconds applied by getClient(); a post with a positive seconds
     * argument overrides it for that one request only.
     */
    private int timeOut = 50000;

    /**
     * True when a login session is active. Otherwise a stored token counts only while no activity
     * is current; with an activity on screen and no session the result is false even if a token is
     * stored.
     */
    public static boolean tokenExist() {
        return Auth.isAuth() ? true :
              ( WinTools.getActivity()==null ? !GlobalVar.GlobalVars().getPrefStr("token").equals(""): false ) ;
    }

    // hides the access token when a request url is written to the log
    private static String logUrl(String rUrl) {
        // The pattern stops at the next '&', so later parameters stay visible; a null url passes
        // through as null.
        return rUrl == null ? null : rUrl.replaceAll("access_token=[^&]*", "access_token=***");
    }

    /**
     * Joins api, the path segments and the query string. Example: api ending in '/', arg
     * {"channels","5"}, params {limit=10} and an active session with token T give api +
     * "channels/5?access_token=T&limit=10"; adding access_token=public to params drops the token,
     * giving api + "channels/5?limit=10".
     */
    private String url(final String[] arg, Map<String, String> params) {
        // Resolved once: a non-empty acceptLanguage resource wins; otherwise the flags are checked
        // in the order en, ro, bg, so a later true flag overrides an earlier one. If none applies
        // the field stays null and is looked up again on the next call.
        if (acceptLanguage == null) {
            if(!WinTools.getContext().getResources().getString(R.string.acceptLanguage).isEmpty())
                acceptLanguage=WinTools.getContext().getResources().getString(R.string.acceptLanguage);
            else {
                if (WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod))
                    acceptLanguage = "en";

                if (WinTools.getContext().getResources().getBoolean(R.bool.use_ro_vod))
                    acceptLanguage = "ro";
                if (WinTools.getContext().getResources().getBoolean(R.bool.use_bg_vod))
                    acceptLanguage = "bg";
            }
        }


        if(api==null)
            api = WinTools.getContext()
                    .getResources()
                    .getString(R.string.apiUrl);

        StringBuilder builder = new StringBuilder(api);

        // Segments are joined with '/', with none after the last; an empty array leaves just api.
        for (int i = 0; i < arg.length; i++) {
            builder.append(arg[i]);
            if (i < (arg.length - 1))
                builder.append("/");
        }

        // With a session, the current token is also saved to the token preference, so the fallback
        // branch below and tokenExist() can use it later.
        if(Auth.isAuth()) {
            if(params==null || !"public".equals(params.get("access_token"))) {
                builder.append("?access_token=");
                builder.append(Auth.getCurrentToken().access_token);

            }
            GlobalVar.GlobalVars().setPrefStr("token", Auth.getCurrentToken().access_token);

        } else {
            // Without a session the last saved token is sent, if there is one.
            String token = GlobalVar.GlobalVars().getPrefStr("token");
            if (token!=null && ! token.isEmpty()) {
                builder.append("?access_token=");
                builder.append(token);
            }
        }

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {

                // The public marker only suppresses the token and never reaches the URL itself.
                if(entry.getKey().equals("access_token") && entry.getValue().equals("public")) continue;

                // Picks '?' for the first query parameter and '&' after that, whether or not a
                // token was added. Keys and values go in as given, with no percent-encoding, in
                // the map's iteration order.
                String start = "?";
                if (builder.indexOf("?") != -1)
                    start = "&";
                builder.append(start);
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
            }
        }
        return builder.toString();
    }

    /**
     * Blocking GET on the calling thread; Android rejects network calls on the main thread by
     * default, so callers need a worker thread.
     */
    String apiSync(String[] arg, Map<String, String> params) {
        String rUrl = url(arg, params);
        Log.i(TAG, "apiSync:" + logUrl(rUrl));

        StringBuilder b = new StringBuilder();


        try {
             // Wrapping the connection with Firebase Performance Monitoring lets this request be
             // timed there.
             java.net.HttpURLConnection con = (java.net.HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(rUrl).openConnection());
             try {
                 con.connect();
                 InputStream i = con.getInputStream();
                 // Reads with the platform default charset.
                 BufferedReader in = new BufferedReader(new InputStreamReader(i));
                 try {
                     String s;

                     // Lines are appended without separators, so line breaks in the body are
                     // dropped.
                     while ((s = in.readLine()) != null) {
                        b.append(s);
                    }
                 } finally {
                     in.close();
                 }
             } finally {
                 con.disconnect();
             }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        }
        return b.toString();
    }

    /**
     * Asynchronous GET; the returned wrapper lets the caller cancel it.
     */
    public client api(String[] arg, boolean showError, ResponseObject.LoaderAll loader, Map<String, String> params) {
        return get(url(arg, params), showError, loader);
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * The header is skipped while acceptLanguage is null or empty.
     */
    private void setAcceptLanguage(AsyncHttpClient client) {
        if (acceptLanguage!=null && !acceptLanguage.isEmpty())
            client.addHeader("Accept-language", acceptLanguage);
    }

    /**
     * A new client is built for every request, so a per-call timeout never carries over to other
     * requests and client.cancel() reaches only its own request.
     */
    private AsyncHttpClient getClient() {
        // Arguments: no fix for the no-response exception, HTTP port 80, HTTPS port 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        try {
            ConnectivityManager cm = (ConnectivityManager) a24hApplication.getSelf().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getDefaultProxy() exists only from API 23, so older versions get no proxy. A
            // SecurityException from the connectivity service is printed and the client goes on
            // without a proxy.
            if (Build.VERSION.SDK_INT >= 23) {
                ProxyInfo proxy = cm.getDefaultProxy();
                if (proxy != null) {
                    Log.i(TAG, "proxy host:" + proxy.getHost() + ":" + proxy.getPort());
                    client.setProxy(proxy.getHost(), proxy.getPort());
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        client.setLoggingEnabled(false);
        try {
            // A missing wrapper class only costs the custom user agent; the request still goes
            // out.
            client.setUserAgent(PropertyWrapper.getUserAgent());
        }catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        setAcceptLanguage(client);

        client.setTimeout(timeOut);
        // URL encoding stays off so the string from url() is sent exactly as built.
        client.setURLEncodingEnabled(false);
        return client;
    }

    /**
     * Each setup or send failure listed here, and any other runtime exception, is reported as
     * status -2 with no message. The wrapper is returned in every case; when getClient() itself
     * failed it holds null.
     */
    public client get(String rUrl, final boolean showError, final ResponseObject.LoaderAll loader) {

        Log.i(TAG, "url:" + logUrl(rUrl));
        AsyncHttpClient client = null;
        try {
            client = getClient();
            client.setURLEncodingEnabled(false);
            client.get(rUrl, callBack("get", rUrl, showError, loader));
        }
        catch(OutOfMemoryError | IllegalArgumentException | NoSuchMethodError | NoClassDefFoundError | AbstractMethodError | SSLInitializationException | AssertionError err) {
            if (loader!=null)
                loader.onError(-2, null);
        } catch (RuntimeException isc) {
            if (loader!=null)
                loader.onError(-2, null);
        }

        return new client(client);
    }

    public void delete(final String[] arg, final ResponseObject.LoaderAll loader) {
        delete(url(arg, null), loader);
    }

    /**
     * Deletes always run with showError on.
     */
    private void delete(final String rUrl, final ResponseObject.LoaderAll loader) {
        Log.i(TAG, "(delete)url:" + logUrl(rUrl));
        AsyncHttpClient client = getClient();
        client.delete(rUrl, callBack("delete", rUrl, true, loader));
    }

    /**
     * Sends params as a form body, not in the query string, since url() gets null. Runtime
     * exceptions and out-of-memory reach the loader as status -1 with the exception text as the
     * message.
     */
    void post(final String[] arg, final ResponseObject.LoaderAll loader, Map<String, String> params) {
        try {
            post(url(arg, null), new RequestParams(params), loader);
        }catch (OutOfMemoryError p) {
            p.printStackTrace();
            if (loader != null)
                loader.onError(-1, new Message(new Message.Error(p.getMessage())));
        } catch (RuntimeException e) {
            if (loader != null)
                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
        }
    }

    /**
     * JSON body with the default timeout; an encoding failure is only printed and the loader is
     * not called.
     */
    void post(final String[] arg, final ResponseObject.LoaderAll loader, Object entry, boolean showError) {

        String rUrl = url(arg, null);
        try {
            post(rUrl, entry, loader, showError, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Here params become query parameters and entry the JSON body; encoding or memory failures
     * reach the loader as status -1.
     */
    void post(final String[] arg, final ResponseObject.LoaderAll loader, Object entry, Map<String, String> params) {
        String rUrl = url(arg, params);
        try {
            post(rUrl, entry, loader, true, 0);
        } catch (UnsupportedEncodingException | OutOfMemoryError p) {
            p.printStackTrace();
            if (loader != null)
                loader.onError(-1, new Message(new Message.Error(p.getMessage())));
        }
    }

    /**
     * Takes an already built URL plus a per-call timeout in seconds; encoding failures are only
     * printed.
     */
    void post(String rUrl, final ResponseObject.LoaderAll loader, Object entry, boolean showError, int iTimeoutSec) {
        try {
            post(rUrl, entry, loader, showError, iTimeoutSec);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void post(String rUrl, Object entry, final ResponseObject.LoaderAll loader, boolean showError, int iTimeoutSec) throws UnsupportedEncodingException {

        AsyncHttpClient client = getClient();
        // Seconds become milliseconds, so 30 gives 30000; zero or a negative value keeps timeOut.
        if(iTimeoutSec>0) client.setTimeout(iTimeoutSec * 1000);

        // Default Gson leaves out null fields, so they are absent from the body.
        Gson gson = new Gson();
        HttpEntity entitySub = new StringEntity(gson.toJson(entry), "UTF-8");
        Log.i(TAG, "post:" + logUrl(rUrl) + "entry:" + gson.toJson(entry) + "  len:" + entitySub.getContentLength());
        // The current activity is passed as the request context, which AsyncHttpClient uses to
        // group requests for cancelRequests(Context, boolean).
        client.post(WinTools.CurrentActivity(), rUrl, entitySub, "application/json", callBack("post", rUrl, showError, loader));
    }

    /**
     * Sends object as a JSON PATCH body; encoding failures are only printed.
     */
    public void patch(final String[] arg, Object object, final ResponseObject.LoaderAll loader) {
        try {
            patchInner(url(arg, null), object, loader);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends RequestParams as the PATCH body, with showError always on.
     */
    public void patchFile(final String[] arg, RequestParams params, final ResponseObject.LoaderAll loader) {
        patchFileInner(url(arg, null), params, loader);
    }
    private void patchFileInner(String rUrl, RequestParams params, final ResponseObject.LoaderAll loader) {
        // A bare client: unlike getClient() it has no proxy, user agent, Accept-Language header or
        // timeOut, and it keeps the library's URL encoding.
        AsyncHttpClient client = new AsyncHttpClient();
        client.patch(WinTools.CurrentActivity(), rUrl, params, callBack("patch", rUrl, true, loader));
    }
    private void patchInner(String rUrl, Object object, final ResponseObject.LoaderAll loader) throws UnsupportedEncodingException {
        try {
            AsyncHttpClient client = getClient();
            // serializeNulls writes null fields as JSON null, unlike the default Gson used for
            // post bodies.
            Gson gson = new GsonBuilder().serializeNulls().create();
            HttpEntity entitySub = new StringEntity(gson.toJson(object), "UTF-8");
            Log.i(TAG, "url: (patch):" + logUrl(rUrl) + "json:" + gson.toJson(object));
            client.patch(WinTools.CurrentActivity(), rUrl, entitySub, "application/json", callBack("patch", rUrl,true, loader));
        }catch (OutOfMemoryError p) {
            p.printStackTrace();
        }
    }

    /**
     * Overrides the shared header value for all later clients. Setting it non-null before the
     * first url() call skips the resource lookup; setting null makes url() resolve it again.
     */
    public static void setAcceptLanguage(String acceptLang) {
        acceptLanguage = acceptLang;
    }


    private void post(String rUrl, RequestParams params, final ResponseObject.LoaderAll loader) {

        Log.i(TAG, "url: (post):" + logUrl(rUrl) + " entry:" + params);
        AsyncHttpClient client = getClient();
        // Declares the form body as UTF-8.
        params.setContentEncoding("UTF-8");

        client.post(rUrl, params, callBack("post", rUrl,true, loader));
    }

    /**
     * hand becomes the query part of the URL and params the body.
     */
    public void patch(final String[] arg, RequestParams params, final ResponseObject.LoaderAll loader, Map<String, String> hand) {
        try {

            String rUrl = url(arg, hand);
            Log.i(TAG, "(patch)url:" + logUrl(rUrl) + " data:" + params.toString());
            AsyncHttpClient client = getClient();
            client.patch(rUrl, params, callBack("patch", rUrl, true, loader));

        }catch (OutOfMemoryError p) {
            p.printStackTrace();
        }
    }

    /**
     * Handle returned by get() and api().
     */
    public static class client {
        final AsyncHttpClient client;
        client(AsyncHttpClient client) {
            this.client = client;
        }
        public void cancel() {
            // The true flag lets running requests be interrupted. Because each request has its own
            // client, only that request stops.
            client.cancelAllRequests(true);
        }
    }

    private AsyncHttpResponseHandler callBack(final String method, final String rUrl, final boolean showError, final ResponseObject.LoaderAll callback) {
        // Taken when the handler is built, just before the request is queued, so loadTime covers
        // queueing and transfer.
        final long tmStart = new Date().getTime();
        return new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body) {
                long tmEnd = new Date().getTime();

                Log.i(TAG, "FINISH:" + logUrl(rUrl) + " status:" + statusCode + " loadTime:" + (tmEnd - tmStart));
                String str;
                try {

                    // Before API 19 the body is decoded with the platform default charset.
                    if(Build.VERSION.SDK_INT>= 19)
                        str = new String(body, StandardCharsets.UTF_8);
                    else str = new String(body);

                } catch (NullPointerException | OutOfMemoryError | NoClassDefFoundError | UnsupportedOperationException e) {
                    // A null body lands here: the loader gets status -1 with no message and the
                    // current activity is asked to free memory.
                    if (callback != null)
                        callback.onError(-1, null);

                    if(WinTools.getActivity() != null)
                        WinTools.getActivity().freeMemory();
                    e.printStackTrace();
                    return ;
                }
                try {
                    // A response that arrives while an API error is shown clears that error at
                    // level 2; failures in the global error helpers are printed and do not block
                    // onLoad.
                    if (MessageFragment.isErrorApi())
                        GlobalVar.GlobalVars().hideError(2);
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                // The loader receives the decoded text and does its own parsing.
                if (callback != null)
                    callback.onLoad(str);
            }

            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] body, final Throwable error) {

                // Logging of the failure depends on showError.
                if(showError)
                Log.i(TAG, "ERROR:" + logUrl(rUrl) + " method: "+ method + " status:" + statusCode + " error description:" + ((error==null) ? "" : error.getMessage()));


                    // No answer (status 0) or a server error (5xx) raises the global networkError
                    // action; a 4xx answer carries its own message to the callback. A patch with
                    // no response never raises it.
                    if (method.equals("patch") && statusCode == 0) {
                        Log.i(TAG, "patch error");
                    } else if(showError && (statusCode == 0 || statusCode >= 500))
                        GlobalVar.GlobalVars()
                                .action("networkError",0);

                // msg stays null when there is no body, on a 504, or when the body is not valid
                // JSON for Message; an IllegalStateException from Gson yields an error with empty
                // text.
                Message msg = null;
                try {
                    Gson gson = new Gson();
                    if (body!=null) {
                        // From API 19 this default-charset decode is replaced by UTF-8.
                        String str = new String(body);
                        if(Build.VERSION.SDK_INT >= 19)
                            str =  new String(body, StandardCharsets.UTF_8);

                        if (statusCode==504) {
                            Log.i(TAG, "skip show error");
                        } else {
                            try {
                                msg = gson.fromJson(str, Message.class);
                            } catch (IllegalStateException e) {
                                 msg = new Message(new Message.Error(""));
                            }
                        }
                    }
                } catch (JsonSyntaxException | NoClassDefFoundError | NoSuchMethodError fat) {
                    if(showError)
                        fat.printStackTrace();
                } catch (IllegalStateException e) {
                    if(showError)
                        e.printStackTrace();
                }

                // Status 0 means no HTTP answer was received.
                if (statusCode == 0) {
                    // Without a parsed message the network error text is used, but only while an
                    // activity is current; otherwise the message carries no error.
                    if(msg == null) {
                        msg = new Message();
                        if(WinTools.getActivity()!=null)
                            msg.error = new Message.Error(WinTools.getContext().getResources().getString(R.string.error_network));
                    }
                    // The user-facing text adds the throwable's message on a new line.
                    String err = (WinTools.getActivity()!=null) ? WinTools.getContext().getResources().getString(R.string.error_network):"";

                    if(error != null)
                        err += "\n" + error.getMessage();
                    // The API host name is replaced by {api} wherever it appears in the text, so
                    // the server host is not shown to the user.
                    if (api!= null) {
                        String host = Uri.parse(api).getHost();
                        if (host != null)
                            err = err.replace(host, "{api}");
                    }
                    // Patches with no answer never show the error dialog; other methods show it at
                    // level 2 when showError is set.
                    if(method.equals("patch")) {
                        Log.i(TAG, "patch error");
                    } else if(showError)
                        GlobalVar.GlobalVars().error(new Message(err), 2 );
                }

                // Every failure reaches the loader with the real status and either the message or
                // null.
                if (callback != null)
                    callback.onError(statusCode, msg);
            }
        };
    }
}
