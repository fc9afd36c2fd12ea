/*
 * Wraps the Sentry client so each call first ensures initialization and silently does nothing if
 * that fails. init uses the DSN string resource and records success in the inherited static
 * Wrapper.init flag, which later calls check before retrying. property sets app and version tags
 * and makes the device serials the user id on a background thread. initUser builds a user from the
 * serials, adding the email and IP when the user and network are known.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.res.Resources;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.UserBuilder;

import java.util.Map;

public class SentryWrapper extends Wrapper {

    private static final String TAG = SentryWrapper.class.getName();

    /**
     * Sentry.init is retried on every call until it succeeds. If resources are null or a listed
     * error is caught, it returns false and leaves the flag unset. The flag is static in Wrapper,
     * so a setInit(true) from any subclass also skips initialization here.
     */
    public static boolean init() {
        if (!init) {
            try {
                if (WinTools.getContext().getResources() != null) {
                    Sentry.init(WinTools.getContext().getString(R.string.sentry_dns));
                    setInit(true);
                }
            } catch (NullPointerException | ClassCircularityError | NoSuchFieldError | NoSuchMethodError | ArrayIndexOutOfBoundsException | Resources.NotFoundException | NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        return init;
    }

    public static void property() {
        if (!init()) return;

        // The work runs on a new thread, so property returns before the tags are set, and failures
        // are only printed.
        new Thread(() -> {
            try {
                Sentry.getContext().addTag("app", WinTools.getContext().getString(R.string.app_id));

                Sentry.getContext().addTag("version", String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.ver)));
                Sentry.getContext().addTag("full_version", WinTools.getContext().getResources().getString(R.string.versionName));
                Sentry.getContext().recordBreadcrumb(
                        new BreadcrumbBuilder()
                                .setMessage("app:" + WinTools.getContext().getString(R.string.app_id))
                                .build()
                );

                String device_serials = Vendor.getSerials();

                Sentry.getContext().recordBreadcrumb(
                        new BreadcrumbBuilder()
                                .setMessage("device_serials: " + device_serials)
                                .build()
                );
                // The user set here has only an id. Whichever of this and initUser runs last
                // determines the user that remains.
                Sentry.getContext().setUser(
                        new UserBuilder()
                                .setId(device_serials)
                                .build()
                );
                Log.i(TAG, "Sentry:" + device_serials);
            } catch (NullPointerException | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {
                e.printStackTrace();
            } catch (RuntimeException ignored) {
                ignored.printStackTrace();
            }
        }).start();
    }

    /**
     * Like the other forwarding methods below, it drops its input when init fails.
     */
    public static void recordBreadcrumb(String message) {
        if (init())
            Sentry.getContext().recordBreadcrumb(
                    new BreadcrumbBuilder().setMessage(message).build()
            );
    }

    public static void recordBreadcrumb(Map<String, String> data) {
        if (init())
            Sentry.getContext().recordBreadcrumb(
                    new BreadcrumbBuilder().setData(data).build()
            );
    }

    public static void addTag(String name, String value) {
        if (init())
            Sentry.getContext().addTag(name, value);
    }

    public static void capture(Throwable throwable) {
        if (init())
            Sentry.capture(throwable);
    }

    /**
     * The id is always set. The email and IP address are added only when Users.user and
     * Users.network are non-null.
     */
    public static void initUser(String device_serials) {
        if (init()) {
            UserBuilder userBuilder = new UserBuilder().setId(device_serials);
            if (Users.user != null)
                userBuilder.setEmail(Users.user.email);
            if (Users.network != null)
                userBuilder.setIpAddress(Users.network.remote);
            Sentry.getContext().setUser(userBuilder.build());
        }
    }

}
