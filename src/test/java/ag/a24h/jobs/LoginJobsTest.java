package ag.a24h.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ag.a24h.Jobs.until;
import static org.robolectric.Shadows.shadowOf;

import ag.a24h.DeviceActivity;
import ag.a24h.Jobs;
import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.api.AbTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.dialog.AgreementLoginDialog;
import ag.a24h.dialog.ConfirmDialog;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.views.AgreementActivity;
import ag.a24h.views.InputActivity;
import ag.common.data.DataSource;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.LoginPhoneFragment;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.login.WelcomeFragment;
import ag.a24h.v4.login.fragment.AuthorizationFragment;
import ag.net1.TvLoginActivity;
import ag.stub.ApiServer;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Start-up, sign-in, guest entry, profiles and guest prompts, from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LoginJobsTest {

    /** As in a new process: no token or device left by an earlier test of the class (the program keeps them in static fields). */
    @Before
    public void newProcess() {
        Auth.setToken(null);
        Device.device = null;
        DataSource.getTransport().setApi(null); // back to R.string.apiUrl, where a provider's proxy moved it
    }

    /** The start-up calls; a server error on the device sign-in shows the connection dialog and the program's recheck signs
     * in; the splash shows version, IP and provider; an update offered by platform/app shows the update choice, and "Later"
     * goes on to the profiles. */
    @Test
    public void startUp() {
        AbTest.isInitStart = false; // the A/B groups load once a process
        ApiServer server = Jobs.server();
        String device = Jobs.storedDevice();
        server.setAppVersion(3000);
        server.failNext("/v2/auth/device", 500);
        Activity start = Jobs.launcher();
        until("the connection error", () -> !ShadowDialog.getShownDialogs().isEmpty());
        Dialog error = ShadowDialog.getShownDialogs().get(0);
        assertTrue(String.valueOf(error), error instanceof NetworkConnectionErrorDialog);
        assertTrue(texts(error.getWindow().getDecorView()).contains("No connection to the server"));
        for (String call : new String[]{"/v2/platform/configuration", "/v2/users/self/network", "/v2/ab_tests/tests"})
            assertEquals(call, 200, server.calls(call).get(0).status);
        String splash = texts(start.getWindow().getDecorView());
        assertTrue(splash, splash.contains("Version 2.916 · IP 127.0.0.1 · Demo TV"));
        // the device is online: the program checks the network again by itself and signs in
        until("the retry", () -> server.calls("/v2/auth/device").size() == 2);
        assertEquals(200, server.calls("/v2/auth/device").get(1).status);
        assertTrue(server.calls("/v2/auth/device").get(1).body.contains("device_id=" + device));
        until("the update offer", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof TimeZoneDialog && d.isShowing()) d.dismiss();
            return d instanceof NetworkConnectionErrorDialog && d != error;
        });
        Dialog update = ShadowDialog.getLatestDialog();
        String offer = texts(update.getWindow().getDecorView());
        assertTrue(offer, offer.contains("A new version is available") && offer.contains("Version 3000 is available, you have version 2916"));
        clickItem(update, "Later");
        Jobs.reach(settled(start), ProfileActivity.class);
    }

    /** The login typed on the digit keys (Next refused before), the agreement on first use, a wrong password refused
     * with the server's message (the password entry stays, no device), the right one signs in: auth/login; the account has its 5 devices, so
     * DeviceActivity lists them and one is deleted; then the device is registered, its id stored, auth/device, the profiles. */
    @Test
    public void signIn() {
        ApiServer server = Jobs.server();
        String token = Jobs.token(Jobs.LOGIN, Jobs.PASSWORD);
        for (int i = 1; i <= 5; i++) Jobs.post("users/self/devices", token, "name=tv" + i + "&device_type=stb&serial=tv" + i + "&vendor=test&model=test");
        Activity start = Jobs.launcher();
        assertNotNull(fragment(start, AuthorizationFragment.class));
        String entry = texts(start.getWindow().getDecorView());
        assertTrue(entry, entry.contains("Enter your login") && entry.contains("Support: http://127.0.0.1:18080/docs/support.html support@example.com +7 800 000-00-00"));
        assertFalse(start.findViewById(ag.a24h.R.id.nextButton).isEnabled());
        keys(start, Jobs.LOGIN);
        Jobs.click(start.findViewById(ag.a24h.R.id.nextButton));
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(agreement), agreement instanceof AgreementLoginDialog && agreement.isShowing());
        Jobs.click(agreement.findViewById(ag.a24h.R.id.btnOk));
        assertNotNull(fragment(start, LoginCodeFragment.class));
        assertTrue(texts(start.getWindow().getDecorView()).contains("Enter the password for " + Jobs.LOGIN));
        keys(start, "9999");
        Jobs.click(start.findViewById(ag.a24h.R.id.nextButton));
        TextView message = start.findViewById(ag.a24h.R.id.message);
        until("the server's message", () -> message.isShown() && message.getText().toString().equals("Неверный логин или пароль"));
        assertEquals(401, server.calls("/v2/auth/login").get(1).status);
        assertEquals(5, calls(server, "POST /v2/users/self/devices").size());
        assertNotNull(fragment(start, LoginCodeFragment.class));
        for (int i = 0; i < 4; i++) key(start, KeyEvent.KEYCODE_DEL);
        keys(start, Jobs.PASSWORD);
        Jobs.click(start.findViewById(ag.a24h.R.id.nextButton));
        until("the device list", () -> shadowOf(start).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult limit = startedForResult(start);
        assertEquals(400, calls(server, "POST /v2/users/self/devices").get(5).status);
        Activity devices = Jobs.launch(DeviceActivity.class, limit.intent);
        String listed = texts(devices.getWindow().getDecorView());
        assertTrue(listed, listed.contains("tv1") && listed.contains("tv5"));
        Jobs.click(Jobs.find(devices.getWindow().getDecorView(), RecyclerView.class).getChildAt(1));
        assertTrue(devices.isFinishing());
        assertEquals("DELETE -> 200", server.calls("/v2/users/self/devices/").stream().filter(c -> c.method.equals("DELETE"))
                .map(c -> c.method + " -> " + c.status).findFirst().orElse(null));
        shadowOf(start).receiveResult(limit.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        until("the device sign-in", () -> !server.calls("/v2/auth/device").isEmpty());
        ApiServer.Call login = server.calls("/v2/auth/login").get(2);
        assertEquals(200, login.status);
        assertEquals("login=" + Jobs.LOGIN + "&password=" + Jobs.PASSWORD, sorted(login.body));
        assertEquals(200, calls(server, "POST /v2/users/self/devices").get(6).status);
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("device_id_24h", "");
        assertEquals("device_id=" + id, server.calls("/v2/auth/device").get(0).body);
        Jobs.reach(settled(start), ProfileActivity.class);
        until("the device's settings with its unique id", () -> server.calls("/v2/users/self/devices/" + id).stream()
                .anyMatch(c -> c.method.equals("PATCH") && c.body.contains("\"unique_id\":\"")));
    }

    /** "Update now" on the update offer asks for storage, then downloads the APK that platform/app names and hands it to
     * the installer through the app's FileProvider (installing is the device's part). */
    @Test
    public void updateNow() {
        ApiServer server = Jobs.server();
        Jobs.storedDevice();
        server.setAppVersion(3000);
        Activity start = Jobs.launcher();
        until("the update offer", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof TimeZoneDialog && d.isShowing()) d.dismiss();
            return d instanceof NetworkConnectionErrorDialog && d.isShowing();
        });
        clickItem(ShadowDialog.getLatestDialog(), "Update now");
        // OK on the storage prompt asks the system, which grants storage; the install permissions are no run-time ones
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Jobs.run(1);
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = request.requestedPermissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the system's permission screen
        until("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ag.tv.a24h.mobile.fileProvider", install.getData().getAuthority());
        assertEquals(200, server.calls("/static/app.apk").get(0).status);
    }

    /** A provider with a proxy: the network answer names it, the program moves its API there, asks the network again
     * through it and signs in through it. */
    @Test
    public void providerProxy() {
        ApiServer server = Jobs.server();
        Jobs.storedDevice();
        server.setProxy(true);
        Jobs.reach(settled(Jobs.launcher()), ProfileActivity.class);
        assertEquals(1, server.calls("/v2/users/self/network").size());
        assertEquals(200, server.calls("/proxy/v2/users/self/network").get(0).status);
        assertTrue(server.calls("/v2/auth/device").isEmpty());
        assertEquals(200, server.calls("/proxy/v2/auth/device").get(0).status);
    }

    /** The phone path of Login2Activity, where the program starts it (a24hApplication.restart): WelcomeFragment's sign-in,
     * the account's number typed on the digit keys, the agreement (AgreementActivity), otps sends the code, the code typed
     * signs in (auth/otp), the device is registered and the profiles open. */
    @Test
    public void phoneSignIn() {
        ApiServer server = Jobs.server();
        Activity start = Jobs.launch(Login2Activity.class, new Intent());
        Jobs.click(start.findViewById(ag.a24h.R.id.btnNext));
        until("the phone entry", () -> fragment(start, LoginPhoneFragment.class) != null);
        keys(start, Jobs.LOGIN);
        Jobs.click(start.findViewById(ag.a24h.R.id.nextButton));
        ShadowActivity.IntentForResult agreement = startedForResult(start);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(start);
        Activity terms = Jobs.launch(AgreementActivity.class, agreement.intent);
        Jobs.click(terms.findViewById(ag.a24h.R.id.btnOk));
        shadowOf(start).receiveResult(agreement.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(start); // Android returns to the sign-in
        until("the code entry", () -> fragment(start, LoginCodeFragment.class) != null && server.lastOtp() != null);
        assertEquals("phone=" + Jobs.LOGIN + " -> 200", calls(server, "POST /v2/otps").get(0).body + " -> " + calls(server, "POST /v2/otps").get(0).status);
        keys(start, server.lastOtp());
        Jobs.click(start.findViewById(ag.a24h.R.id.nextButton));
        until("the device sign-in", () -> !server.calls("/v2/auth/device").isEmpty());
        assertEquals(200, server.calls("/v2/auth/otp").get(0).status);
        Jobs.reach(settled(start), ProfileActivity.class);
    }

    /** Where the program starts its own Login2Activity (the restart intent of a24hApplication.restart()), WelcomeFragment
     * offers the guest entry: a guest user is created (POST users, is_guest), signed in, its device registered, the profiles. */
    @Test
    public void guestEntry() {
        ApiServer server = Jobs.server();
        Activity start = Jobs.launch(Login2Activity.class, new Intent());
        assertNotNull(fragment(start, WelcomeFragment.class));
        Jobs.click(start.findViewById(ag.a24h.R.id.btnGuest));
        until("the device sign-in", () -> !server.calls("/v2/auth/device").isEmpty());
        ApiServer.Call create = calls(server, "POST /v2/users").get(0);
        assertEquals(200, create.status);
        assertTrue(create.body, create.body.contains("is_guest=true"));
        String user = create.body.replaceAll(".*username=([^&]+).*", "$1");
        assertTrue(server.calls("/v2/auth/login").get(0).body.contains("login=" + user));
        String id = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("device_id_24h", "");
        assertEquals("device_id=" + id, server.calls("/v2/auth/device").get(0).body);
        Jobs.reach(settled(start), ProfileActivity.class);
        assertTrue(Users.user.is_guest);
    }

    /** ProfileActivity lists the account's profiles; one is deleted through ProfileActionDialog (long press); the chosen
     * one is set on the server (POST users/self/profile), the data is loaded and HomeActivity opens. */
    @Test
    public void profiles() {
        ApiServer server = Jobs.server();
        Activity profiles = profileChoice();
        String shown = texts(profiles.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Основной") && shown.contains("Дети"));
        RecyclerView list = Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class);
        assertTrue(texts(list.getChildAt(1)).contains("Дети"));
        list.getChildAt(1).performLongClick();
        Jobs.run(1);
        clickItem(ShadowDialog.getLatestDialog(), "Delete");
        Dialog pin = ShadowDialog.getLatestDialog(); // parental control is on: the parental code first
        assertTrue(String.valueOf(pin), pin instanceof NumbersDialog);
        for (int i = 0; i < 4; i++) clickItem(pin, "0");
        Jobs.click(pin.findViewById(ag.a24h.R.id.btnOk));
        until("the list without it", () -> !texts(profiles.getWindow().getDecorView()).contains("Дети"));
        assertEquals("DELETE -> 200", server.calls("/v2/users/self/profiles/").stream().filter(c -> c.method.equals("DELETE"))
                .map(c -> c.method + " -> " + c.status).findFirst().orElse(null));
        Jobs.click(Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class).getChildAt(0));
        Jobs.run(4);
        Jobs.reach(profiles, HomeActivity.class);
        assertEquals("Основной", Profiles.current.name);
        assertEquals("id=" + Profiles.current.id, calls(server, "POST /v2/users/self/profile").get(0).body);
        java.util.List<ApiServer.Call> all = server.calls();
        int chosen = all.indexOf(calls(server, "POST /v2/users/self/profile").get(0));
        for (String load : new String[]{"GET /v2/channels/categories", "GET /v2/users/self/channels", "GET /v2/videos/filters"})
            assertTrue(load, all.indexOf(calls(server, load).get(0)) > chosen);
    }

    /** The add entry opens the profile types; one creates a profile (POST users/self/profiles) shown in the list; Rename
     * in ProfileActionDialog opens InputActivity, a key of its keyboard adds a letter, and the name is saved (PATCH). */
    @Test
    public void profileEdits() {
        ApiServer server = Jobs.server();
        Activity profiles = profileChoice();
        RecyclerView list = Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class);
        Jobs.click(list.getChildAt(list.getChildCount() - 1));
        until("the profile types", () -> {
            RecyclerView t = profiles.findViewById(ag.a24h.R.id.profileListType);
            return t != null && t.isShown() && t.getChildCount() > 0;
        });
        RecyclerView types = profiles.findViewById(ag.a24h.R.id.profileListType);
        Jobs.click(types.getChildAt(0));
        until("the new profile", () -> calls(server, "POST /v2/users/self/profiles").size() == 1 && fragment(profiles, ProfileFragment.class) != null);
        assertEquals(200, calls(server, "POST /v2/users/self/profiles").get(0).status);
        Jobs.run(2);
        String shown = texts(profiles.getWindow().getDecorView());
        assertEquals(shown, 3, Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class).getChildCount() - 1);
        Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class).getChildAt(0).performLongClick();
        Jobs.run(1);
        clickItem(ShadowDialog.getLatestDialog(), "Rename");
        ShadowActivity.IntentForResult rename = startedForResult(profiles);
        Activity input = Jobs.launch(InputActivity.class, rename.intent);
        String name = rename.intent.getStringExtra("name");
        RecyclerView keys = Jobs.find(input.getWindow().getDecorView(), RecyclerView.class);
        String letter = texts(keys.getChildAt(0)).trim();
        Jobs.click(keys.getChildAt(0));
        assertEquals(name + letter, ((TextView) input.findViewById(ag.a24h.R.id.value)).getText().toString());
        Jobs.click(input.findViewById(ag.a24h.R.id.btnNext));
        shadowOf(profiles).receiveResult(rename.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        until("the new name", () -> texts(profiles.getWindow().getDecorView()).contains(name + letter));
        ApiServer.Call patch = server.calls("/v2/users/self/profiles/").stream().filter(c -> c.method.equals("PATCH")).findFirst().get();
        assertEquals(200, patch.status);
    }

    /** "Enter and remember" in ProfileActionDialog binds the profile to the device (PATCH profile_id) and turns on
     * autologin: the program's next start goes from the launcher to the home screen with that profile, without the choice. */
    @Test
    public void autologin() {
        ApiServer server = Jobs.server();
        Activity profiles = profileChoice();
        Jobs.find(profiles.getWindow().getDecorView(), RecyclerView.class).getChildAt(1).performLongClick();
        Jobs.run(1);
        clickItem(ShadowDialog.getLatestDialog(), "Enter and remember");
        Jobs.run(4);
        Jobs.reach(profiles, HomeActivity.class);
        String bound = "profile_id=" + Profiles.current.id;
        assertEquals("Дети", Profiles.current.name);
        assertTrue(server.calls("/v2/users/self/devices/").stream().anyMatch(c -> c.method.equals("PATCH") && c.body.contains(bound)));

        // the program starts again, as in a new process
        Login2Activity.bFirstStart = true;
        newProcess();
        Profiles.current = null;
        Activity start = settled(Jobs.launcher());
        assertEquals(HomeActivity.class.getName(), shadowOf(start).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("Дети", Profiles.current.name);
    }

    /** A guest who opens a locked channel (deep link CHANNEL) is asked to register; yes opens the sign-in flow with
     * enter_phone. */
    @Test
    public void guestPrompt() {
        ApiServer server = Jobs.server();
        Jobs.post("users", null, "username=guest-1&password=pw&is_guest=true");
        String token = Jobs.token("guest-1", "pw");
        String device = Jobs.post("users/self/devices", token, "name=tv&device_type=stb&serial=guest-serial&vendor=test&model=test")
                .replaceAll("(?s).*?\"id\"\\s*:\\s*\"?([^\",}]+)\"?.*", "$1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_id_24h", device).commit();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent link = RuntimeEnvironment.getApplication().getPackageManager().getLeanbackLaunchIntentForPackage(pkg)
                .setAction("CHANNEL").setData(Uri.parse("content://" + pkg + "/channels/4"));
        Activity play = Jobs.reach(settled(Jobs.launch(TvLoginActivity.class, link)), PlayActivity.class);
        until("the offer to sign in", () -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("Sign in to watch this channel."));
        Jobs.click(offer.findViewById(ag.a24h.R.id.btnOk));
        Activity login = Jobs.next(play);
        assertTrue(login.getIntent().getBooleanExtra("enter_phone", false));
        until("the login entry", () -> fragment(login, AuthorizationFragment.class) != null);
        String entry = texts(login.getWindow().getDecorView());
        assertTrue(entry, entry.contains("Enter your login") && entry.contains("Cancel"));
        assertEquals("content://" + pkg + "/channel/4", login.getIntent().getDataString());
    }

    /** Lets the start-up run until it starts the next activity, answering the time-zone question on the way (asked when the
     * host's zone is not the account's), and returns the starting one. */
    private static Activity settled(Activity start) {
        until("the next activity", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof TimeZoneDialog && d.isShowing()) d.dismiss();
            return shadowOf(start).peekNextStartedActivity() != null;
        });
        return start;
    }

    /** Signed in with a stored device through the launcher, at the profile choice. */
    private static Activity profileChoice() {
        Jobs.storedDevice();
        Activity profiles = Jobs.reach(settled(Jobs.launcher()), ProfileActivity.class);
        Jobs.run(2);
        return profiles;
    }

    /** What the activity started for a result, taken off the started activities too, since the test starts it itself. */
    private static ShadowActivity.IntentForResult startedForResult(Activity a) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        return started;
    }

    /** The recorded requests of one method and path, e.g. "POST /v2/users". */
    private static java.util.List<ApiServer.Call> calls(ApiServer server, String request) {
        java.util.List<ApiServer.Call> out = new java.util.ArrayList<>();
        for (ApiServer.Call c : server.calls()) if (request.equals(c.method + " " + c.path)) out.add(c);
        return out;
    }

    private static String sorted(String form) {
        String[] p = form.split("&");
        java.util.Arrays.sort(p);
        return String.join("&", p);
    }

    private static void keys(Activity a, String digits) {
        for (char c : digits.toCharArray()) key(a, KeyEvent.KEYCODE_0 + c - '0');
    }

    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Jobs.run(0.1);
    }

    private static <F extends Fragment> F fragment(Activity a, Class<F> type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        return null;
    }

    /** Clicks the entry of the dialog's list that shows the label. */
    private static void clickItem(Dialog d, String label) {
        RecyclerView list = Jobs.find(d.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).equals(label + "\n")) {
                Jobs.click(list.getChildAt(i));
                return;
            }
        throw new AssertionError("no " + label + " in " + texts(list));
    }

    /** The texts the user sees under the view, one a line. */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.isShown() && v instanceof TextView && ((TextView) v).length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
