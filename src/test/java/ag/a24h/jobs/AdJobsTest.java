package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.VerticalGridView;
import ag.a24h.Jobs;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.platform.Configuration;
import ag.a24h.home.HomeActivity;
import ag.advertising.AdManager;
import ag.advertising.AdPlayActivity;
import ag.advertising.player.AdVideoFragment;
import ag.stub.ApiServer;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Pre-roll ads of a channel whose stream carries "ad" (Кино Плюс, a VAST wrapper in data.json). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AdJobsTest {
    private ApiServer server;

    @Before
    public void start() {
        server = Jobs.server();
        AdManager.setLastTimeAdvertising(0); // a fresh process has shown no ad yet
    }

    @Test
    public void preRollPlaysSkipsAfterOffsetThenChannel() {
        PlayActivity play = startAdChannel();
        waitFor(() -> shadowOf(play).peekNextStartedActivityForResult() != null);
        Jobs.run(1); // a slow first PlayActivity.onCreate makes its onResume start the channel again: let that settle first
        ShadowActivity.IntentForResult request = shadowOf(play).peekNextStartedActivityForResult();
        AdPlayActivity ad = Robolectric.buildActivity(AdPlayActivity.class, shadowOf(play).getNextStartedActivity()).setup().visible().get();
        waitFor(() -> ad.findViewById(R.id.time_view) != null);
        TextView time = ad.findViewById(R.id.time_view);
        String skipAll = ad.getString(R.string.adv_skip_all), skipIn = ad.getString(R.string.adv_skip, "");

        waitFor(() -> time.getText().toString().startsWith(skipIn));
        time.performClick(); // before the 5 s offset: no skip
        Jobs.run(0.5);
        assertFalse(ad.isFinishing());
        waitFor(() -> time.getText().toString().equals(skipAll));
        assertTrue(ad.getSupportFragmentManager().findFragmentById(R.id.videoHolder) instanceof AdVideoFragment);
        assertTrue(server.calls("/hls/ch2").isEmpty()); // the channel waits for the ad
        time.performClick();
        waitFor(ad::isFinishing);

        // macros filled, the wrapper followed to the inline ad, whose file played; both ads' pixels called
        assertTrue(server.calls("/ads/vast-wrapper.xml").get(0).query.matches("uid=[0-9a-f-]{36}&rnd=\\d+"));
        assertEquals(List.of("/ads/vast-wrapper.xml", "/ads/vast-inline.xml", "/ads/media/ad.mp4"),
                server.calls("/ads/").stream().map(c -> c.path).filter(p -> !p.startsWith("/ads/pixel/")).distinct().collect(Collectors.toList()));
        for (String pixel : new String[]{"impression", "start", "skip"})
            assertEquals(pixel, List.of("inline", "wrapper"), ads(pixel));
        assertTrue(ads("complete").isEmpty());
        // the VAST requests connect and load within the platform configuration's times (5 s and 10 s)
        assertEquals(5, Configuration.getAdvertisementConnectTimeout());
        assertEquals(10, Configuration.getAdvertisementLoadTimeout());

        shadowOf(play).receiveResult(request.intent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
        waitFor(() -> !server.calls("/hls/ch2.m3u8").isEmpty());
    }

    @Test
    public void emptyVastGoesStraightToChannel() {
        server.setNoAds(true);
        PlayActivity play = startAdChannel();
        waitFor(() -> !server.calls("/hls/ch2.m3u8").isEmpty());
        assertFalse(server.calls("/ads/vast-wrapper.xml").isEmpty());
        assertNull(shadowOf(play).getNextStartedActivity());
        assertTrue(server.calls("/ads/pixel/").isEmpty());
    }

    /** From the home screen the user opens Кино Плюс, the second tile of the channel row. */
    private static PlayActivity startAdChannel() {
        HomeActivity home = Jobs.home();
        VerticalGridView rows = Jobs.find(home.getWindow().getDecorView(), VerticalGridView.class);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RowHeaderView header = Jobs.find(rows.getChildAt(i), RowHeaderView.class);
            if (header != null && header.getText().toString().equals("Каналы")) {
                Jobs.click(((ViewGroup) Jobs.find(rows.getChildAt(i), HorizontalGridView.class).getChildAt(1)).getChildAt(0));
                return (PlayActivity) Jobs.next(home);
            }
        }
        throw new AssertionError("no channel row");
    }

    /** The ads (inline, wrapper) whose pixel of the event was called, sorted. */
    private List<String> ads(String event) {
        return server.calls("/ads/pixel/" + event).stream().map(c -> c.query.replaceAll("ad=(\\w+).*", "$1")).sorted().collect(Collectors.toList());
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Jobs.run(0.05);
        assertTrue(done.getAsBoolean());
    }
}
