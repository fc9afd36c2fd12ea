package ag.a24h;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import ag.stub.ApiServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the job tests share: the replacement server, the main looper, the activities the program starts. */
public final class Jobs {
    public static final String LOGIN = "9990000001", PASSWORD = "1234";

    private Jobs() {
    }

    /** The replacement API server, back at its data file, and the manifest's content providers, which Android starts with the app. */
    public static ApiServer server() {
        System.setProperty("java.vendor", "The Android Project"); // as Android reports it: autobahn (WAMP) picks its Android parts by it
        ApiServer server = ApiServer.start();
        server.reset();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            for (ProviderInfo p : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(p.name);
                Robolectric.buildContentProvider(cls).create(p);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /** Dismisses the dialog on top, as a user closing it would; false when none shows. */
    public static boolean dismissDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return false;
        d.dismiss();
        run(2);
        return true;
    }

    /** Lets the main looper (and its timers) run while the server answers on its own threads. */
    public static void run(double seconds) {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().visible().get();
        run(2);
        return activity;
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    public static Activity launcher() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return launch(RuntimeEnvironment.getApplication().getPackageManager().getLeanbackLaunchIntentForPackage(pkg));
    }

    /** The next activity that {@code from} started, created as Android would, or null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /** The activity of the intent's component, created with the intent. */
    private static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the program run until the condition holds (at most 20 s). */
    public static void until(String what, java.util.function.BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); run(0.05))
            if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
    }

    /** Follows started activities until one of {@code cls} runs. */
    public static <T extends Activity> T reach(Activity from, Class<T> cls) {
        for (Activity a = from; a != null; a = next(a)) {
            if (cls.isInstance(a)) return cls.cast(a);
        }
        throw new AssertionError("never reached " + cls.getSimpleName());
    }

    /** Signed in with a stored device, through the launcher and the profile choice (its first profile), up to the home screen. */
    public static ag.a24h.home.HomeActivity home() {
        storedDevice();
        Activity start = launcher();
        run(3);
        dismissDialog();
        Activity profiles = reach(start, ag.a24h.pages.ProfileActivity.class);
        run(2);
        click(find(profiles.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class).getChildAt(0));
        run(4);
        return reach(profiles, ag.a24h.home.HomeActivity.class);
    }

    /** A click on the view, as the remote's OK key gives it. */
    public static void click(android.view.View v) {
        v.requestFocus();
        v.performClick();
        run(1);
    }

    /** The first shown view of the type in the tree. */
    public static <V extends android.view.View> V find(android.view.View root, Class<V> type) {
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                V v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A device this account registered earlier, as the sign-in flow stores it: the launcher then signs in by itself. */
    public static String storedDevice() {
        String token = token(LOGIN, PASSWORD);
        String id = post("users/self/devices", token, "name=tv&device_type=stb&serial=test-serial&vendor=test&model=test")
                .replaceAll("(?s).*?\"id\"\\s*:\\s*\"?([^\",}]+)\"?.*", "$1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("device_id_24h", id).commit();
        return id;
    }

    /** An access token of the account, as another device of the user signs in. */
    public static String token(String login, String password) {
        return post("auth/login", null, "login=" + login + "&password=" + password).replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    /** A request to the API (path with its query) from outside the app, as another client of the account makes it; it must answer 200. */
    public static String http(String method, String path, String form) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(ApiServer.BASE + "v2/" + path));
            b.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
            if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) throw new AssertionError(r.statusCode() + ": " + r.body());
            return r.body();
        } catch (java.io.IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static String post(String path, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.BASE + "v2/" + path + (token == null ? "" : "?access_token=" + token)).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
