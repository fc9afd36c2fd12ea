package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ag.a24h.Jobs.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import ag.a24h.Jobs;
import ag.a24h.PlayActivity;
import ag.a24h.api.Device;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v5.archive.SingleActivity;
import ag.common.wrapper.GMSWrapper;
import ag.net1.TvLoginActivity;
import ag.service.MessagingService;
import ag.service.WAMPClient;
import ag.a24h.dialog.NotificationDialog;
import ag.stub.ApiServer;
import ag.stub.WampServer;
import java.time.Duration;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.firebase.messaging.RemoteMessage;
import io.crossbar.autobahn.wamp.Client;
import io.crossbar.autobahn.wamp.Session;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** System jobs: notifications and messages, TV home screen, deep links and boot, remote control, fail-over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SystemJobsTest {

    /** A NOTIFICATION intent's push passes its restrictions and conditions and shows, one that fails them through the
     *  NOTIFICATION alarm does not; the user's message shows after a minute and is deleted on close; a push message shows. */
    @Test
    public void notificationsAndMessages() {
        ApiServer server = Jobs.server();
        String push = "{\"id\":7,\"title\":\"New season\",\"body\":\"Episodes every Friday\","
                + "\"restrictions\":[{\"key\":\"app_build\",\"values\":\"1\",\"type_of_comparison\":\"hi\"}],"
                + "\"conditions\":[{\"key\":\"provider_id\",\"included\":true,\"values\":[\"1\"]}]}";
        Activity home = signIn(new Intent("NOTIFICATION").putExtra("notification", push));
        until("the notification", () -> shown(NotificationDialog.class, "") != null);
        Dialog shown = shown(NotificationDialog.class, "");
        assertEquals("New season|Episodes every Friday|Open|Remind me later|Close|", texts(shown.getWindow().getDecorView()));
        ViewGroup actions = Jobs.find(shown.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        Jobs.click(actions.getChildAt(actions.getChildCount() - 1));
        assertTrue(!shown.isShowing());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(home, ag.service.AutoStartReceiver.class).setAction("NOTIFICATION")
                .putExtra("notification", push.replace("\"hi\"", "\"low\"")));
        Jobs.run(3);
        assertNull(shown(NotificationDialog.class, ""));
        assertEquals(1, server.calls("/metrics/event").stream().filter(c -> c.query.contains("t=notification_condition_skip_app_build")).count());

        int checks = server.calls("/v2/users/self/messages").size();
        server.failNext("/v2/users/self/messages", 404);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the first check fails, the next one comes after message_timeout
        until("the failed check", () -> server.calls("/v2/users/self/messages").size() > checks);
        Jobs.run(1); // its answer reaches the app, which schedules the next check from then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        until("the message", () -> shown(Dialog.class, "Добро пожаловать|Спасибо, что вы с нами! Промокод DEMO7 открывает пакет «Премиум» на 7 дней.|OK|") != null);
        Dialog message = shown(Dialog.class, "Добро пожаловать|");
        Jobs.click(Jobs.find(message.getWindow().getDecorView(), android.widget.Button.class));
        Jobs.run(2);
        assertEquals(1, server.calls("/v2/users/self/messages/1").stream().filter(c -> c.method.equals("DELETE") && c.status == 200).count());

        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("push@fcm").addData("notification", push.replace("New season", "Push")).build());
        until("the push", () -> shown(NotificationDialog.class, "Push|Episodes every Friday|") != null);
    }

    /** Playing a channel's past programme through its SCHEDULE deep link publishes the app's preview channel, the programme in it
     *  and a "continue watching" entry to the TV provider, each opening the app through its own deep link. */
    @Test
    public void homeScreenChannelAndProgrammes() {
        Jobs.server();
        TvProvider tv = Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY).get();
        // a TV device with Google Play services
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        GMSWrapper.gmsEnable = true;
        Jobs.storedDevice();
        long ts = System.currentTimeMillis() / 1000 - 3600;
        follow(Jobs.launch(TvLoginActivity.class, new Intent("SCHEDULE", Uri.parse("content://ag.net1/schedule/1/" + ts))), PlayActivity.class);
        until("the continue-watching row", () -> tv.rows("watch_next_program").size() > 0);

        ContentValues channel = tv.rows("channel").get(0);
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals(RuntimeEnvironment.getApplication().getString(ag.a24h.R.string.app_name), channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(TvLoginActivity.class.getName(), intent(channel.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI)).getComponent().getClassName());

        ContentValues programme = tv.rows("preview_program").get(0);
        assertEquals(channel.getAsLong(TvContract.Channels._ID), programme.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertFalse(programme.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE).isEmpty());
        Intent play = intent(programme.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        assertEquals("SCHEDULE", play.getAction());
        assertTrue(play.getDataString().startsWith("content://ag.net1/schedule/1/"));

        ContentValues next = tv.rows("watch_next_program").get(0);
        String id = programme.getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
        assertEquals("program" + id, next.getAsString(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID));
        Intent open = intent(next.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI));
        assertEquals("PREVIEW", open.getAction());
        assertEquals("content://ag.net1/program/" + id, open.getDataString());
    }

    @After
    public void forgetPlayServices() {
        GMSWrapper.gmsEnable = null;
    }

    /** Deep links the code builds, sent to the launcher activity, open their screens after the sign-in with the stored device
     *  (the video card's description button opens InfoActivity). */
    @Test
    public void deepLinks() {
        Jobs.server();
        PlayActivity channel = follow(deepLink("CHANNEL", "channels/2"), PlayActivity.class);
        assertEquals("content://ag.net1/channels/2", channel.getIntent().getDataString());
        SingleActivity video = follow(deepLink("VIDEO", "videos/101"), SingleActivity.class);
        assertEquals(101, ((ag.a24h.api.models.Video) video.getIntent().getSerializableExtra("video")).getId());
        Jobs.click(video.findViewById(ag.a24h.R.id.moreButtonProduct)); // its description differs from the short text
        Activity info = Jobs.next(video);
        assertTrue(String.valueOf(info), info instanceof ag.a24h.views.InfoActivity);
        assertEquals("Двое друзей пересекают страну, чтобы успеть на свадьбу.", ((TextView) info.findViewById(ag.a24h.R.id.agreements)).getText().toString());
        Settings2Activity packet = follow(deepLink("PACKET", "packet/2"), Settings2Activity.class);
        assertEquals(202, packet.getIntent().getIntExtra("page", 0));
        assertEquals(2, ((ag.common.models.JObject) packet.getIntent().getSerializableExtra("obj")).getId());
    }

    private static Activity deepLink(String action, String path) {
        Jobs.storedDevice();
        return Jobs.launch(TvLoginActivity.class, new Intent(action, Uri.parse("content://ag.net1/" + path)));
    }

    /** A second screen of the user, joined to the router. */
    private static Session remote() {
        Session remote = new Session();
        boolean[] joined = {false};
        remote.addOnJoinListener((s, details) -> joined[0] = true);
        new Client(remote, WampServer.ADDRESS, WampServer.REALM).connect();
        until("the remote joined", () -> joined[0]);
        return remote;
    }

    /** At BOOT_COMPLETED the app starts only when auto start is on. */
    @Test
    public void bootStart() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Jobs.run(0.5);
        assertNull(shadowOf(app).getNextStartedActivity());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Jobs.run(0.5);
        assertEquals(TvLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent intent(String uri) {
        try {
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (java.net.URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    /** Once signed in, the app joins the WAMP router the network answer names (realm) at the address of its setting; a second
     *  screen's open_page, play_channel, search and set_profile messages to the device's topic reach the screens and do their job;
     *  after the router goes away and comes back, the app joins it again and acts on the messages sent then. */
    @Test
    public void remoteControl() throws Exception {
        ApiServer server = Jobs.server();
        server.setNoAds(true); // channel 2 plays at once in the player, not after a pre-roll in the ad screen
        // Robolectric empties the main looper after each test, ending the polling of the event queue an earlier sign-in started
        java.lang.reflect.Field queue = WAMPClient.class.getDeclaredField("wampManger");
        queue.setAccessible(true);
        queue.set(null, null);
        Activity home = signIn(new Intent(Intent.ACTION_MAIN));
        until("the WAMP session", WAMPClient::isConnected);
        Session remote = remote();
        String device = "tv.platform24.devices." + Device.device.id;

        remote.publish(device, "{\"type\":\"open_page\",\"value\":\"air\"}");
        PlayActivity play = follow(home, PlayActivity.class);
        assertEquals("CATALOG", play.getIntent().getAction());
        assertTrue(home.isFinishing());

        Jobs.run(2);
        assertTrue(server.calls("/v2/channels/2/stream").isEmpty());
        remote.publish(device, "{\"type\":\"play_channel\",\"value\":\"2\",\"position\":0}");
        until("the channel stream", () -> !server.calls("/v2/channels/2/stream").isEmpty());

        remote.publish(device, "{\"type\":\"search\",\"value\":\"Кино\"}");
        ag.a24h.search.SearchActivity search = follow(play, ag.a24h.search.SearchActivity.class);
        assertEquals("Кино", search.getIntent().getStringExtra("search_text"));

        WampServer.stop(); // the router goes away and comes back: the program joins it again a minute later
        WampServer.start();
        Session again = remote();
        String profiles = Jobs.http("GET", "users/self/profiles?access_token=" + ag.a24h.api.Auth.getCurrentToken().access_token, null);
        String children = profiles.replaceAll("(?s).*\"id\":\"?(\\w+)\"?,\"name\":\"Дети\".*", "$1");
        Jobs.run(60); // the program's clock, not the looper's
        until("the profile switch", () -> {
            again.publish(device, "{\"type\":\"set_profile\",\"value\":\"" + children + "\"}");
            Jobs.run(1);
            return ag.a24h.api.Profiles.current != null && children.equals(ag.a24h.api.Profiles.current.id);
        });
        assertEquals("id=" + children, server.calls("/v2/users/self/profile").stream().reduce((a, b) -> b).get().body);
    }

    /** While fail-over is on, the home screen's poll of the fail-over host switches the API to it, loads the channels there and
     *  opens the player with the entrance message; the player's next poll failing switches back with the exit message. */
    @Test
    public void failOver() {
        ApiServer server = Jobs.server();
        Activity home = signIn(new Intent(Intent.ACTION_MAIN));
        Duration poll = Duration.ofMillis(home.getResources().getInteger(ag.a24h.R.integer.use_fail_over_timeout));
        server.setFailover(true);
        shadowOf(Looper.getMainLooper()).idleFor(poll);
        PlayActivity play = follow(home, PlayActivity.class);
        assertEquals("FailOver", play.getIntent().getAction());
        assertEquals(200, server.calls("/failover/channels/categories").get(0).status);
        assertEquals(200, server.calls("/failover/users/self/channels").get(0).status);
        assertEquals("Сервис работает в ограниченном режиме", play.getIntent().getStringExtra("message"));

        server.failNext("/failover/failover", 503);
        shadowOf(Looper.getMainLooper()).idleFor(poll);
        until("the player closed", play::isFinishing);
        assertEquals(ActivityResult.restart_app.index(), shadowOf(play).getResultCode());
        assertEquals("Работа сервиса восстановлена", shadowOf(play).getResultIntent().getStringExtra("message"));
    }

    /** Stands in for the system's TV provider (TvContract's authority): keeps the rows inserted into each table, under their ids. */
    public static class TvProvider extends ContentProvider {
        private final java.util.Map<String, java.util.Map<Long, ContentValues>> tables = new java.util.HashMap<>();
        private long next;

        synchronized java.util.List<ContentValues> rows(String table) {
            return new java.util.ArrayList<>(tables.getOrDefault(table, java.util.Collections.emptyMap()).values());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            if (!row.containsKey(BaseColumns._ID)) row.put(BaseColumns._ID, ++next);
            tables.computeIfAbsent(uri.getPathSegments().get(0), t -> new java.util.LinkedHashMap<>()).put(row.getAsLong(BaseColumns._ID), row);
            return ContentUris.withAppendedId(uri, row.getAsLong(BaseColumns._ID));
        }

        @Override public synchronized int delete(Uri uri, String selection, String[] args) {
            java.util.Map<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
            return table != null && table.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }
    }

    /** Signs in with a stored device through the launcher activity started with {@code intent}, the first profile, up to the home screen. */
    private static Activity signIn(Intent intent) {
        Jobs.storedDevice();
        Activity profiles = follow(Jobs.launch(TvLoginActivity.class, intent), ag.a24h.pages.ProfileActivity.class);
        View list = Jobs.find(profiles.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        until("the list", () -> ((ViewGroup) list).getChildCount() > 0);
        Jobs.click(((ViewGroup) list).getChildAt(0));
        return follow(profiles, ag.a24h.home.HomeActivity.class);
    }

    /** Follows the activities the program starts until one of {@code cls}, closing the dialogs met on the way (the time zone choice);
     *  each screen left is paused, as Android pauses it under the next. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Activity a = from;
        while (!cls.isInstance(a)) {
            Activity at = a;
            until("the next activity", () -> {
                Jobs.dismissDialog();
                return shadowOf(at).peekNextStartedActivity() != null;
            });
            a = Jobs.next(at);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(at); // covered by the new screen
        }
        return cls.cast(a);
    }

    /** The dialog of the type on screen whose texts start with {@code texts}, or null. */
    private static Dialog shown(Class<? extends Dialog> type, String texts) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing() && texts(d.getWindow().getDecorView()).startsWith(texts)) return d;
        return null;
    }

    private static String texts(View v) {
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
