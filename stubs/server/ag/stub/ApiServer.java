// Stands in for the platform's API server in tests: one HTTP server on 127.0.0.1:18080 for the REST API (/v2/, see
// ApiRoutes), fail-over, static and media images, HLS streams, VAST ads, metrics, speed test, documents and payment pages;
// it starts the WAMP router (WampServer) with it.
package ag.stub;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ApiServer {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    public static final int DEFAULT_APP_VERSION = 2916;
    private static final Map<String, String> DOCS = Map.of("agreement", "Пользовательское соглашение", "terms", "Условия использования",
            "privacy", "Политика конфиденциальности", "support", "Поддержка", "about", "О сервисе");
    private static ApiServer running;

    /** One request as it reached the server: path without host, raw query, body text and the answered status. */
    public static final class Call {
        public final String method, path, query, body;
        public final int status;

        Call(String method, String path, String query, String body, int status) {
            this.method = method; this.path = path; this.query = query; this.body = body; this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private volatile ApiRoutes api = new ApiRoutes();
    private volatile boolean failover;
    private volatile int appVersion = DEFAULT_APP_VERSION;
    private volatile String failPath;
    private volatile int failStatus;
    private volatile boolean noAds;
    private volatile HttpServer http;

    /** Starts the server, and the WAMP router beside it, once per JVM and returns the running instance. */
    public static synchronized ApiServer start() {
        WampServer.start();
        if (running != null && running.http != null) return running;
        ApiServer s = new ApiServer();
        try {
            for (int i = 0; s.http == null; i++) {
                try {
                    s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
                } catch (BindException e) {
                    // Another class loader (a second Robolectric sandbox) may hold the port: ask that server to stop.
                    if (i == 0) release();
                    if (i > 60) throw e;
                    Thread.sleep(50);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        s.http.createContext("/", s::handle);
        s.http.start();
        log("listening on " + BASE);
        return running = s;
    }

    private static void release() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "stub/stop").openConnection();
            c.setRequestMethod("POST");
            c.getResponseCode();
            c.disconnect();
        } catch (IOException ignored) {
        }
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** Recorded calls whose path starts with the prefix, e.g. "/v2/auth/login" or "/metrics/". */
    public List<Call> calls(String pathPrefix) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) if (c.path.startsWith(pathPrefix)) out.add(c);
        return out;
    }

    /** The last one-time code sent by POST otps (also written to the log). */
    public String lastOtp() {
        return api.lastOtp;
    }

    public void setFailover(boolean enabled) {
        failover = enabled;
    }

    /** The version platform/app offers; above the app's own version an update is offered. */
    public void setAppVersion(int version) {
        appVersion = version;
    }

    /** The next request to the path (e.g. "/v2/auth/device") gets the error status, as a failing server answers. */
    public void failNext(String path, int status) {
        failStatus = status;
        failPath = path;
    }

    /** While set, the network answer's provider names a proxy of the API (/proxy/v2/), which the app then uses. */
    public void setProxy(boolean on) {
        api.proxy = on ? BASE + "proxy/" : null;
    }

    /** While set, VAST tags answer a VAST document without an ad (the ad server has none to give). */
    public void setNoAds(boolean on) {
        noAds = on;
    }

    /** Back to the state of data.json: forgets users, devices, tokens, payments and recorded calls. */
    public synchronized void reset() {
        api = new ApiRoutes();
        calls.clear();
        failover = false;
        appVersion = DEFAULT_APP_VERSION;
        failPath = null;
        noAds = false;
    }

    static void log(String s) {
        System.out.println("[api-stub] " + s);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status; this.type = type; this.data = data;
        }

        Reply(int status, String type, String text) {
            this(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply rep;
        try {
            if (path.equals(failPath)) {
                failPath = null;
                throw new ApiRoutes.Fail(failStatus, "Server_error", "Сервер временно недоступен");
            }
            rep = serve(method, path, query, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } catch (ApiRoutes.Fail f) {
            rep = new Reply(f.status, "application/json", f.body().toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            rep = new Reply(500, "application/json", new ApiRoutes.Fail(500, "Internal_error", String.valueOf(e)).body().toString());
        }
        calls.add(new Call(method, path, query, body, rep.status));
        log(method + " " + path + (query == null ? "" : "?" + query.replaceAll("access_token=[^&]*", "access_token=*")) + " -> " + rep.status);
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.status, rep.data.length == 0 ? -1 : rep.data.length);
        if (rep.data.length > 0) try (OutputStream o = ex.getResponseBody()) {
            o.write(rep.data);
        }
        ex.close();
    }

    private Reply serve(String method, String path, String query, String body, String contentType) {
        String[] p = path.substring(1).split("/", 2);
        String rest = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "v2":
                if (!rest.equals("failover")) return json(api.call(method, rest, query, body, contentType, appVersion));
                // v2/failover answers as the fail-over host does
            case "failover":
                // while on, the fail-over host also serves the API's data (channels, streams)
                if (failover && !rest.equals("failover")) return json(api.call(method, rest, query, body, contentType, appVersion));
                if (rest.equals("failover") && method.equals("GET")) return json(ApiRoutes.o("enabled", failover, "api", BASE + "v2/",
                        "entrance_message", "Сервис работает в ограниченном режиме", "exit_message", "Работа сервиса восстановлена"));
                break;
            case "proxy":
                if (rest.startsWith("v2/")) return json(api.call(method, rest.substring(3), query, body, contentType, appVersion));
                break;
            case "static":
                // the update's APK (platform/app's url): an empty archive, since installing it is the device's part
                if (rest.endsWith(".apk")) return new Reply(200, "application/vnd.android.package-archive", new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            case "media":
                if (rest.matches("(?i).*\\.(png|jpe?g)|[^.]*")) return new Reply(200, "image/png", png(rest));
                break;
            case "docs":
                String doc = DOCS.get(rest.replace(".html", ""));
                // plain text: the program puts the document into a TextView as it comes
                if (doc != null) return new Reply(200, "text/plain", doc + "\n\n" + doc + " сервиса Demo TV.\nТестовая копия документа.");
                break;
            case "speedtest":
                long n = rest.matches("\\d{1,9}") ? Long.parseLong(rest) : 1 << 20;
                return new Reply(200, "application/octet-stream", new byte[(int) Math.min(n, 64 << 20)]);
            case "metrics":
                return json(ApiRoutes.o("result", "ok"));
            case "hls":
                return hls(rest, query);
            case "ads":
                return noAds && rest.startsWith("vast-") ? new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"/>") : ads(rest);
            case "pay":
                String page = api.payPage(rest, method.equals("POST"));
                if (page != null) return html("Оплата", page);
                break;
            case "stub":
                if (rest.equals("stop") && method.equals("POST")) {
                    HttpServer h = http;
                    http = null;
                    new Thread(() -> h.stop(0)).start();
                    return json(ApiRoutes.o("result", "stopping"));
                }
        }
        throw new ApiRoutes.Fail(404, "Not_found", "Not found: " + path);
    }

    private static Reply json(JsonElement e) {
        return new Reply(200, "application/json", e.toString());
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    /** A 32x18 PNG of one colour taken from the path, so different pictures differ. */
    static byte[] png(String key) {
        BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        int c = 0x303030 + (key.hashCode() & 0x9f9f9f);
        for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** name.m3u8: six 6-second segments (a live channel without ts slides with the clock); name/N.ts: MPEG-TS null packets. */
    private static Reply hls(String rest, String query) {
        if (rest.matches("[\\w-]+\\.m3u8")) {
            String name = rest.substring(0, rest.length() - 5);
            boolean live = name.matches("ch\\d+") && (query == null || !query.contains("ts="));
            long first = live ? System.currentTimeMillis() / 6000 - 6 : 0;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long i = first; i < first + 6; i++) b.append("#EXTINF:6.0,\n").append(name).append('/').append(i).append(".ts\n");
            if (!live) b.append("#EXT-X-ENDLIST\n");
            return new Reply(200, "application/vnd.apple.mpegurl", b.toString());
        }
        if (rest.matches("[\\w-]+/\\d+\\.ts")) {
            byte[] ts = new byte[188 * 64];
            for (int i = 0; i < ts.length; i += 188) {
                ts[i] = 0x47; ts[i + 1] = 0x1f; ts[i + 2] = (byte) 0xff; ts[i + 3] = 0x10;
                for (int j = 4; j < 188; j++) ts[i + j] = (byte) 0xff;
            }
            return new Reply(200, "video/mp2t", ts);
        }
        throw new ApiRoutes.Fail(404, "Not_found", "No stream " + rest);
    }

    /** VAST tags: inline (mp4 MediaFile), wrapper (VASTAdTagURI to the inline tag), mraid (text/html MediaFile); pixels. */
    private static Reply ads(String rest) {
        switch (rest) {
            case "vast-inline.xml":
                return vast("inline", "<InLine>" + adBody("inline", "<MediaFile id=\"1\" delivery=\"progressive\" type=\"video/mp4\" bitrate=\"800\" width=\"1280\" height=\"720\">"
                        + BASE + "ads/media/ad.mp4</MediaFile>") + "</InLine>");
            case "vast-mraid.xml":
                return vast("mraid", "<InLine>" + adBody("mraid", "<MediaFile id=\"2\" delivery=\"progressive\" type=\"text/html\" width=\"1280\" height=\"720\">"
                        + BASE + "ads/mraid.html</MediaFile>") + "</InLine>");
            case "vast-wrapper.xml":
                return vast("wrapper", "<Wrapper><AdSystem>Demo Ads</AdSystem><VASTAdTagURI>" + BASE + "ads/vast-inline.xml</VASTAdTagURI>"
                        + "<Error>" + BASE + "ads/pixel/error?ad=wrapper</Error><Impression id=\"w\">" + BASE + "ads/pixel/impression?ad=wrapper</Impression>"
                        + "<Creatives><Creative><Linear><TrackingEvents>" + tracking("wrapper") + "</TrackingEvents></Linear></Creative></Creatives></Wrapper>");
            case "mraid.html":
                return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script src=\"mraid.js\"></script></head>"
                        + "<body style=\"margin:0;background:#123\"><div id=\"ad\" style=\"color:#fff;font:48px sans-serif;padding:40px\">Demo Ads</div>"
                        + "<script>function show(){document.getElementById('ad').textContent='Demo Ads: MRAID';}"
                        + "if(window.mraid){mraid.getState()==='loading'?mraid.addEventListener('ready',show):show();}else{show();}</script></body></html>");
            case "media/ad.mp4":
                return new Reply(200, "video/mp4", mp4());
        }
        if (rest.startsWith("pixel/")) return new Reply(200, "image/png", png("pixel"));
        throw new ApiRoutes.Fail(404, "Not_found", "No ad " + rest);
    }

    private static Reply vast(String id, String ad) {
        return new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"" + id + "\">" + ad + "</Ad></VAST>");
    }

    private static String adBody(String id, String mediaFile) {
        return "<AdSystem>Demo Ads</AdSystem><AdTitle>Demo " + id + "</AdTitle><Error>" + BASE + "ads/pixel/error?ad=" + id + "</Error>"
                + "<Impression id=\"" + id + "\">" + BASE + "ads/pixel/impression?ad=" + id + "</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><TrackingEvents>" + tracking(id) + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough id=\"" + id + "\">" + BASE + "docs/about.html</ClickThrough></VideoClicks>"
                + "<MediaFiles>" + mediaFile + "</MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions><Extension type=\"skipTime\">00:00:05</Extension></Extensions>";
    }

    /** A 10-second MP4 whose one track is timed text (one cue): a player plays it to the end without any video decoder. */
    private static byte[] mp4() {
        byte[] cue = "\0\10Demo Ads".getBytes(StandardCharsets.ISO_8859_1), ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes());
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = null;
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) // the chunk offset points past moov
            moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, 10000, 0x10000, 0x1000000, 0, 0), ints(matrix), new byte[24], ints(2)),
                    box("trak", box("tkhd", ints(3, 0, 0, 1, 0, 10000, 0, 0, 0, 0), ints(matrix), ints(0, 0)),
                            box("mdia", box("mdhd", ints(0, 0, 0, 1000, 10000, 0x55c40000)), box("hdlr", ints(0, 0), "text".getBytes(), new byte[13]),
                                    box("minf", box("stbl", box("stsd", ints(0, 1), box("tx3g", ints(0, 1), new byte[30])), box("stts", ints(0, 1, 1, 10000)),
                                            box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, cue.length)), box("stco", ints(0, 1, offset)))))));
        return box(null, ftyp, moov, box("mdat", cue));
    }

    private static byte[] ints(int... v) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(v.length * 4);
        for (int i : v) b.putInt(i);
        return b.array();
    }

    /** An ISO media box of the type holding the parts (no type: the parts joined). */
    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = type == null ? 0 : 8;
        for (byte[] p : parts) n += p.length;
        if (type != null) {
            out.writeBytes(ints(n));
            out.writeBytes(type.getBytes());
        }
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static String tracking(String id) {
        StringBuilder b = new StringBuilder();
        for (String e : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip"})
            b.append("<Tracking event=\"").append(e).append("\">").append(BASE).append("ads/pixel/").append(e).append("?ad=").append(id).append("</Tracking>");
        return b.toString();
    }
}
