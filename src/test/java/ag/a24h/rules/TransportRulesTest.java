/*
 * Runs requests against the ApiServer started by Jobs.server, driving them to completion with
 * Jobs.run. It checks the query HTTPTransport builds, how errors reach a loader, and how
 * DataSource.callCache shares answers. Heard collects what a loader receives, and await pumps Jobs
 * until something arrives. The current token and profile are static and go into every request, so
 * tearDown clears them.
 */
package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.Jobs;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.stub.ApiServer;
import com.google.gson.Gson;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HTTPTransport's URLs and error handling, and DataSource's cache, as every API call of the program uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TransportRulesTest {
    private ApiServer server;

    /** What a loader heard: the body, or the error code with its message. */
    private static final class Heard implements ResponseObject.LoaderAll {
        final List<String> bodies = new ArrayList<>();
        Integer code;
        Message message;

        @Override
        public void onLoad(String str) {
            bodies.add(str);
        }

        @Override
        public void onError(int httpStatus, Message msg) {
            code = httpStatus;
            message = msg;
        }

        Heard await() {
            // At most 200 rounds, ending early once a body or an error has arrived; a call that
            // never answers then fails on the assertions rather than hanging.
            for (int i = 0; i < 200 && bodies.isEmpty() && code == null; i++) Jobs.run(0.05);
            return this;
        }
    }

    @Before
    public void setUp() {
        server = Jobs.server();
    }

    @After
    public void tearDown() {
        Profiles.current = null;
        Auth.setCurrentToken(null);
    }

    @Test
    public void urlJoinsSegmentsThenTheTokenThenTheParams() {
        Auth.Token token = new Auth.Token();
        token.access_token = "tok1";
        Auth.setCurrentToken(token);
        DataSource.call(new String[]{"channels", "1", "schedule"}, new Heard(), Collections.singletonMap("date", "2024-01-02"));
        Auth.setCurrentToken(null);
        // signed out, the token stored by the last signed-in call still goes with the request
        DataSource.call(new String[]{"channels", "2", "schedule"}, new Heard(), Collections.singletonMap("date", "2024-01-03"));
        // One run lets both queued requests reach the server before their recorded calls are read.
        Jobs.run(1);

        // The path is /v2/ followed by the segments joined with slashes; the token comes first in
        // the query, then the caller's params.
        assertEquals("access_token=tok1&date=2024-01-02", server.calls("/v2/channels/1/schedule").get(0).query);
        assertEquals("access_token=tok1&date=2024-01-03", server.calls("/v2/channels/2/schedule").get(0).query);
    }

    @Test
    public void errorBodyReachesTheLoaderAsItsMessage() {
        // A token parsed from the server's own sign-in answer.
        Auth.setCurrentToken(new Gson().fromJson(login(), Auth.Token.class));
        // channel 4 is in no packet of the account
        Heard heard = new Heard();
        DataSource.call(new String[]{"channels", "4", "stream"}, heard, Collections.singletonMap("type", "hls"));
        heard.await();

        // The HTTP status goes to onError, and the JSON error body is parsed into the Message with
        // its status, code and text.
        assertEquals(Integer.valueOf(403), heard.code);
        assertEquals(403, heard.message.status_code);
        assertEquals("Subscription_needed", heard.message.error_code);
        assertEquals("Канал «Спорт Лайв» не входит в ваши пакеты", heard.message.error.message);
    }

    @Test
    public void noAnswerReportsStatusZeroWithAMessage() {
        HTTPTransport transport = new HTTPTransport();
        // A local port the test expects nothing to answer on, so the request fails without any
        // response.
        transport.setApi("http://127.0.0.1:9/v2/");
        Heard heard = new Heard();
        transport.api(new String[]{"channels"}, true, heard, null);
        heard.await();

        // A failed connection has no HTTP status, so the loader gets 0, still with a message.
        assertEquals(Integer.valueOf(0), heard.code);
        assertNotNull(heard.message);
    }

    @Test
    public void cacheAnswersAPathOncePerProfileWithinItsTtl() {
        String[] path = {"channels", "categories"};
        Profiles.current = profile("rules-cache-a");
        Heard first = new Heard();
        DataSource.callCache(path, first, Collections.singletonMap("channels_order", "num"), false, 60000);
        first.await();
        // another query of the same path is served from the cache, before callCache returns
        Heard cached = new Heard();
        DataSource.callCache(path, cached, Map.of("includes", "images.blackback"), false, 60000);
        assertEquals(first.bodies, cached.bodies);
        // Different params hit one cache entry, so the server saw a single call; the query is not
        // part of what the cache matches on.
        assertEquals(1, server.calls("/v2/channels/categories").size());

        Profiles.current = profile("rules-cache-b");
        DataSource.callCache(path, new Heard(), null, false, 60000);
        Jobs.run(1);
        // A second profile misses the first profile's entry and fetches again.
        assertEquals(2, server.calls("/v2/channels/categories").size());

        // an entry older than its time to live is fetched again
        String[] one = {"channels", "1"};
        DataSource.callCache(one, new Heard(), null, false, 100);
        Jobs.run(1);
        Heard again = new Heard();
        DataSource.callCache(one, again, null, false, 100);
        // With a lifetime of 100, the entry has lapsed after Jobs.run(1), so nothing is answered
        // during the call and the request goes to the server.
        assertTrue(again.bodies.isEmpty());
        again.await();
        assertEquals(2, server.calls("/v2/channels/1").size());
    }

    private static Profiles profile(String id) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"p\",\"profile\":{\"id\":1,\"role\":\"adult\"}}", Profiles.class);
    }

    /** The account's sign-in answer, as the server gives it. */
    private static String login() {
        try {
            // A plain HttpURLConnection POST with a form body, outside HTTPTransport, to get the
            // sign-in JSON as text.
            HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.BASE + "v2/auth/login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("login=" + Jobs.LOGIN + "&password=" + Jobs.PASSWORD).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Any I/O failure fails the test at once.
            throw new AssertionError(e);
        }
    }
}
