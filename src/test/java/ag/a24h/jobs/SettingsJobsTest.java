package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import ag.a24h.Jobs;
import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.PaymentJSInterface;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.stub.ApiServer;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings, packets, payment, debt reminder, promo codes and speed test, each from a start the program itself makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsJobsTest {
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void deviceBack() {
        TimeZone.setDefault(ZONE);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** From the SETTINGS deep link, a toggle goes to the device, the time zone to the account, a wrong PIN is refused, log out deletes the device. */
    @Test
    public void settings() {
        ApiServer server = Jobs.server();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the device clock is in another zone than the account
        Settings2Activity main = deepLink("SETTINGS", "settings/0");
        String device = PreferenceManager.getDefaultSharedPreferences(main).getString("device_id_24h", null);

        Activity restrictions = open(main, R.string.settings_main_restrictions);
        int n = server.calls().size();
        click(restrictions, R.string.settings_restrictions_onlytv);
        Jobs.run(1);
        assertTrue(last(server, n, "PATCH", "/v2/users/self/devices/" + device).body.contains("\"tvOnly\":true"));

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settingsAccess", true)
                .putBoolean("settings_restrictions_parent_controls", true).commit();
        click(restrictions, R.string.settings_restrictions_parent_controls);
        Jobs.run(1);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin instanceof NumbersDialog);
        enter(pin, "1234");
        assertTrue("a wrong PIN is refused", pin.isShowing());
        assertNull(shadowOf(restrictions).getNextStartedActivity());
        enter(pin, "0000");
        assertEquals(502, shadowOf(restrictions).getNextStartedActivity().getIntExtra("page", 0));
        back(restrictions, main);

        Activity general = open(main, R.string.settings_main_base);
        click(general, R.string.settings_general_time_zone);
        Dialog zone = ShadowDialog.getLatestDialog();
        assertTrue(zone instanceof TimeZoneDialog && zone.isShowing());
        Jobs.click(((ViewGroup) zone.findViewById(R.id.listView)).getChildAt(0));
        Jobs.run(1);
        assertTrue(last(server, 0, "PATCH", "/v2/users/self").body.contains("timezone=Asia%2FTokyo"));
        assertTrue(!zone.isShowing());
        back(general, main);

        Activity exit = open(main, R.string.settings_main_exit);
        Jobs.click(exit.findViewById(R.id.exit_button));
        Jobs.run(1);
        assertEquals(200, last(server, 0, "DELETE", "/v2/users/self/devices/" + device).status);
        assertTrue(exit.isFinishing());
    }

    /** A packet's deep link opens its page; the paid packet, above the balance, goes to payment; the base packet is unsubscribed and subscribed again. */
    @Test
    public void packets() throws Exception {
        ApiServer server = Jobs.server();
        Settings2Activity page = deepLink(packetLink(2));
        Jobs.click(page.findViewById(R.id.settings_subscribe));
        Jobs.click(ShadowDialog.getLatestDialog().findViewById(R.id.settings_subscribe)); // the packet's agreement, accepted
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(402, last(server, 0, "POST", "/v2/users/self/subscriptions").status);
        Intent payment = shadowOf(page).getNextStartedActivity();
        assertEquals(300, payment.getIntExtra("page", 0));
        assertEquals(299f - 100f, payment.getFloatExtra("price", 0), 0.01);

        new Destination(1, "packet", 0).start(null);
        Jobs.run(1);
        Intent built = shadowOf(page).getNextStartedActivity();
        page = Jobs.launch(Settings2Activity.class, built);
        Jobs.click(page.findViewById(R.id.settings_subscribe));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(200, last(server, 0, "DELETE", "/v2/users/self/subscriptions/").status);
        assertTrue(page.isFinishing());

        page = Jobs.launch(Settings2Activity.class, built);
        Jobs.click(page.findViewById(R.id.settings_subscribe));
        button(DialogInterface.BUTTON_POSITIVE);
        ApiServer.Call post = last(server, 0, "POST", "/v2/users/self/subscriptions");
        assertEquals(200, post.status);
        assertTrue(post.body, post.body.contains("\"packet_id\":1"));
        assertTrue(page.isFinishing());
    }

    /** Settings' payment page, the card form, an amount, the card page in its WebView with the android bridge; the billing leaves it unpaid: "payment failed". */
    @Test
    public void payment() throws Exception {
        ApiServer server = Jobs.server();
        Settings2Activity system = deepLink("SETTINGS", "settings/3");
        Activity amount = open(system, "Банковская карта");
        tvFocus(amount);
        keys(amount, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0);
        Jobs.click(amount.findViewById(R.id.btnNext));
        Activity card = Jobs.next(amount);
        assertEquals(303, card.getIntent().getIntExtra("page", 0));
        assertTrue(last(server, 0, "POST", "/v2/users/self/accounts/").body.contains("amount=150"));

        // The card page runs the asset's startPayment() until it answers; Robolectric runs no JavaScript, so the
        // test does what that script and the form in it do, through the same bridge.
        WebView web = Jobs.find(card.getWindow().getDecorView(), WebView.class);
        assertEquals("javascript:startPayment()", shadowOf(web).getLastLoadedUrl());
        String page = new String(card.getAssets().open("html/payment.html").readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(page.contains("function startPayment()") && page.contains("android.getPaymentUrl()"));
        PaymentJSInterface android = (PaymentJSInterface) shadowOf(web).getJavascriptInterface("android");
        android.setStart();
        String form = android.getPaymentUrl();
        assertTrue(form, form.startsWith(ApiServer.BASE + "pay/"));
        android.submit();
        post(form);
        android.success();
        Jobs.run(2);
        assertTrue(last(server, 0, "GET", "/v2/users/self/transactions/").status == 200);
        assertEquals(card.getString(R.string.payment_phone_message_error), ((TextView) card.findViewById(R.id.messageText)).getText().toString());
    }

    /** An account without a tariff gets the debt reminder at start; "remind later" sets the DEBT alarm, which through AutoStartReceiver shows it again; "top up" opens the subscriptions page. */
    @Test
    public void debtReminder() throws Exception {
        ApiServer server = Jobs.server();
        Jobs.storedDevice();
        String token = Jobs.token(Jobs.LOGIN, Jobs.PASSWORD);
        String sub = Jobs.http("GET", "users/self/subscriptions/current?access_token=" + token, null).replaceAll("(?s)^\\[\\{\"id\":\"([^\"]+)\".*", "$1");
        Jobs.http("DELETE", "users/self/subscriptions/" + sub + "?access_token=" + token, null); // the account's tariff has ended

        Activity profiles = profileChosen(Jobs.launcher());
        Dialog debt = ShadowDialog.getLatestDialog();
        assertTrue(debt instanceof DebtDialog && debt.isShowing());
        assertEquals(profiles.getString(R.string.dept_empty_title), ((TextView) debt.findViewById(R.id.title)).getText().toString());
        Jobs.click(((ViewGroup) debt.findViewById(R.id.listView)).getChildAt(1)); // remind me later
        assertTrue(!debt.isShowing());
        Activity home = Jobs.reach(profiles, ag.a24h.home.HomeActivity.class);

        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Jobs.run(2);
        debt = ShadowDialog.getLatestDialog();
        assertTrue(debt instanceof DebtDialog && debt.isShowing());
        Jobs.click(((ViewGroup) debt.findViewById(R.id.listView)).getChildAt(0)); // top up
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings2Activity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("page", 0));
    }

    /** Settings' promo code page: the code typed, checked, confirmed, activated, and the OK page with what it gave. */
    @Test
    public void promoCode() {
        ApiServer server = Jobs.server();
        Activity promo = open(deepLink("SETTINGS", "settings/0"), R.string.settings_main_promocode);
        tvFocus(promo);
        keys(promo, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_7);
        Jobs.click(promo.findViewById(R.id.btnNext));
        assertTrue(last(server, 0, "POST", "/v2/users/self/promokeys/check").body.contains("key=DEMO7"));
        Activity confirm = Jobs.next(promo);
        assertEquals(401, confirm.getIntent().getIntExtra("page", 0));
        assertNotNull(text(confirm.getWindow().getDecorView(), "Подключить пакет «Премиум» на 7 дней бесплатно?"));
        Jobs.click(confirm.findViewById(R.id.btnNext));
        assertEquals(200, last(server, 0, "POST", "/v2/users/self/promokeys").status);
        Activity ok = Jobs.next(confirm);
        assertEquals(411, ok.getIntent().getIntExtra("page", 0));
        assertNotNull(text(ok.getWindow().getDecorView(), "Пакет «Премиум» на 7 дней"));
    }

    /** A promo-key deep link on a guest's device: the key is for registered accounts only, so the guest is asked to sign in, and "sign in" opens the phone entry. */
    @Test
    public void promoKeyGuest() throws Exception {
        ApiServer server = Jobs.server();
        Jobs.http("POST", "users", "username=guest-tv&password=g&is_guest=true");
        String token = Jobs.token("guest-tv", "g");
        String device = Jobs.http("POST", "users/self/devices?access_token=" + token, "name=tv&device_type=stb&serial=guest-serial").replaceAll("(?s).*?\"id\"\\s*:\\s*\"?([^\",}]+)\"?.*", "$1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_id_24h", device).commit();

        Intent link = Intent.parseUri(new Destination(30, "promo_key", 0).getDeepLink(RuntimeEnvironment.getApplication().getPackageName()), 0);
        Activity profiles = profileChosen(Jobs.launch(ag.net1.TvLoginActivity.class, link));
        ApiServer.Call activate = last(server, 0, "POST", "/v2/users/self/promokeys");
        assertEquals(403, activate.status);
        assertTrue(activate.body, activate.body.contains("PUBW7B3A_30"));
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(text(prompt.getWindow().getDecorView(), profiles.getString(R.string.enter_message_promo_key_guest)));
        button(DialogInterface.BUTTON_POSITIVE);
        Intent signIn = shadowOf(profiles).getNextStartedActivity();
        assertTrue(signIn.getBooleanExtra("enter_phone", false));
    }

    /** Speed test: settings' support page, the speed test downloads network.speedtest_url from this machine and shows the measured speed. */
    @Test
    public void speedTest() {
        ApiServer server = Jobs.server();
        Settings2Activity support = deepLink("SETTINGS", "settings/6");
        Jobs.click(support.findViewById(R.id.speed_test_button));
        Dialog test = ShadowDialog.getLatestDialog();
        assertTrue(test instanceof SpeedTestDialog && test.isShowing());
        Jobs.run(3);
        assertTrue(server.calls("/speedtest/5000000").size() >= 3); // three runs, from network.speedtest_url
        float mbits = Float.parseFloat(((TextView) test.findViewById(R.id.progress)).getText().toString().replaceAll("[^0-9.,]", "").replace(',', '.'));
        assertTrue(String.valueOf(mbits), mbits > 0);
        assertTrue(test.findViewById(R.id.button).isShown());
    }

    /** The deep link the program builds for a packet destination. */
    static Intent packetLink(int id) throws java.net.URISyntaxException {
        return Intent.parseUri(new Destination(id, "packet", 0).getDeepLink(RuntimeEnvironment.getApplication().getPackageName()), 0);
    }

    /** A form sent to the URL, as the browser sends it. */
    static void post(String url) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        assertEquals(200, c.getResponseCode());
    }

    /** A button of the confirmation on top: positive (OK) or negative. */
    static void button(int which) {
        Jobs.click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
        Jobs.run(1);
    }

    /** A deep link as the home screen sends it to the launcher activity, followed to the settings screen. */
    static Settings2Activity deepLink(String action, String path) {
        return deepLink(new Intent(action, Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + path)));
    }

    static Settings2Activity deepLink(Intent link) {
        Jobs.storedDevice();
        Activity start = Jobs.launch(ag.net1.TvLoginActivity.class, link);
        Jobs.run(3);
        Jobs.dismissDialog();
        return Jobs.reach(start, Settings2Activity.class);
    }

    /** From the start (the time zone question answered) to the profile choice, its first profile chosen. */
    static Activity profileChosen(Activity start) {
        Jobs.run(3);
        Jobs.dismissDialog();
        Activity profiles = Jobs.reach(start, ag.a24h.pages.ProfileActivity.class);
        Jobs.click(Jobs.find(profiles.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class).getChildAt(0));
        Jobs.run(3);
        return profiles;
    }

    /** The settings row with the title, clicked, and the page it opens. */
    static Activity open(Activity from, int title) {
        return open(from, from.getString(title));
    }

    /** The focus a TV (no touch mode) gives a new window: its first focusable view; Robolectric's activity reports it only when told. */
    static void tvFocus(Activity a) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        a.getWindow().getDecorView().requestFocus(View.FOCUS_FORWARD);
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
    }

    /** The remote's back key on the page, and the page under it again in front. */
    static void back(Activity page, Activity under) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
        Jobs.run(0.5);
    }

    static Activity open(Activity from, String title) {
        click(from, title);
        Activity next = Jobs.next(from);
        assertNotNull(next);
        return next;
    }

    static void click(Activity a, int title) {
        click(a, a.getString(title));
    }

    static void click(Activity a, String title) {
        View row = text(a.getWindow().getDecorView(), title);
        assertNotNull(title, row);
        while (!row.isClickable()) row = (View) row.getParent();
        Jobs.click(row);
    }

    static View text(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = text(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Keys pressed on the remote, to an activity or a dialog. */
    static void keys(Window.Callback to, int... codes) {
        for (int code : codes) {
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            Jobs.run(0.1);
        }
    }

    /** A PIN typed on the remote, then OK. */
    static void enter(Dialog d, String digits) {
        for (char c : digits.toCharArray()) keys(d, KeyEvent.KEYCODE_0 + c - '0');
        Jobs.click(d.findViewById(R.id.btnOk));
    }

    /** The last call of the method on the path (or under it, for a path ending in /), among those after the first {@code from}. */
    static ApiServer.Call last(ApiServer server, int from, String method, String path) {
        List<ApiServer.Call> calls = server.calls();
        for (int i = calls.size() - 1; i >= from; i--) if (calls.get(i).method.equals(method)
                && (calls.get(i).path.equals(path) || path.endsWith("/") && calls.get(i).path.startsWith(path))) return calls.get(i);
        throw new AssertionError("no " + method + " " + path + " in " + server.calls());
    }
}
