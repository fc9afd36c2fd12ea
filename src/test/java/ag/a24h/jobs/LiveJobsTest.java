package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;
import ag.a24h.Jobs;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.Schedule;
import ag.a24h.dialog.PlayScheduleDialog;
import ag.a24h.dialog.VodPlayerSettingsDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.epg.dialog.ScheduleContinueDialog;
import ag.stub.ApiServer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Live TV, the TV guide with catch-up and channel favourites, from the deep links the program answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveJobsTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = Jobs.server();
    }

    /** A channel deep link plays channel 1 in ExoPlayer, Channel down/up switch, a channel outside the packets opens the offer. */
    @Test
    public void liveTv() {
        PlayActivity play = open(new Intent("CHANNEL", Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + "/channel/1")));
        assertTrue(server.calls("/v2/channels/1/stream").get(0).query.contains("type=hls"));
        Player player = player(play);
        assertEquals(ApiServer.BASE + "hls/ch1.m3u8", uri(player));
        assertTrue(player.getPlayWhenReady());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());

        press(play.getWindow(), KeyEvent.KEYCODE_CHANNEL_DOWN); // from the first channel down to the last one the user may watch
        assertFalse(server.calls("/v2/channels/3/stream").isEmpty());
        assertEquals(ApiServer.BASE + "hls/ch3.m3u8", uri(player(play)));

        int before = server.calls("/v2/channels/1/stream").size();
        press(play.getWindow(), KeyEvent.KEYCODE_CHANNEL_UP); // from the last one round to the first
        assertTrue(server.calls("/v2/channels/1/stream").size() > before);
        assertEquals(ApiServer.BASE + "hls/ch1.m3u8", uri(player(play)));

        press(play.getWindow(), KeyEvent.KEYCODE_DPAD_UP); // the guide, at the playing channel
        Dialog epg = ShadowDialog.getLatestDialog();
        assertTrue(epg instanceof EpgDialog && epg.isShowing());
        for (int i = 0; i < 3; i++) press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN); // channel 4, in the packet the user has not bought
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        Jobs.run(2);
        List<String> offer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(String.valueOf(offer), offer.contains(play.getString(R.string.new_packets, "Спорт Лайв")));
        assertTrue(String.valueOf(offer), offer.stream().anyMatch(t -> t.contains("Премиум")));
        assertTrue(server.calls("/v2/channels/4/stream").isEmpty());
    }

    /** Keys on the player: a typed number switches to that channel, Play/Pause pauses and resumes, Down opens the
     * programme dialog, whose settings button opens the track dialog; F12 opens the settings. */
    @Test
    public void controls() {
        PlayActivity play = open(new Intent("CHANNEL", Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + "/channel/1")));
        press(play.getWindow(), KeyEvent.KEYCODE_3); // channel 3 has no pre-roll ad
        Jobs.run(4); // the number shows for 3 s, then its channel plays
        assertFalse(server.calls("/v2/channels/3/stream").isEmpty());
        assertEquals(ApiServer.BASE + "hls/ch3.m3u8", uri(player(play)));

        press(play.getWindow(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(play).getPlayWhenReady());
        press(play.getWindow(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player(play).getPlayWhenReady());

        press(play.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        Dialog programme = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(programme), programme instanceof PlayScheduleDialog && programme.isShowing());
        Jobs.click(programme.findViewById(R.id.bt_settings));
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof VodPlayerSettingsDialog);
        press(play.getWindow(), KeyEvent.KEYCODE_F12);
        assertEquals(ag.system.ActivityManager.settingsActivity.getName(), org.robolectric.Shadows.shadowOf(play).getNextStartedActivity().getComponent().getClassName());
    }

    /** The guide from LIVE lists favourites first, the channels and the day; a past programme watched for 5 min asks, then continues from the archive. */
    @Test
    public void guideAndCatchUp() {
        PlayActivity play = open(new Intent("LIVE"));
        Dialog epg = ShadowDialog.getLatestDialog();
        assertTrue(epg instanceof EpgDialog && epg.isShowing());
        assertEquals(List.of(play.getString(R.string.favorite), "Все каналы", "Информационные", "Кино и сериалы", "Детские", "Спорт и музыка"),
                texts(grid(epg, R.id.categoriesGridList)));
        assertEquals(List.of("1", "Новости 24", "2", "Кино Плюс", "3", "Детский", "10", "Спорт Лайв", "11", "Музыка и кино"),
                texts(grid(epg, R.id.channelGridList)));

        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT); // channel 1 and its day
        List<String> shown = texts(grid(epg, R.id.dayList));
        assertTrue(String.valueOf(shown), shown.contains("Утренние новости") && shown.contains("Вечерние новости"));
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT); // the programme on air
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_UP); // the one before it
        Schedule past = (Schedule) selected(epg);
        assertTrue(past.timestamp + past.duration <= System.currentTimeMillis() / 1000 + 2);
        watched(past, 300);

        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof ScheduleContinueDialog && ask.isShowing());
        Jobs.click(withText(ask.getWindow().getDecorView(), play.getString(R.string.continue_from, "0:05:00")));
        Jobs.run(2);
        long ts = past.timestamp + 300;
        assertTrue(server.calls("/v2/channels/1/stream").stream().anyMatch(c -> c.query.contains("ts=" + ts)));
        assertEquals(ApiServer.BASE + "hls/ch1.m3u8?ts=" + ts, uri(player(play)));
    }

    /** A long OK on a channel in the guide adds it to favourites, the favourites category shows it, and the same menu removes it. */
    @Test
    public void favouriteChannel() {
        PlayActivity play = open(new Intent("LIVE"));
        Dialog epg = ShadowDialog.getLatestDialog();
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT); // channel 1 in "all channels"
        epg.getCurrentFocus().performLongClick();
        Jobs.run(1);
        Jobs.click(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), play.getResources().getStringArray(R.array.channel_action)[1]));
        Jobs.run(2);
        ApiServer.Call add = server.calls("/v2/users/self/favorites").get(0);
        assertEquals("POST 200", add.method + " " + add.status);
        assertTrue(add.body, add.body.contains("channel_id=1"));

        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_LEFT); // back to the categories
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_UP); // favourites
        Jobs.run(1);
        assertEquals(List.of("1", "Новости 24"), texts(grid(epg, R.id.channelGridList)));

        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_RIGHT);
        epg.getCurrentFocus().performLongClick();
        Jobs.run(1);
        Jobs.click(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), play.getResources().getStringArray(R.array.channel_delete)[1]));
        Jobs.run(2);
        List<ApiServer.Call> calls = server.calls("/v2/users/self/favorites/");
        assertEquals("DELETE 200", calls.get(calls.size() - 1).method + " " + calls.get(calls.size() - 1).status);
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_LEFT); // favourites again, from the next category
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(epg.getWindow(), KeyEvent.KEYCODE_DPAD_UP);
        Jobs.run(1);
        assertEquals(List.of(), texts(grid(epg, R.id.channelGridList)));
    }

    /** Signs in with a stored device through the launcher activity that receives the deep link, choosing the first profile if asked, up to the player. */
    static PlayActivity open(Intent deepLink) {
        Jobs.storedDevice();
        Activity a = Jobs.launch(ag.net1.TvLoginActivity.class, deepLink);
        for (int i = 0; i < 8 && !(a instanceof PlayActivity); i++) {
            Jobs.run(2);
            Jobs.dismissDialog();
            if (a instanceof ag.a24h.pages.ProfileActivity) {
                Jobs.click(Jobs.find(a.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class).getChildAt(0));
                Jobs.run(2);
            }
            Activity n = Jobs.next(a);
            if (n != null) a = n;
        }
        Jobs.run(3);
        return (PlayActivity) a;
    }

    /** A key of the remote into the window's input queue, as Android delivers it (focus moves included). */
    static void press(Window w, int code) {
        View root = w.getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        long t = SystemClock.uptimeMillis();
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        Jobs.run(0.1);
        root.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        Jobs.run(1.5);
    }

    static Player player(Activity a) {
        return Jobs.find(a.getWindow().getDecorView(), StyledPlayerView.class).getPlayer();
    }

    static String uri(Player p) {
        return String.valueOf(p.getCurrentMediaItem().playbackProperties.uri);
    }

    /** The shown texts in the tree, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || !v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static VerticalGridView grid(Dialog d, int id) {
        return Jobs.find(d.findViewById(id), VerticalGridView.class);
    }

    /** The item of the guide row that has focus. */
    static Object selected(Dialog d) {
        View f = d.getCurrentFocus();
        while (!(f.getParent() instanceof VerticalGridView)) f = (View) f.getParent();
        return ((ItemBridgeAdapter.ViewHolder) ((VerticalGridView) f.getParent()).getChildViewHolder(f)).getItem();
    }

    /** The account watched {@code seconds} of the programme earlier (on another device): the server keeps that history. */
    static void watched(Schedule s, int seconds) {
        String token = Auth.getCurrentToken().access_token;
        String stream = Jobs.http("GET", "channels/" + s.channel_id + "/stream?history=true&ts=" + s.timestamp + "&access_token=" + token, null);
        String id = stream.replaceAll("(?s).*\"history\"\\s*:\\s*\\{[^}]*\"id\"\\s*:\\s*\"?(\\w+)\"?.*", "$1");
        Jobs.http("PATCH", "users/self/history/" + id + "?access_token=" + token, "seconds=" + seconds);
    }
}
