/*
 * Checks Channel.access against the entitled channels in DataMain.accessChannels, and follows
 * Channel.playBack to the url it leaves in Channel.Stream.current. setUp swaps DataSource's
 * transport for StreamAnswer, which records the request parameters and hands its preset body
 * straight to the loader. As a result, playBack's answer is in place by the time it returns.
 * tearDown clears the static channel state the tests set.
 */
package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.models.Channel;
import ag.a24h.tools.DataMain;
import ag.common.data.DataSource;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.VideoMods;
import com.google.gson.Gson;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Whether a channel may play (Channel.access) and which address of the stream answer the player gets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaybackRulesTest {
    /**
     * Seconds, not milliseconds, matching the seconds-based now passed to access below.
     */
    private static final long DAY = 86400;

    /** Answers channels/{id}/stream with a given body, so each combination of addresses can be offered. */
    private static final class StreamAnswer extends HTTPTransport {
        String body;
        Map<String, String> params;

        @Override
        public client api(String[] arg, boolean showError, ResponseObject.LoaderAll loader, Map<String, String> p) {
            params = p;
            // Answering inside the call, on the caller's thread, lets play read the result right
            // after playBack.
            loader.onLoad(body);
            return null;
        }
    }

    private final StreamAnswer answer = new StreamAnswer();

    @Before
    public void setUp() {
        DataSource.getTransport();
        DataSource.setTransport(answer);
    }

    @After
    public void tearDown() {
        DataSource.restoreTransport();
        DataMain.accessChannels = null;
        Channel.Stream.current = null;
        Channel.current = null;
    }

    @Test
    public void accessNeedsTheEntitlementListAndItsArchiveWindow() {
        DataMain.accessChannels = new Channel[]{channel(7, 2)};
        Channel shown = channel(7, 0);
        long now = System.currentTimeMillis() / 1000;
        assertTrue(shown.access());
        // the window is the entitled copy's archived_days
        assertTrue(shown.access(now - DAY));
        // Three days back lies outside the two-day window, a future time is refused too, and
        // channel 8 is absent from the entitled list.
        assertFalse(shown.access(now - 3 * DAY));
        assertFalse(shown.access(now + 600));
        assertFalse(channel(8, 2).access());
    }

    @Test
    public void streamUrlIsTheTypesFieldThenHttpThenHttpLowThenHls() {
        Channel ch = channel(7, 2);
        DataMain.accessChannels = new Channel[]{ch};

        // Stream type 1 requests type hls and takes hls_mbr over hls.
        assertEquals("M", play(ch, 1, "{'hls':'H','hls_mbr':'M','local':'L'}"));
        assertEquals("hls", answer.params.get("type"));
        // Type 3 requests local; within its answer, http overrides local and http_low overrides
        // http.
        assertEquals("L", play(ch, 3, "{'hls':'H','local':'L'}"));
        assertEquals("local", answer.params.get("type"));
        assertEquals("P", play(ch, 3, "{'hls':'H','local':'L','http':'P'}"));
        assertEquals("PL", play(ch, 3, "{'hls':'H','local':'L','http':'P','http_low':'PL'}"));
        // Type 2 with a body that offers local still takes hls.
        assertEquals("H", play(ch, 2, "{'hls':'H','local':'L'}"));
    }

    @Test
    public void videoModeIsTheStoredNameElseHls() {
        // With no stream_list stored, the mode is HLS; the stored name UDP maps to VideoMods.UDP.
        assertEquals(VideoMods.HLS, GlobalVar.GlobalVars().videoMode());
        GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
        assertEquals(VideoMods.UDP, GlobalVar.GlobalVars().videoMode());
    }

    /** The user starts the channel live with the stored stream type; the url the player is handed. */
    private String play(Channel ch, int streamType, String body) {
        GlobalVar.GlobalVars().setPrefInt("stream_type", streamType);
        answer.body = body;
        // Cleared so that the url read below can only come from this playBack; if playBack set
        // none, the read would throw a NullPointerException.
        Channel.Stream.current = null;
        assertTrue(ch.playBack(0, false, false, true, null));
        return Channel.Stream.current.url;
    }

    private static Channel channel(int id, int archivedDays) {
        return new Gson().fromJson("{'id':" + id + ",'num':" + id + ",'name':'ch" + id + "','age':0,'archived_days':" + archivedDays + "}", Channel.class);
    }
}
