/*
 * Collects app analytics and sends each record as an HTTP GET. Page and other events go to event?,
 * playback progress to playback?, and ad impressions to impression?, while playback errors are
 * handed to MetricsTransport.call. The static entry points each call init() first, which lazily
 * creates the single instance self and reads the switch, URL and timeout from resources. They then
 * delegate to an instance method that collects query parameters. Shared static state tracks the
 * current and previous page plus separate playback and advertisement counters. Event, playback and
 * impression requests are each signed with an MD5 over the metrics key followed by values in a
 * fixed order, independent of the map's iteration order.
 */
package ag.counters;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;
import ag.counters.metrics.MetricsTransport;

import android.net.Uri;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Metrics {
    private static final String TAG = "Metrics";

    /**
     * Created on first use by getClient() with the user agent and timeout known at that moment.
     */
    private AsyncHttpClient client;
    private String baseUrl;
    private int timeOut;
    /**
     * Read from resources in initData; while false, call() drops every request.
     */
    private boolean useMetrics = false;
    private String userAgent;
    /**
     * Page names shared by all senders; call_event moves currentPage into lastPage whenever a
     * different page arrives.
     */
    private static String currentPage = "start";
    private static String lastPage = currentPage;

    /**
     * nAdvertisementCounter counts distinct ad values. nPlaybackCounter counts channel or video
     * switches and explicit starts, and is shared by live and video playback.
     */
    private static long nAdvertisementCounter = 0;
    private static long nPlaybackCounter = 0;
    private static long currentChannel = 0; //ap only
    private static long currentVideo = 0; //vod only

    /**
     * Stays true until initData completes, so init() keeps retrying while the context or its
     * resources are missing.
     */
    protected boolean needInitData = true;
    private MetricsTransport metricsTransport;

    protected static boolean appIsStarted = false;
    /**
     * Sends app_start before storing the flag, so that event is built while appIsStarted still
     * holds its old value.
     */
    public static void setAppIsStarted(boolean val){
        event("app_start", 0);
        appIsStarted = val;
    }

    public static boolean getAppIsStarted(){
        return appIsStarted;
    }

    /**
     * Single instance created by init(); code that reads self directly, such as initState, needs
     * an earlier init().
     */
    private static Metrics self = null;
    private Metrics(){
        initData();
    }

    /**
     * Fetches the shared transport, has it reset its statistics state, then clears the static
     * appIsStarted flag.
     */
    private void initStatProp(){
        metricsTransport = MetricsTransport.getMetricsTransport();
        metricsTransport.initStatProp();
        this.appIsStarted = false;
    }

    /**
     * Returns at once when already done or when the context or its resources are absent;
     * needInitData then stays true and the next init() tries again.
     */
    protected void initData() {
        if (!needInitData || WinTools.getContext() == null || WinTools.getContext().getResources() == null)
            return;

        this.useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
        this.baseUrl = WinTools.getContext().getResources().getString(R.string.metrics_url);
        this.timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);

        this.initStatProp();

        //try app_info
        if (WinTools.getContext() != null) {
            // The agent is built as device name then version: a device name X and ver 42 give "X
            // v:42". If the device lookup throws, userAgent keeps " v:42".
            try {
                userAgent = " v:" + WinTools.getContext().getResources().getInteger(R.integer.ver);
                userAgent = DeviceName.getDeviceName() + userAgent;

            }catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e){
                e.printStackTrace();
            }
        }
        //end app_info
        SentryWrapper.recordBreadcrumb("session: " + metricsTransport.getSession());

        // Session, serials and version are recorded as Sentry breadcrumbs once per successful
        // initialisation.
        Map<String, String> stringMap = new HashMap();
        stringMap.put("session", metricsTransport.getSession());
        stringMap.put("serials", metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb(stringMap);

        SentryWrapper.recordBreadcrumb("device_serials:" + metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb("version:" + WinTools.getContext().getResources().getInteger(R.integer.ver) );
        needInitData= false;
    }

    /**
     * The first call builds the instance; later calls rerun initData, which returns at once after
     * needInitData is false.
     */
    private static void init(){
        if (self == null)
            self = new Metrics();
        else
            self.initData();
    }

    public static void page(String name, long duration){
        page(name, String.valueOf(duration));
    }

    /**
     * Each page call advances the transport counter before sending an init event for that page;
     * back does the same with a back event.
     */
    public static void page(String name, String duration){
        MetricsTransport.intCounter();
        event(name, "init", duration);
    }

    public static void back(String name, long duration){
       back(name, String.valueOf(duration));
    }

    /**
     * An OutOfMemoryError while sending is printed and not rethrown.
     */
    public static void back(String name, String duration){
        MetricsTransport.intCounter();
        try{
            event(name, "back", duration);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    /**
     * Runs once per installation, guarded by the app_metrics preference. It sends init for page
     * app, then app_exist with the active partner id. That second event is recorded under page app
     * because the first call has just made it current.
     */
    public static void exist(){

        if (!GlobalVar.GlobalVars().isSetPrefBoolean("app_metrics")) {
            GlobalVar.GlobalVars().setPrefBoolean("app_metrics", true);

            page("app", 0);
            event("app_exist", Partner.getActive().id);
        }
    }

    /**
     * Unless the widget page is showing, returns to start and resets transport state; self must
     * already exist.
     */
    public static void initState(){
        if (!currentPage.equals("widget")) {
            currentPage = "start";
            self.initStatProp();
        }
    }

    /**
     * Sending lastPage as the page swaps the two: with current b and last a, call_event makes
     * current a and last b.
     */
    public static void backPage(long duration){
        MetricsTransport.intCounter();
        event(lastPage, "back", String.valueOf(duration));
    }

    /**
     * These overloads record the event under whatever page is current.
     */
    public static void event(String name, long code){
        event(currentPage, name, String.valueOf(code));
    }

    public static void event(String name, String duration){
        event(currentPage, name, duration);
    }

    public static String getCurrentPage(){
        return currentPage;
    }

    /**
     * All event traffic passes here, so init() always runs before self is used.
     */
    private static void event(String page, String name, String duration){
        init();
        self.call_event(page, name, duration);
    }

    private void call_event(String page, String name, String duration){

        // Example: with current start, an event for page menu gives lastPage start and currentPage
        // menu; a repeat for menu changes nothing.
        if (currentPage == null || !currentPage.equals(page)) {
            lastPage = currentPage;
            currentPage = page;
        }
        Log.i(TAG, String.format("metrics coll:  last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s user_state:%s",
                lastPage, page, name, duration, Users.getCurrentUserStatus()));

        // subscr and the A/B value are URL-encoded in the parameters but enter the signature raw.
        String subscr = Users.getCurrentUserSubscriptions();
        // gi advances once per request, and its value is both sent and signed.
        long gi = metricsTransport.addGlobalIndex();
        HashMap<String, String> param = new HashMap<>();
        try {
            // An A/B value that is already the encoded form of an empty object is reset to {}, so
            // URLEncoder produces %7B%7D once instead of encoding the percent signs again.
            String ab_val = AbTest.getStatisticValue();
            if ("%7B%7D".equals(ab_val))
                ab_val = "{}";
            param.put("ab", URLEncoder.encode(ab_val, "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        param.put("as", String.valueOf(MetricsTransport.getAppStartVersion())); //
        param.put("a", String.valueOf(MetricsTransport.getAppVersion())); //
        param.put("gi", String.valueOf(gi)); //global_index
        param.put("did", metricsTransport.getDeviceSerialsValue());//
        param.put("sid", metricsTransport.getSession());// session ID
        param.put("p", page);
        param.put("t", name);
        param.put("v", duration);
        param.put("c", String.valueOf(MetricsTransport.getCounter()));
        try {
            param.put("ss", URLEncoder.encode(subscr, "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        param.put("pp", lastPage);
        param.put("vd", metricsTransport.getVendor());

        // Without a profile, pf and pt stay empty, so they are neither sent nor add anything to
        // the signature.
        String pf = "";
        String pt = "";
        if (Profiles.current != null) {
            pf = Profiles.current.id;
            param.put("pf", pf);
            pt = String.valueOf(Profiles.current.profile.id);
            param.put("pt", pt);
        }

        // A missing user is reported as id 0.
        String user_id = String.valueOf(Users.user == null ? 0 : Users.user.id);
        param.put("prv", String.valueOf(Users.getCurrentProvider()));
        param.put("u", user_id);
        param.put("us", Users.getCurrentUserStatus());
        param.put("ver", metricsTransport.getVersion());

        // The concatenation order is fixed and differs from the map; adding, removing or
        // reordering a value here changes the signature. did is signed with getDeviceSerials while
        // the parameter carries getDeviceSerialsValue.
        String sig = data2md5(metricsTransport.getMetricsKey()
                + AbTest.getStatisticValue() // ab
                + MetricsTransport.getAppStartVersion() // as
                + MetricsTransport.getAppVersion() //
                + gi //
                + metricsTransport.getDeviceSerials()  //did
                + name //t
                + page //p
                + lastPage
                + pf
                + pt
                + Users.getCurrentProvider() //pr
                + metricsTransport.getSession() //sid
                + MetricsTransport.getCounter() //
                + subscr // ss
                + user_id
                + Users.getCurrentUserStatus()
                + duration //v
                + metricsTransport.getVendor()
                + metricsTransport.getVersion());

        // Logs the same concatenation without the metrics key.
        Log.i(TAG,"key: "  + AbTest.getStatisticValue() // ab
                + MetricsTransport.getAppStartVersion() // as
                + MetricsTransport.getAppVersion() //
                + gi //
                + metricsTransport.getDeviceSerials()  //did
                + name //t
                + page //p
                + lastPage
                + pf
                + pt
                + Users.getCurrentProvider() //pr
                + metricsTransport.getSession() //sid
                + MetricsTransport.getCounter() //
                + subscr // ss
                + user_id
                + Users.getCurrentUserStatus()
                + duration //v
                + metricsTransport.getVendor()
                + metricsTransport.getVersion());
         //ignore start
        if (sig.isEmpty() && "start".equals(page)){
            // An empty signature on the start page ends here; on other pages the URL is still
            // built, but the check below keeps it from being sent.
            return;
        }
        param.put("sig", sig);

        // Parameters are joined in HashMap iteration order with a trailing &, and values go in as
        // they are because the client has URL encoding turned off.
        StringBuilder builder = new StringBuilder(baseUrl + "event?");
        for (Map.Entry<String, String> child : param.entrySet()) {
            builder.append(child.getKey()).append("=").append(child.getValue()).append("&");
        }
        if (!sig.isEmpty())
            call(builder.toString());
    }


    /**
     * Counts a new playback when the channel changes or the start code is 1. Codes below 3 also
     * replace MetricsPlayback's current session, which resets its milestone timers. Example: two
     * calls for channel 5 with code 0 count once, and a later code 1 counts again.
     */
    public static void playback(long channelId, long duration, long channelKey, int playbackStart, String stat) {
        init();
        if (currentChannel != channelId || playbackStart == 1) {
            nPlaybackCounter++;
            currentChannel = channelId;
        }
        if (playbackStart < 3)
            MetricsPlayback.addPlayback(channelId, duration, channelKey, playbackStart, stat);
        self.call_playback(channelId, duration, channelKey, playbackStart);
    }
    /**
     * Milestone reports from MetricsPlayback.update arrive here. They reuse the stored session's
     * channel, position, program, video and episode without touching the counters.
     */
    public static void playback(MetricsPlayback playback, int playbackStart) {
        init();
        self.call_playback(playback.getChannel(), playback.getPosition(), playback.getProgram(), playback.getVideo(),  playback.getEpisode(), playbackStart);
    }

    /**
     * Video counterpart keyed by videoResId in currentVideo; it shares nPlaybackCounter with
     * channel playback.
     */
    public static void playback_video(long videoResId, long videoId, long duration, int playbackStart, String stat) { //vod only
        init();
        if (currentVideo != videoResId || playbackStart == 1) {
            nPlaybackCounter++;
            currentVideo = videoResId;
        }
        if (playbackStart < 3)
            MetricsPlayback.addPlaybackVideo(videoResId, duration, videoId, playbackStart, stat);

        self.call_playback_video(duration, videoResId, videoId, playbackStart);
    }

    /**
     * Collects error details into a sorted TreeMap: sh takes the stream URL's host, and su its
     * path plus the query when present.
     */
    public static void playbackError(int errorCode, String errorType, long status, String avpUrl, long cl,
                                     String message, int networkQuality, int levelBefore){
        TreeMap<String, String > param = new TreeMap<>();

        param.put("pc", String.valueOf(errorCode));
        param.put("st", String.valueOf(status));
        param.put("et", errorType);

        Uri parsedUri = Uri.parse(avpUrl);
        param.put("sh", parsedUri.getHost());
        String url =  parsedUri.getPath();
        String query;
        if ((query =  parsedUri.getQuery()) != null)
            url +=  "?" + query;
        param.put("su",  url);

        param.put("ps", String.valueOf(cl));
        param.put("cn", String.valueOf(networkQuality));
        // For status 2 or 3, sh is overwritten with the first path segment instead of the host; a
        // path /edge1/live/x gives edge1.
        if (status == 2 || status == 3) {
            List<String> segments = parsedUri.getPathSegments();
            if (segments.size() > 0) {
                param.put("sh", segments.get(0));
            }
        }
        param.put("lb", String.valueOf(levelBefore));

        param.put("m", message);
        playbackError(param);
    }

    private static void playbackError(TreeMap<String, String> param) {
        init();
        self.call_playback_error(param);
    }

    private void call_playback(long channelId, long duration, long channelKey, int playbackStart) {
        call_playback(channelId, duration, channelKey, 0, 0, playbackStart);
    }

    private void call_playback_video(long duration, long videoResId, long videoId, int playbackStart) { //vod only
        call_playback(0, duration, 0, videoResId, videoId, playbackStart);
    }

    /**
     * Shared by live and video: live calls pass 0 for the video fields, and video calls pass 0 for
     * channel and program. The playback counter, not the transport counter, is sent as c.
     */
    private void call_playback(long channelId, long duration, long channelKey, long videoResId, long videoId, int playbackStart) {
        Log.i(TAG, String.format("metrics coll: playback count:%d  channel:%d\tprogram::%d\tvideo:%d\tepisode:%d\tposition:%d\tplaybackStart:%s",
                nPlaybackCounter, channelId, channelKey, videoResId, videoId, duration, playbackStart));
            long gi = metricsTransport.addGlobalIndex();
            HashMap<String, String> param = new HashMap<>();
            param.put("a", String.valueOf(MetricsTransport.getAppVersion())); //
            param.put("as", String.valueOf(MetricsTransport.getAppStartVersion())); //appStartVersion
            param.put("gi", String.valueOf(gi)); //global_index
            param.put("did", metricsTransport.getDeviceSerialsValue());//
            param.put("sid", metricsTransport.getSession());// session ID

            param.put("cn", String.valueOf(channelId));  //channel
            param.put("ps", String.valueOf(duration));  //position
            param.put("g", String.valueOf(channelKey));  //program
            param.put("vid", String.valueOf(videoResId));
            param.put("ep", String.valueOf(videoId));

            param.put("c", String.valueOf(nPlaybackCounter));
            param.put("vd", metricsTransport.getVendor());


        // The start code is sent as st and is part of the signature.
        String st = String.valueOf(playbackStart);
        param.put("st", st);
        String pt = "";
        if (Profiles.current != null) {
            pt = String.valueOf(Profiles.current.profile.id);
            param.put("pt", pt);
        }

            String user_id = String.valueOf(Users.user == null ? 0 : Users.user.id);
            param.put("prv", String.valueOf(Users.getCurrentProvider()));
            param.put("u", user_id);
            param.put("us", Users.getCurrentUserStatus());
            param.put("ver", metricsTransport.getVersion());

            // Signed in its own fixed order ending with videoResId; pt is empty without a profile.
            String sig = data2md5(metricsTransport.getMetricsKey()
                    + MetricsTransport.getAppStartVersion() //
                    + MetricsTransport.getAppVersion() //
                    + gi //global_index
                    + channelId
                    + metricsTransport.getDeviceSerials()
                    + videoId
                    + duration
                    + pt
                    + channelKey  //program
                    + Users.getCurrentProvider()
                    + metricsTransport.getSession()
                    + nPlaybackCounter
                    + st
                    + user_id
                    + Users.getCurrentUserStatus()
                    + metricsTransport.getVendor()
                    + metricsTransport.getVersion()
                    + videoResId);

            Log.i(TAG,"/metrics:playback " + MetricsTransport.getAppStartVersion() //appStartVersion
                    + MetricsTransport.getAppVersion() //a
                    + gi //global_index
                    + channelId
                    + metricsTransport.getDeviceSerials() //did
                    + videoId
                    + duration
                    + pt
                    + channelKey
                    + Users.getCurrentProvider()
                    + metricsTransport.getSession() // sid
                    + nPlaybackCounter
                    + st
                    + user_id
                    + Users.getCurrentUserStatus()
                    + metricsTransport.getVendor()
                    + metricsTransport.getVersion()
                    + videoResId
                    + " sig: " + sig);
            param.put("sig", sig);


            // Sent through call(), so nothing leaves while metrics are switched off.
            StringBuilder builder = new StringBuilder(baseUrl + "playback?");
            for (Map.Entry<String, String> pair : param.entrySet()) {
                builder.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
            }
            call(builder.toString());
    }


    /**
     * Starts empty, so the first ad with a non-empty value always counts.
     */
    protected static String lastAd = "";

    /**
     * nAdvertisementCounter only grows when value differs from the previous ad: values x, x, y
     * give counts 1, 1, 2.
     */
    public static void advertisement(String value, String type, String idAd, int number, long num) {
        init();
        if (!lastAd.equals(value)){
            nAdvertisementCounter++; //only new ad
            lastAd = value;
        }
        self.call_advertisement(value, type, idAd, number,  num);
    }

    private void call_advertisement(String value1, String type, String idAd, int number, long num) {
        String pt = "";
        Log.i(TAG, "call advertisement "
                + " place:" + idAd
                + " number: " + number
                + " event:" + type
                + " ad_value:" + value1);

        // A number of 0 is only logged; the impression is still built and sent.
        if (number == 0) {
            Log.i(TAG, "Error");
        }

        // If encoding fails, the ad parameter stays empty, while the signature still uses the raw
        // value.
        String value = "";
        try {
            value = URLEncoder.encode(value1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        long gi = metricsTransport.addGlobalIndex();
        HashMap<String, String> param = new HashMap<>();
        param.put("ad", value);
        param.put("as", String.valueOf(MetricsTransport.getAppStartVersion())); //appStartVersion
        param.put("a", String.valueOf(MetricsTransport.getAppVersion())); //a
        param.put("gi", String.valueOf(gi)); //global_index
        param.put("e", type);
        param.put("did", metricsTransport.getDeviceSerialsValue());
        param.put("n", String.valueOf(number));
        param.put("o", String.valueOf(num));
        param.put("p", idAd);
        if (Profiles.current != null) {
            pt = String.valueOf(Profiles.current.profile.id);
            param.put("pt", pt);
        }
        param.put("prv", String.valueOf(Users.getCurrentProvider()));
        param.put("sid", metricsTransport.getSession());
        param.put("c", String.valueOf(nAdvertisementCounter));
        param.put("vd", metricsTransport.getVendor());

        String user_id = String.valueOf(Users.user == null ? 0 : Users.user.id);
        param.put("u", user_id);
        param.put("us", Users.getCurrentUserStatus());
        param.put("ver", metricsTransport.getVersion());


        // Signed over the raw ad value and the numeric fields in a fixed order that differs from
        // the parameter map.
        String sig = data2md5(metricsTransport.getMetricsKey()
                + value1 // ad
                + MetricsTransport.getAppStartVersion()
                + MetricsTransport.getAppVersion()  //a
                + gi
                + type  // event
                + metricsTransport.getDeviceSerials() //did
                + number //n
                + num // o
                + idAd //p:player
                + pt //pt
                + Users.getCurrentProvider()
                + metricsTransport.getSession() // sid
                + nAdvertisementCounter
                + user_id //user_id
                + Users.getCurrentUserStatus()
                + metricsTransport.getVendor()
                + metricsTransport.getVersion());



        Log.i(TAG, "sig: " + value1 // ad
                + MetricsTransport.getAppStartVersion()
                + MetricsTransport.getAppVersion()  //a
                + gi
                + type  // event
                + metricsTransport.getDeviceSerials() //did
                + number //n
                + num // o
                + idAd //p:player
                + pt //pt
                + Users.getCurrentProvider()
                + metricsTransport.getSession() // sid
                + nAdvertisementCounter
                + user_id //user_id
                + Users.getCurrentUserStatus()
                + metricsTransport.getVendor()
                + metricsTransport.getVersion()
                + " impression: " + sig);
        param.put("sig", sig);

        StringBuilder builder = new StringBuilder(baseUrl + "impression?");
        for (Map.Entry<String, String> pair : param.entrySet()) {
            builder.append(pair.getKey()).append("=").append(pair.getValue()).append("&");
        }
        call(builder.toString());
    }


    /**
     * Every signature is Utils.md5 of the full concatenated string.
     */
    private String data2md5(String text) {
        return Utils.md5(text);
    }

    /**
     * Built once, so later changes to userAgent or timeOut do not reach an existing client. URL
     * encoding is off because the senders encode the values that need it. The constructor keeps
     * the standard ports 80 and 443.
     */
    private AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient(false,80,443);
            client.setLoggingEnabled(false);
            client.setUserAgent(userAgent);
            client.setTimeout(timeOut);
            client.setURLEncodingEnabled(false);
        }
        return client;
    }

    /**
     * Fire-and-forget GET: success and failure both only log the status and elapsed milliseconds.
     * The listed linkage and runtime errors raised while starting the request are printed, not
     * rethrown.
     */
    private void call(final String url) {
        if (!useMetrics)
            return;
        try {
            final long start = System.currentTimeMillis();
            getClient().get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.i(TAG, "url:" + url + " status: " + statusCode + " time:" + (System.currentTimeMillis() - start));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                    Log.i(TAG, "url:" + url + " status: " + statusCode + " time:" + (System.currentTimeMillis() - start));
                }
            });
        } catch (NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError
                | IllegalMonitorStateException | ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }

    /**
     * No sig is added here. The parameters go to MetricsTransport.call under playback/error rather
     * than through call(), so useMetrics is not consulted in this path.
     */
    private void call_playback_error(TreeMap<String, String> param) {
        Log.i(TAG, String.format("metrics playback error: count:%d  code:%s\t=>\tmessage:%s\t\t lb: %s, user_state:%s",
                MetricsTransport.getCounter(), param.get("pc"), param.get("m"), param.get("lb"), Users.getCurrentUserStatus()));

        try {
            String ab_val = AbTest.getStatisticValue();
            // Same reset of the encoded empty object as for events, before encoding.
            if ("%7B%7D".equals(ab_val))
                ab_val = "{}";
            param.put("ab", URLEncoder.encode(ab_val, "UTF-8"));

        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }

        // gi here comes from MetricsTransport.intCounter(), not from addGlobalIndex as in the
        // other senders.
        long gi = MetricsTransport.intCounter();
        param.put("as", String.valueOf(MetricsTransport.getAppStartVersion())); //appStartVersion
        param.put("a", String.valueOf(MetricsTransport.getAppVersion())); //a
        param.put("gi", String.valueOf(gi)); //global_index
        param.put("did", metricsTransport.getDeviceSerialsValue());//
        param.put("sid", metricsTransport.getSession());// session ID
        param.put("c", String.valueOf(MetricsTransport.getCounter()));
        param.put("vd", metricsTransport.getVendor());

        if (Profiles.current != null) {
            param.put("pt", String.valueOf(Profiles.current.profile.id));
        }

        String user_id = String.valueOf(Users.user == null ? 0 : Users.user.id);
        param.put("prv", String.valueOf(Users.getCurrentProvider()));
        param.put("u", user_id);
        param.put("us", Users.getCurrentUserStatus());
        param.put("ver", metricsTransport.getVersion());

        MetricsTransport.getMetricsTransport().call("playback/error", param);
    }
}
