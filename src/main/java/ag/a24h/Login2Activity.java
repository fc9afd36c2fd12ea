/*
 * Drives app start-up and sign-in on a single screen. onCreate inflates the layout and starts the
 * receive thread, and onPostCreate schedules network(). network() loads network and provider data,
 * may switch the API to a provider proxy, and then starts an A/B test that calls auth(). auth()
 * either obtains a token and registers this device, or authenticates with the stored
 * "device_id_24h". It then loads the user, checks the time zone and app version, and runs
 * startApp, which loads profiles and picks a deep link, auto-login or profile selection. The phone
 * path goes through sendPassword, the code fragment, login() and deviceCheck() back to auth().
 * Messages are routed through call(), and state is shared through static fields of Users, Device
 * and Profiles and through preferences.
 */
package ag.a24h;

import ag.a24h.api.AbTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.LoginPhoneFragment;
import ag.a24h.v4.login.WelcomeFragment;
import ag.a24h.views.AgreementActivity;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.receive.Receive;
import ag.service.WAMPClient;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;
import ag.system.OnlineChecker;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A string-message state machine on top of InitAppActivity. Each step ends in an async callback
 * that starts the next step, so most methods return before their work finishes and must not be
 * called out of order.
 */
public class Login2Activity extends InitAppActivity {
    private static final String TAG = Login2Activity.class.getSimpleName();
    /**
     * Set to the newest instance in onCreate. Before that assignment, onCreate compares it with
     * the current activity so an earlier login instance is not closed as "old".
     */
    public static EventsActivity self;
    /**
     * Intent actions for which guestStart() signs in silently as a guest, provided the network
     * allows guests and this is not a phone-entry relaunch.
     */
    protected static ArrayList<String> Actions = new ArrayList<String>(Arrays.asList("CHANNEL", "CATALOG", "LIVE", "UPDATE", "PROFILE_TYPE"));
    /**
     * Metric counters shared by all instances. They are post-incremented, so the first event of
     * each kind reports 0.
     */
    protected static int loginFailed = 0, loginOk = 0, create_user = 0;
    private static int send_password = 0;
    protected TextView mVersion;
    protected LoginCodeFragment loginCodeFragment;
    protected LoginPhoneFragment loginPhoneFragment;
    /**
     * Device id passed to Device.add in deviceAdd() and in the result-code-4 branch of
     * onActivityResult. It ends up holding Device.getUniqueID(), because of the second assignment
     * in onCreate.
     */
    protected String device_serials_id;
    /**
     * The most recently shown NetworkConnectionErrorDialog. onPause dismisses it if it is still
     * showing.
     */
    NetworkConnectionErrorDialog dlg;
    /**
     * Time of the last network error message that was shown. networkError() uses it to allow at
     * most one message per 5000 ms.
     */
    private long networkErrorTime = 0;
    /**
     * Update descriptor from App.checkUpdate. selfUpdateStart() and the CONTINUE_UPDATE path in
     * onResume need it; while it is null, no version check has completed.
     */
    private App appObj;
    private boolean isCreate = false;
    /**
     * Posts networkRestore 60 s after a failed network check. Every network() call first removes
     * any pending post, so the restore fires only if the retries stop.
     */
    private final Handler restoreHandel = new Handler();
    private final Runnable networkRestore = this::networkRestore;
    /**
     * The action value of the last checkUpdate call. It is used to resume startApp after a denied
     * permission or a failed self-update.
     */
    private int permissionsType = 0;
    private ProgressDialog mProgressDialog;
    /**
     * enterPhone lets auth() show phone entry only once per instance. firstAuth chooses the
     * AutoAuth or AuthOK metric. bNewUser chooses the sign_up or sign_in metrics in login().
     */
    protected boolean enterPhone = true, firstAuth = true, bNewUser = false;
    /**
     * Set when the user picks self or market update. The next onResume clears it and runs
     * checkUpdate(0) again.
     */
    private boolean isUpdate = false;
    /**
     * Time in milliseconds of the last OTP request, set in sendPassword().
     */
    public long nSendTime = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        // The base class is called first; then the new intent goes through deep-link mapping and
        // dispatch.
        super.onNewIntent(intent);
        handleIntent(intent); // Handle intent data
    }


    /**
     * Maps path segments of the activity's current data string to action names. The checks run in
     * sequence and each match overwrites the action, so the last listed segment wins:
     * "/catalog/12/videos/7" becomes LIVE and then VIDEO. The passed intent is then dispatched by
     * handleIntentRes.
     */
    private void handleIntent(Intent intent) {
        String deepLink = getIntent().getDataString();
        if (deepLink != null) {
            if (deepLink.contains("/catalog/")) {
                getIntent().setAction("LIVE");
            }
            if (deepLink.contains("/promo_key/")) {
                getIntent().setAction("PROFILE_TYPE");
            }
            if (deepLink.contains("/packet/")) {
                getIntent().setAction("PACKET");
            }
            if (deepLink.contains("/filter/")) {
                getIntent().setAction("FILTER");
            }
            if (deepLink.contains("/videos/")) {
                getIntent().setAction("VIDEO");
            }
            if (deepLink.contains("/program/")) {
                getIntent().setAction("PREVIEW");
            }
            if (deepLink.contains("/channels/")) {
                getIntent().setAction("CHANNEL");
            }
            if (deepLink.contains("/settings/")) {
                getIntent().setAction("SETTINGS");
            }
            if (deepLink.contains("/home/")) {
                getIntent().setAction("HOME");
            }
            if (deepLink.contains("/content/")) {
                getIntent().setAction("CONTENT");
            }
            if (deepLink.contains("/row/")) {
                getIntent().setAction("ROW");
            }
            if (deepLink.contains("/rowset/")) {
                getIntent().setAction("ROWSET");
            }

        }
        // Dispatches the intent that was passed in, whose action may now be one of the names set
        // above.
        handleIntentRes(intent);
    }

    /**
     * Shows the splash and the loading text, then loads the shared data. Only when that load
     * succeeds does it call start(). Info text is wrapped in a Message.Error so it is shown
     * through the same message field as errors.
     */
    private void startIntent() {
        if (splash != null) {splash.animate().alpha(1).setDuration(500).start();}
        if (loadInfo != null) {
            loadInfo.setVisibility(View.VISIBLE);
            loadInfo.bringToFront();
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                start();
            }

            @Override
            public void onInfo(String info){
                Message msg = new Message();
                msg.error = new Message.Error(info);

                if (loadInfo != null)
                    loadInfo.setText(msg.error.message);
            }

            @Override
            public void onError(int code, ag.a24h.api.Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * Returns true when a deep link has taken over navigation, so the caller stops, and false when
     * the normal start-up should continue. The numeric id comes from the last path segment:
     * ".../channels/42" gives 42, and a non-numeric segment such as ".../channels/news" leaves 0.
     * Most branches need Auth.isAuth(); without it they return false, so the regular auth flow
     * runs first and the deep link is retried later from startWithProfile.
     */
    private boolean handleIntentRes(Intent intent) {
        long id = 0;
        String lastSegment;
        Uri data = intent.getData();

        if (data != null && data.getLastPathSegment() != null) {
            lastSegment = data.getLastPathSegment();
            if (lastSegment != null) {
                try {
                    id = Long.parseLong(lastSegment);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());

        // The update action runs the self-update without checking authorization.
        if ("UPDATE".equals(intent.getAction())) {
            selfUpdateStart();
            return true;
        }

        // A notification only stores its push payload, parsed from the JSON extra. It does not
        // return, so it falls through the checks below, matches none of them and returns false.
        if ("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_notification", id);
            String push = intent.getStringExtra("notification");
            if (push != null && !push.isEmpty())
                NotificationWrapper.setPushNotification(new Gson().fromJson(push, PushNotification.class));
        }

        if ("CATALOG".equals(intent.getAction())) { // диплинк на каталог
            Metrics.event("deeplink_catalog", 0);
            if (!Auth.isAuth())
                return false;

            startIntent();
            return true;
        }

        if ("SEARCH".equals(intent.getAction())) { // диплинк на каталог
            Metrics.event("deeplink_catalog", 0);
            if (!Auth.isAuth())
                return false;

            startIntent();
            return true;
        }

        if ("PACKET".equals(intent.getAction())) { // диплинк на пакет
            if (!Auth.isAuth())
                return false;

            startIntent();
            return true;
        }

        if ("SETTINGS".equals(intent.getAction())) { // диплинк настройки
            Metrics.event("deeplink_settings", 0);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("SCHEDULE".equals(intent.getAction())) { // диплинк расписания
            Metrics.event("deeplink_schedule", 0);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("CONTENT".equals(intent.getAction())) { // диплинк контента
            Metrics.event("deeplink_schedule", 0);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("VIDEOPLAY".equals(intent.getAction())) { // диплинк видео
            Metrics.event("deeplink_videoplay", 0);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("VIDEO".equals(intent.getAction())) { // диплинк видео
            Metrics.event("deeplink_video", id);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("CONTENT".equals(intent.getAction())) { // диплинк контента
            Metrics.event("deeplink_content", id);
            if (!Auth.isAuth())
                return false;
            startIntent();
            return true;
        }

        if ("CHANNEL".equals(intent.getAction())) { // диплинк канала
            Metrics.event("deeplink_channel", id);
            if (!Auth.isAuth())
                return false;

            startIntent();
            return true;
        }

        // Restores the profile saved as "last_profile" from the server list. The method returns
        // true at once because the outcome arrives asynchronously. An empty saved value returns
        // false so the normal flow continues.
        if ("HOME".equals(intent.getAction())) { // диплинк главной
            Metrics.event("deeplink_channel", id);
            if (!Auth.isAuth())
                return false;
            String lastProfile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if (lastProfile.isEmpty())
                return false;

            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] profiles) {
                    for (Profiles p: profiles) {
                        if (p.id.equals(lastProfile)) { // если профиль найден
                            Profiles.current = p;
                            startIntent();
                            return;
                        }
                    }
                    // The action is cleared before startWithProfile runs again. Without that,
                    // startWithProfile would call handleIntentRes and hit HOME again, looping
                    // while the saved profile is missing.
                    new Handler().postDelayed(() -> {
                        intent.setAction("");
                        startWithProfile();
                    }, 10);
                }

                @Override
                public void onError(int code, Message msg) {
                    // On any load error the whole HOME branch is retried after 1 s, with no retry
                    // limit.
                    new Handler().postDelayed(() -> handleIntentRes(intent), 1000);
                }
            });
            return true;
        }

        // Needs no authorization. It forwards the action and data unchanged to PreviewActivity and
        // closes this activity.
        if ("PREVIEW".equals(intent.getAction())) { // диплинк на видео из расписания канала или фильм или сериал
            Metrics.event("deeplink_preview", id);
            Log.i(TAG, "previewStart");
            Intent start = new Intent(this, PreviewActivity.class);
            start.setAction(intent.getAction());
            start.setData(intent.getData());
            this.startActivityForResult(start, 1);
            finish();
            return true;
        }
        // A system search intent is only logged and counted. It falls through and returns false,
        // so start-up continues.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) { // диплинк поиска
            Metrics.event("deeplink_search", 0);
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "search:" + query);
        }
        // The parsed id is used as a profile type. An existing profile of that type is activated,
        // otherwise one is created first. Creation errors are shown at level 4 and the flow stops
        // there.
        if ("PROFILE_TYPE".equals(intent.getAction())) { // диплинк профиля из зеркального предложения
            if (!Auth.isAuth())
                return false;

            Metrics.event("deeplink_profile_type", id);
            Profiles p = Profiles.getProfileType(id);
            if (p == null) {
                Profiles.create(id, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profile) {
                        profile(profile);
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 4);
                    }
                });
            } else {
                profile(p);
            }
            return true;
        }
        return false;
    }


    /**
     * Activates the given profile on the server. On success it becomes Profiles.current and the
     * "startApplication" action is emitted; on failure the user is sent to profile selection.
     */
    void profile(Profiles profile) {

        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onError(int code, Message msg) {
                enterProfile();
            }

            @Override
            public void onLoad(Profiles profile) {
                Profiles.current = profile;
                action("startApplication", 0);
            }
        });
    }

    /**
     * Throttles network errors: calls at 0 s, 3 s and 6 s show a message at 0 s and 6 s only.
     */
    private void networkError() {
        if (System.currentTimeMillis() - networkErrorTime > 5000) {
            networkErrorTime = System.currentTimeMillis();
            GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network)), 1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "isStart:" + a24hApplication.isStart);
        Log.i(TAG, "self_update " + getResources().getBoolean(R.bool.self_update) + " ver: " + getResources().getString(R.string.app_id));
        Log.i(TAG, "targetSdkVersion: " + getApplicationContext().getApplicationInfo().targetSdkVersion);

        // When the app is already running and this is not a phone-entry relaunch, the profile is
        // reset and the activity currently on top is closed with the exit_app result. This runs
        // before super.onCreate.
        if (a24hApplication.isStart && WinTools.getActivity() != null && !getIntent().getBooleanExtra("enter_phone", false)) {
            Profiles.current = null;
            Log.i(TAG, "close old");
            Activity p = WinTools.CurrentActivity();
            if (p != null && p != self) {
                WinTools.setActivity(null);
                p.setResult(ActivityResult.exit_app.index());
                p.finish();
            }
        }

        // The fail-over flag is reset on every login start.
        super.onCreate(savedInstanceState);
        if (a24hApplication.isFailOver)
            a24hApplication.isFailOver = false;
        try {
            // State metrics are reset only for a fresh start, not when returning for phone entry
            // or from preview.
            if (!getIntent().getBooleanExtra("enter_phone", false) && !getIntent().getBooleanExtra("from_preview", false))
                Metrics.initState();
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        a24hApplication.isStart = true;
        ActivityManager.setStartActivity(this.getClass());
        try {
            // The layout is inflated only once per instance, even if onCreate runs again.
            if (!isCreate)
                setContentView(R.layout.activity_login2);

            isCreate = true;
            self = this;
            // Selects the page metric: "login" for a normal first start, "legalize_login" for a
            // phone-entry relaunch, and "restart_login" when bFirstStart is false. A first start
            // from preview records nothing.
            if (bFirstStart) {
                if (!getIntent().getBooleanExtra("enter_phone", false) && !getIntent().getBooleanExtra("from_preview", false))
                    Metrics.page( "login", String.valueOf(init_count++));
                else if (getIntent().getBooleanExtra("enter_phone", false)) {
                    Metrics.page("legalize_login", String.valueOf(init_count++));
                }
            } else
                Metrics.page( "restart_login", String.valueOf(init_count++));

            mVersion = findViewById(R.id.versionTop);
            MemoryChecker.memory("create");
            try {
                // If the receive thread cannot start, including a missing native library, a
                // network error is shown and creation continues.
                Receive.startMainThread(); // стартуем главный поток
            } catch (final UnsatisfiedLinkError | Exception e) {
                showError(new Message(new Message.Error(getResources().getString(R.string.error_network))));
            }
            MemoryChecker.memory("Receive");
            if (mVersion != null)
                mVersion.setText(getString(R.string.login_app_info, version(), getString(R.string.emptyIP), ""));

            device_serials_id = Vendor.getSerials();
            device_serials_id = Device.getUniqueID();
            Log.i(TAG, "device_serials_id:" + device_serials_id);

            // The fragments are created only when absent, so a repeated onCreate keeps the phone
            // number and code already entered.
            if (loginPhoneFragment == null)
                loginPhoneFragment = new LoginPhoneFragment();

            if (loginCodeFragment == null)
                loginCodeFragment = LoginCodeFragment.instance();

            splash = findViewById(R.id.splash);
        } catch (OutOfMemoryError | InflateException e){
            e.printStackTrace();
            freeMemory();
            a24hApplication.getSelf().restartApplication();
        }
        // initChannel uses getSystemService(Class), which exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23)
            initChannel();
        Log.d(TAG, "getExtras: " + getIntent().getExtras());

        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        if (splash instanceof ImageView) {
            ((ImageView)splash).setImageResource(R.drawable.splash_big);
        }
        Configuration.load(null);
    }

    /**
     * Sends "first_start" once per install. The flag is saved before the event is sent. It reads
     * Partner.getActive(), so initPartners() must run first, as it does in network().
     */
    protected void firstStart() {
        if (!GlobalVar.GlobalVars().getPrefBoolean("app_first_start", false)) {
            GlobalVar.GlobalVars().setPrefBoolean("app_first_start", true);
            Metrics.event("first_start", Partner.getActive().id);
        }
    }

    /**
     * Reads the default notification channel id and the NotificationManager and logs the intent
     * extras. It returns early when the manager is unavailable. A NoClassDefFoundError is caught
     * so start-up goes on.
     */
    private void initChannel() {
        try {
            String channelId = getString(R.string.default_notification_channel_id);
            Log.i(TAG, "channelId:" + channelId);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager == null) {
                return;
            }
            if (getIntent().getExtras() != null) {

                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }
        } catch (NoClassDefFoundError e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // network() is posted 100 ms later on the main looper, so the network check starts only
        // after onPostCreate has returned.
        new Handler().postDelayed(this::network, 100);
    }

    /**
     * Returns the installed versionName, or "1.10" if the package lookup fails.
     */
    private String version() {
        String ver = "1.10";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }

    private void networkRestore() {
        // Runs network() again only when WinTools.hideAlert() returns true.
        if (WinTools.hideAlert())
            network();
    }

    /**
     * Checks the network and is where the flow starts again after errors and after
     * "recheck_network". On success it applies the provider, may switch to the proxy, and then
     * waits for the A/B test before calling auth(). The support text and version text are filled
     * in after AbTest.start returns.
     */
    protected void network() { // проверяем подключение
        restoreHandel.removeCallbacks(networkRestore);
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onError(final int code, ag.a24h.api.Message msg) {
                // Code 0 or 504 is treated as no connection. The check is retried every 5 s, and a
                // restore is also scheduled for 60 s; the restore is removed again by the next
                // retry.
                if (code == 0 || code == 504) {
                    OnlineChecker.checksOnline(); // для определения причины
                    new Handler().postDelayed(() -> network(), 5000);
                    restoreHandel.postDelayed(networkRestore, 60000);
                } else if (code == 404) {
                    return;
                } else if (code == 401) {  // удаления токена
                    Auth.setToken(null);
                    network();
                    restoreHandel.postDelayed(networkRestore, 60000);
                    return; // надо переоткрыть
                } else {
                    // Any other code shows an alert whose button reruns the check. When the server
                    // sends no error text, "http code:NNN" is shown instead.
                    if (msg != null)
                        DialogTools.alert(getString(R.string.message_error), msg.error == null ? ("http code:" + code) : msg.error.message, (d, w) -> network());
                    else
                        DialogTools.alert(getString(R.string.message_error), "http code:" + code, (d, w) -> network());

                    restoreHandel.postDelayed(networkRestore, 60000);
                    return;
                }
            }

            @Override
            public void onLoad(Users.Network network) {
                try {
                    updateLocale();
                    GlobalVar.GlobalVars().setActivity(Login2Activity.this);
                    initPartners();
                    firstStart();
                    Users.network = network;
                    action("network", 0, network);
                    if (network.provider != null) {
                        Users.Provider.setCurrent(network.provider);
                        Log.i(TAG, "provider:" + network.provider.name);
                        // The API base becomes the provider proxy plus "v2/"; a proxy value "X/"
                        // becomes "X/v2/". The equality check stops the loop: the repeated
                        // network() call finds the same base and continues to auth.
                        if (network.provider.proxy != null && !network.provider.proxy.isEmpty()) {
                            String proxy = network.provider.proxy + "v2/";
                            if (!proxy.equals(DataSource.getTransport().getApi())) {
                                DataSource.getTransport().setApi(proxy);
                                // перейдем на прокси
                                network();
                                return;
                            }
                        }
                    }

                    // auth() is passed as the callback, so authorization starts only when the A/B
                    // test is ready.
                    AbTest.start(Login2Activity.this::auth);
                    showSupport(network);

                } catch (RuntimeException e) {
                    e.printStackTrace();
                    finish();
                }


            }
        });
    }

    /**
     * Sets a placeholder "unknown" partner with Period(7, 0, 0). Subclasses can override this to
     * set a real partner before firstStart() reads it.
     */
    protected void initPartners() {
        Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(),  "unknown", new Period(7, 0, 0)));
    }

    /**
     * Builds the support line. Null default fields become "" so the equals checks cannot throw,
     * and when url, email and phone are all empty the line is blank. Missing provider landing
     * fields take the defaults: if a provider gives only a phone, url and email come from
     * default1.
     */
    protected void showSupport(Users.Network network) {
        if (network.default1.support.url == null)
            network.default1.support.url = "";

        if (network.default1.support.email == null)
            network.default1.support.email = "";

        if (network.default1.support.phone == null)
            network.default1.support.phone = "";

        // The provider logo is loaded only when a non-empty logo URL is present.
        if (network.provider != null && network.provider.landing != null && network.provider.landing.logo != null && !network.provider.landing.logo.isEmpty()) {
            loadLogo(network.provider.landing.logo);
        }
        String support = getResources().getString(R.string.login_support, network.default1.support.url, network.default1.support.email, network.default1.support.phone);
        if (network.default1.support.url.equals("") && network.default1.support.email.equals("") && network.default1.support.phone.equals("")) {
            support = "";
        }
        if (network.provider !=null && network.provider.landing != null && network.provider.landing.support != null) {
            if (network.provider.landing.support.url == null)
                network.provider.landing.support.url = network.default1.support.url;
            if (network.provider.landing.support.email == null)
                network.provider.landing.support.email = network.default1.support.email;
            if (network.provider.landing.support.phone == null)
                network.provider.landing.support.phone = network.default1.support.phone;

            support = getResources().getString(R.string.login_support,
                    network.provider.landing.support.url == null ? network.default1.support.url : network.provider.landing.support.url,
                    network.provider.landing.support.email == null ? network.default1.support.email : network.provider.landing.support.email,
                    network.provider.landing.support.phone == null ? network.default1.support.phone : network.provider.landing.support.phone
            );

            if (network.provider.landing.support.url.equals("") && network.provider.landing.support.email.equals("") && network.provider.landing.support.phone.equals(""))
                support = "";
        }

        if (findViewById(R.id.support) != null)
            ((TextView) findViewById(R.id.support)).setText(support);

        Log.i(TAG, "ip:" + network.remote);
        // The top line shows PropertyWrapper.version(); the ipVal field shows the package
        // versionName. Both include the remote IP and the provider name.
        if (mVersion != null)
            mVersion.setText(getString(R.string.login_app_info, PropertyWrapper.version(), network.remote, network.provider == null? "" : network.provider.name));

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionText = getResources().getString(R.string.login_app_info, packageInfo.versionName, network.remote, network.provider != null ? network.provider.name : "");

            if (findViewById(R.id.ipVal) != null)
                ((TextView) findViewById(R.id.ipVal)).setText(versionText);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the logo sized to a scaled 126 by 160. The size parameters are appended with "?",
     * so the logo URL must not already contain a query string. Picasso's IllegalStateException is
     * caught.
     */
    protected void loadLogo(String logo) {
        final int yWinow = GlobalVar.scaleVal(160);
        final String img_logo = logo + "?w=" + GlobalVar.scaleVal(126) + "&h=" + yWinow;
        Log.i(TAG, "logo url:" + img_logo);
        if (findViewById(R.id.logoShow1) instanceof ImageView) {
            final ImageView view = findViewById(R.id.logoShow1);
            if (view != null) {
                try {
                    Picasso.get().load(img_logo).into(view);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts itself again every 10800000 ms (3 hours) while WinTools has an activity, and stops
     * once WinTools.getActivity() returns null.
     */
    private static void clear(){
        if (WinTools.getActivity() != null)
            new Handler().postDelayed(Login2Activity::clear, 10800000);
    }

    // метод после получения сети по правилам
    protected void startApp(int action) {  // страрт приложения, возможно нужно проверить на обновление
        // action 2 means "show welcome": the chain startEnter(1), checkUpdate(2), startApp(2),
        // startEnter(2) ends in welcome(). Any other value needs Users.user and continues to
        // profile loading.
        Log.i(TAG, "startApp:" + action);
        GlobalVar.GlobalVars().app().updateApplication();
        MessagingWrapper.initTopics();

        if (action == 2) {
            startEnter(action);
            return;
        }
        clear(); // закрываем все через 3 часа

        // Without a loaded user there is nothing to start, so the activity closes.
        if (Users.user == null) {
            finish();
            return;
        }

        String device_serials_id = Vendor.getSerials();
        if (Users.network != null && Users.user != null) {
            // Tags crash and analytics tools with the user id, the guest flag and the device id,
            // and connects WAMP when the network data supplies an endpoint. An out-of-memory error
            // here is caught so profiles still load.
            try {
                SentryWrapper.initUser(device_serials_id);
                FirebaseWrapper.getFirebaseCrashlytics().setUserId(String.valueOf(Users.user.id));
                FirebaseWrapper.getFirebaseCrashlytics().setCustomKey("device", Device.getUniqueID());

                FirebaseWrapper.getFireBaseAnalytics().setUserProperty("Guest", Users.user.is_guest ? "yes" : "no");
                FirebaseWrapper.getFireBaseAnalytics().setUserId(Device.getUniqueID());

                YandexWrapper.user(String.valueOf(Users.user.id), Users.user.is_guest, Device.getUniqueID());
                if (Users.network.wamp != null) WAMPClient.connect(Users.network.wamp);

            } catch (OutOfMemoryError e) {
                freeMemory();
                e.printStackTrace();
            }
        }

        loadProfiles();
    }

    /**
     * The returned list is not used here; startWithProfile reads the profile from Device.device.
     * Codes 0 and 504 are retried every second without limit. Other errors are only shown and stop
     * the flow.
     */
    protected void loadProfiles() {
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(final Profiles[] profiles) {
                startWithProfile();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);

                if (code == 0 || code == 504)
                    new Handler().postDelayed(() -> loadProfiles(), 1000);
            }
        });
    }

    /**
     * Decides where to go once profiles are known. PLAYBACK forces auto-start. DEBT forces
     * auto-start only when a profile is known, and clears the action. A deep link then takes over
     * if it can. With no device the user is sent to auth; with a profile, a first start and
     * auto-login the main screen opens; otherwise profile selection.
     */
    protected void startWithProfile() {
        hideMargin();
        splash.setAlpha(1);
        if (findViewById(R.id.versionTop) != null)
            findViewById(R.id.versionTop).setVisibility(View.VISIBLE);

        final String action = getIntent().getAction();

        boolean auto = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);

        Log.i(TAG, "autologin:" + auto + " bFirstStart:" + bFirstStart );
        if (action != null && action.equals("PLAYBACK")) {
            bFirstStart = true; auto = true;
        }
        // The device's own current profile has priority; Profiles.current is used only as a
        // fallback in the DEBT case.
        Profiles current = Device.device==null?null: Device.device.currentProfile();

        if (action != null && action.equals("DEBT")) {
            if (current == null)
                current = Profiles.current;

            Log.i(TAG, "Profiles.current: " + current);
            if (current != null) {
                // The DEBT action is cleared so handleIntentRes and later restarts do not act on
                // it again.
                getIntent().setAction("");
                bFirstStart = true;
                auto = true;
            }
        }

        if (handleIntentRes(getIntent()))
            return;

        if (Device.device == null) { // переход на авторизацию
            auth();
        } else {
            if (current != null && bFirstStart && auto) {
                Profiles.current = current;
                callMain("startApplication", 0, null);
            } else {
                enterProfile();
            }
        }

    }

    /**
     * Returns true only when storage write permission is granted. Otherwise it returns false; on
     * API 23 and later it first shows a prompt. The request with code 11111 is made only when the
     * dialog reports BUTTON_NEGATIVE; other buttons count as cancel. The result comes back in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(Login2Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                Metrics.page( "permission_update", 0);
                DialogTools.confirm("", getString(R.string.update_title_message), getString(R.string.OK), getString(R.string.NO), (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Metrics.event("permission_start", 0);
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.INSTALL_PACKAGES}, 11111);
                    }else{
                        Metrics.event("cancel", 0);
                        Metrics.backPage(0);
                    }
                });
                // Closing the prompt without a button also records the return to the previous
                // page.
                if (((EventsActivity) getActivity()).alertDialog!=null)
                    ((EventsActivity) getActivity()).alertDialog.setOnCancelListener(dialog -> Metrics.backPage(0));

            }

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request 11111, only the first permission result is checked. If it is granted, the
        // self-update starts again and now passes the permission check. Otherwise startup
        // continues with the saved permissionsType.
        switch (requestCode) {
            case 11111:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selfUpdateStart();
                } else {
                    startApp(permissionsType);
                }
        }
    }

    /**
     * Returns true only when it showed the time-zone dialog; closing that dialog continues with
     * checkUpdate(1). The comparison runs only when the server and device clocks are within 86400
     * s of each other. The offsets are compared in seconds, with getRawOffset() converted from ms:
     * 10800 against 10800000/1000 matches, so no dialog. It needs Users.network from network().
     */
    protected boolean checkTimeZone() {
        if (Users.user == null || Users.user.timezone == null)
            return false;

        long checkDiff = Users.network.timestamp - (System.currentTimeMillis() / 1000);
        Log.i(TAG, " checkDiff:" + checkDiff);
        if (Math.abs(checkDiff) < 86400) {

            TimeZone tz = TimeZone.getDefault();
            Log.i(TAG, " user timezone:" + Users.user.timezone_utcoffset + " device offset: " + tz.getRawOffset()/100);
            if (Users.user.timezone_utcoffset != tz.getRawOffset()/1000) {
                try {
                    TimeZoneDialog dialog = new TimeZoneDialog(Login2Activity.this);
                    dialog.setOnDismissListener(dialogInterface -> checkUpdate(1));
                    dialog.show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    checkUpdate(1);
                }
                return true;
            }
        }
        return false;
    }

    protected void marketUpdate() {

        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            Intent marketStart = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            marketStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivityForResult(marketStart , 0);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            startApp(0);
        }
    }

    protected void needUpdate(int action, App appObj) {
        try {
            dlg = new NetworkConnectionErrorDialog(this);
            // Cancelling the dialog skips the update and continues startup with the same action.
            dlg.setOnCancelListener(dialog -> startApp(action));

            dlg.needUpdate(appObj.version, result -> {
                // Dialog result 0 means self-update, 1 means store update, and anything else
                // cancels and continues startup.
                switch ((int) result){
                    case 0: Metrics.event("self_update", 0);
                            isUpdate = true;
                            selfUpdateStart();
                            break;
                    case 1: Metrics.event("market_update", 0);
                            isUpdate = true;
                            marketUpdate();
                            break;
                    default: Metrics.event("cancel", 0);
                             startApp(action);
                             Metrics.backPage(0);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves action in permissionsType. Action 0 first checks the time zone; if no dialog is shown
     * it runs again with 1, so permissionsType ends as 1. Builds without self_update go straight
     * to startApp.
     */
    protected void checkUpdate(int action) { // повторный заход
        permissionsType = action;
        if (action == 0) { // надо проверить время
            if (checkTimeZone())
                return;

            checkUpdate(1);
            return;
        }

        if (!getResources().getBoolean(R.bool.self_update)) {
            startApp(action);
            return;
        }

        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App appObj) {
                Login2Activity.this.appObj = appObj;
                String model = android.os.Build.MODEL;
                Log.i(TAG, "Start Update model:" + android.os.Build.MODEL);
                // An update is offered only when the server version is above the built-in
                // R.integer.ver, for example 121 against 120, and the model name does not contain
                // "MiTV-". A failed check does not block startup.
                if (!model.contains("MiTV-") && appObj.version > getResources().getInteger(R.integer.ver)) {
                    needUpdate(action, appObj);
                } else {
                    startApp(action);
                }
            }

            @Override
            public void onError(int code, Message msg) {
                startApp(action);
            }
        });

    }

    /**
     * Runs the self-update. Without permission it returns and is retried from the permission
     * result. If appObj is still null, it first runs an update check. Only a failed update is
     * handled here: an alert whose button resumes startApp with the saved action.
     */
    private void selfUpdateStart() {
        if (!checkAndRequestPermissions())
            return;

        if (appObj == null) { // что то пошло не так
            checkUpdate(1);
            return;
        }

        appObj.update(status -> {
            if (!status) {
                DialogTools.alert(getString(R.string.title_error), getString(R.string.error_update), (dialog, which) -> startApp(permissionsType));
            }
        });
    }

    /**
     * Action 1 goes back through the version check with action 2, which ends in welcome(). Any
     * other value shows welcome() after 100 ms.
     */
    protected void startEnter(int action){ // перешли в общий доступ
        if (action == 1) {
            checkUpdate(2);
        } else {
            new Handler().postDelayed(this::welcome, 100);
        }
    }

    /**
     * Replaces the content of MainView, tagged with the fragment class name.
     * commitAllowingStateLoss avoids the exception a plain commit throws when an async callback
     * runs after the state is saved, but the change may be lost then.
     */
    public void setMainFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Log.i(TAG, "fragmentTransaction:" + fragment.getClass().getName());
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, fragment, fragment.getClass().getName()).commitAllowingStateLoss();
    }

    /**
     * Signs in silently as a guest and returns true when the network allows guests, this is not a
     * phone-entry relaunch, and the action is listed in Actions. Otherwise it returns false.
     */
    protected boolean guestStart(){
        if (Users.network != null && Users.network.is_guest_allowed) {
            Intent intent = getIntent();
            if ((intent != null)
                    && !intent.getBooleanExtra("enter_phone", false)
                    && Actions.contains(intent.getAction())) { // если реристрация нужна только для телефона
                Metrics.event("guest_start", 0);
                skipRegister(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the welcome screen beside the info bar. Focus is moved to btnNext after 100 ms,
     * because the fragment's views exist only after the transaction runs.
     */
    protected void welcome() {
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        splash.setVisibility(View.GONE);
        splash.setAlpha(1);
        setMainFragment(new WelcomeFragment());
        showMargin();
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.btnNext) != null)
                findViewById(R.id.btnNext).requestFocus();

        }, 100);
    }

    /**
     * Used when automatic sign-in fails. firstAuth becomes false, so the next successful device
     * sign-in is counted as AuthOK. The splash fades out and the "startEnter" message leads to the
     * welcome path.
     */
    protected void startAuth(){ // с ошибкой аутентификации
        firstAuth = false;
        Metrics.event("NoAuth", init_count);
        splash.animate().setDuration(500).alpha(0).start();
        if (splash != null &&  splash instanceof ImageView) {
              ((ImageView)splash).setImageResource(R.drawable.splash_big);
        }

        callMain("startEnter", 0, null);
    }

    // Метод для авторизации
    protected void auth() {   // предусмотреть те случаи, когда ИД нужно читать из другого источника
        MemoryChecker.memory("auth");
        String ID = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");

        if (ID.equals("")) {
            Auth.autoAuth(new Auth.accessToken() {
                @Override
                public void onError(int code, ag.a24h.api.Message msg) {
                    startAuth();
                }

                @Override
                public void onLoad(Auth.Token token) {
                    if (token.access_token == null) {
                        startAuth();
                        return;
                    }
                    deviceAdd();
                }
            });

        } else {
            // On a phone-entry relaunch, the phone screen is shown instead, once per instance.
            // exit_app is set as the result for the caller, and metadata loading is turned off.
            if (enterPhone && getIntent() != null && getIntent().getBooleanExtra("enter_phone", false)) {
                setResult(ActivityResult.exit_app.index());
                DataMain.instance().setLoadMetaData(false);
                enterPhone = false;
                showEnter();
            } else {
                Log.i(TAG, "device_id_24h:" + ID);
                if (splash != null) {
                    splash.setAlpha(1);
                    splash.setVisibility(View.VISIBLE);
                }

                Auth.device(ID, new Auth.accessToken() {
                    @Override
                    public void onError(int code, final Message msg) {
                        Metrics.event("AuthFail", init_count);
                        splash.animate().setDuration(500).alpha(0).start();
                        Log.i(TAG, "onError: " + code );


                        // Codes 0 and 504 retry the device sign-in every second. Any other error
                        // ends the attempt and is reported to Sentry.
                        if (code == 0 || code == 504) {
                            new Handler().postDelayed(() -> auth(), 1000);
                        } else {
                            if (splash != null)
                                splash.setAlpha(0);

                            if (splash instanceof ImageView) {
                                ((ImageView)findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);
                            }

                            if (code == 401) {
                                // Clearing the stored id makes the next auth() request a new token
                                // and register the device again.
                                GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                                callMain("startEnter", 0, null);
                            } else {
                                exitEnter(msg);
                                globalError();
                            }
                            try {
                                if (msg != null && msg.error != null && msg.error.message != null)
                                    SentryWrapper.capture(new Exception(msg.error.message));
                                else
                                    SentryWrapper.capture(new Exception("Unknown error"));
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLoad(Auth.Token token) {
                        if (firstAuth)
                            Metrics.event("AutoAuth", init_count);
                        else
                            Metrics.event("AuthOK", init_count);


                        firstAuth = false;
                        // The device from the token must be set before startWithProfile, which
                        // reads Device.device.
                        Device.device = token.device;
                        Log.i(TAG, "onLoad: ok");

                        Users.self(new ag.a24h.api.Users.UserLoad() {
                            @Override
                            public void onLoad(Users users) {
                                    // проверим время устройства
                                    checkUpdate(getResources().getBoolean(R.bool.check_time_zone)?0:1);
                            }

                            @Override
                            public void onError(int code, Message msg) {
                                splash.animate().setDuration(500).alpha(0).start();

                                Log.i(TAG, "code:" + code + " error:" + msg);
                                // Only 504 retries loading the user; any other error closes the
                                // activity.
                                if (code == 504) {
                                    new Handler().postDelayed(Login2Activity.this::auth, 1000);
                                } else
                                    finish();
                            }
                        });
                    }

                });
            }
        }
    }

    /**
     * Shows the connection error dialog and keeps it in dlg so onPause can dismiss it. If the
     * dialog cannot be built, the error is only logged.
     */
    private void globalError() {
        try {
            dlg = new NetworkConnectionErrorDialog(this);
            dlg.showConnectError();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause(){
        // A dialog still showing is dismissed so it does not outlive the paused activity's window.
        super.onPause();
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }

    /**
     * Goes through callMain; the "selectProfile" case in call() loads subscriptions and opens
     * profile selection.
     */
    private void enterProfile(){
         callMain("selectProfile", 0, null);
    }

    /**
     * A missing message is replaced with the generic network error. The alert that closes the
     * activity is shown only when the current DialogTools alert is a NetworkConnectionErrorDialog.
     * The level-2 error is reported in every case.
     */
    private void exitEnter(Message msg) {
        if (msg == null)  // если сообщение не пришло, то преобразуем
            msg = new Message(new Message.Error(getString(R.string.error_network)));

        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog)
            WinTools.alert2(getString(R.string.message_error), msg.error.message, (dialog, which) -> {
                finish();
            });

        GlobalVar.GlobalVars().error(msg, 2);
    }

    @Override
    public void onResume() {
        // Registers this screen as the current activity with GlobalVar and WinTools, since dialogs
        // and callbacks look it up there.
        super.onResume();
        Log.i(TAG, "onResume start");
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
        // Coming back from the store or installer after choosing an update reruns the time and
        // version checks from the start.
        if (isUpdate){
            isUpdate = false;
            checkUpdate(0);
        } else {
            if (getIntent() != null && getIntent().getAction() != null && "CONTINUE_UPDATE".equals(getIntent().getAction())) {
                // For CONTINUE_UPDATE the action is cleared first so a later resume does not run
                // it again. If restartUpdate() returns false, a new check runs; with no appObj
                // nothing happens.
                getIntent().setAction(""); // чистим, что бы не вызвать повторно, а далее запускаем обновление
                if (appObj != null) {
                    if (!appObj.restartUpdate())
                        checkUpdate(0);
                }
            }
        }

    }

    /**
     * Moves MainView right by a scaled 300 px. hideMargin() sets the margin back to 0.
     */
    protected void showMargin(){
        View view = findViewById(R.id.MainView);
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            view.requestLayout();
        }
    }

    protected void hideMargin(){
        try {
            View view = findViewById(R.id.MainView);
            if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(GlobalVar.scaleVal(0), 0, 0, 0);
                view.requestLayout();
            }
        }catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the phone entry fragment beside the info bar and hides the splash.
     */
    protected void showEnter(){

        setMainFragment(loginPhoneFragment);
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        showMargin();
        splash.setVisibility(View.GONE);
    }

    protected void hideSplash(){
        if (splash != null)
            splash.setVisibility(View.GONE);
  
    }

    // вход по телефону и коду подтверждения
    public void login() {
        if (splash != null) {
            splash.bringToFront();
            splash.setAlpha(1);
            splash.setVisibility(View.VISIBLE);
        }
        Auth.token(loginPhoneFragment.getPhone(), loginCodeFragment.getCode(), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                Metrics.event("loginOk", 0);
                if (getIntent().getBooleanExtra("enter_phone", false)) {
                    if (bNewUser)
                        Metrics.event("sign_up_guest", 0);
                    else
                        Metrics.event("sign_in_guest", 0);
                } else if (bNewUser)
                    Metrics.event("sign_up", 0);
                else
                    Metrics.event("sign_in", 0);

                deviceCheck();
                FabricWrapper.auth(bNewUser, true, "phone");
            }

            @Override
            public void onError(int code, Message msg) {
                // The failure counter is post-incremented, so the first failure reports 0.
                Metrics.event("loginFailed", loginFailed++);
                showError(msg);
                FabricWrapper.auth(bNewUser, false, "phone");
                hideSplash();
            }
        });
    }

    protected void EnterPhoneMain() {
        EnterPhone2();
    }

    /* отправляем телефон для проверки */
    protected void EnterPhone2(){
        sendPassword();
        EnterPhone3();
    }

    // после проверки на существоване, переходим на проверку кода
    protected void EnterPhone3(){
        // The phone is saved under "phone24h" only when the provider mask is off. sendPassword()
        // saves the digits-only form under "phone" separately.
        String phone = loginPhoneFragment.getPhone();
        if (!WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask))
            GlobalVar.GlobalVars().setPrefStr("phone24h", phone);

        setMainFragment(loginCodeFragment);
    }


    // задали вопрос по вводу кода
    protected void enterCode(){
        action("EnterPhone", 0);
    }

    /************************************************************************************
     *
     * Блок вызова и отработки интентов
     *
     *************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first switch reads the result code as an ActivityResult. login_next returns at once
        // and skips the numeric switch; the other cases fall through to it.
        super.onActivityResult(requestCode, resultCode, data);
        switch (ActivityResult.getValue(resultCode)){
            case restart_app:
                    network();
                break;
            case login_next:
                call("EnterPhoneMain", 0, null);
                return;
            case start_app:
                    startApp(1);
        }
        Log.i(TAG, "onActivityResult resultCode:" + resultCode);

        switch (resultCode) {
            case 1:  // вошли в приложение
            case 10: // вышли из приложения
                finish();
                break;
            // Code 4 registers this device again and signs in with the new id; if that fails, the
            // error is shown and the activity closes.
            case 4: // была переавторизация
                Device.add(device_serials_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device device) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        showError(msg);
                        finish();
                    }
                });

                break;
            case 500: // для повторного входа, делаем заново сеть
                network();
                break;
            default:
                break;
        }
    }

    protected void startOrigin(){

    }

    /**
     * Ignores a null message. The message is shown at level 4; sendPassword() and the
     * "selectProfile" path clear that level with hideError(4).
     */
    public void showError(Message msg){
        if (msg == null) return;
        findViewById(R.id.errorMessage).setVisibility(View.INVISIBLE);
        GlobalVar.GlobalVars().error(msg, 4);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (GlobalVar.isEnter(event))
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        if (DataMain.isLoading())
            return true;

        boolean bRes = false;
        View focus = getCurrentFocus();
        if (focus != null) {
            do {
                if (focus instanceof Common) {
                    // проверяем, что ни один из родителей не скрыт
                    View view = (View) focus.getParent();
                    boolean bSet = true;
                    // Walks the parents up to the root. One GONE parent is enough to skip this
                    // view, since its key handling would act on a hidden screen.
                    while (view != null){
                        if (view.getVisibility() == View.GONE){
                            bSet = false;
                            break;
                        }
                        if (!(view.getParent() instanceof View))
                            break;
                        else
                            view = (View) view.getParent();
                    }
                    if (bSet) {
                        bRes = focus.dispatchKeyEvent(event);
                        if (bRes)
                            break;  // заверщение цикла
                    }
                }

                if (focus.getParent() instanceof View)
                    focus = (View) focus.getParent();
                else
                    break;
            } while (focus != null);
        }
        for (Fragment fr: getSupportFragmentManager().getFragments()) {
            if ((fr instanceof Base24hFragment)) {
                // Once any view or fragment has handled the key, the remaining fragments do not
                // get it.
                if (!bRes) { // иначе пропускаем, что бы длаьше забрасывать другим фрагментам
                    bRes = ((Base24hFragment) fr).dispatchKeyEvent(event);
                } else
                    bRes = true;  // что бы не провалиться в другие
            }
        }
        // Back closes an open progress dialog and uses up the key.
        if (GlobalVar.isBack(event)){
            if (mProgressDialog!= null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                return true;
            }
        }
        if (!bRes)
            try {
                // An IllegalStateException from the default handling makes the key count as not
                // handled.
                bRes = super.dispatchKeyEvent(event);
            } catch (IllegalStateException e){
                e.printStackTrace();
                return false;
            }

        return bRes;
    }

    /**
     * Loads subscriptions and then opens profile selection, even if loading fails. A GIFT intent
     * stops here only when isGift() returns true; this class returns false, so subclasses decide.
     */
    private void selectProfile(){
            Users.subscriptions(new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] list) {
                    if ("GIFT".equals(getIntent().getAction()) && isGift())
                        return;

                    startProfile();
                }

                @Override
                public void onError(int code, Message msg) {
                    startProfile();
                }
            });
    }

    /**
     * Clears the new-user messaging state and passes the deep-link action, data and "price" extra
     * (default 0) to ProfileActivity. This activity then closes.
     */
    private void startProfile() {
        MessagingWrapper.removeNewUser();
        Intent intent = new Intent(Login2Activity.this, ProfileActivity.class); // переходим на выбор профилей
        if (getIntent() != null) {
            intent.setAction(getIntent().getAction()); // что бы перейти
            intent.setData(getIntent().getData());
            intent.putExtra("price", getIntent().getFloatExtra("price", 0));
            Log.i(TAG, "price: " + getIntent().getFloatExtra("price", 0));

        }
        intent.putExtra("FirstStart", true);
        startActivityForResult(intent, 1);
        finish();
    }


    protected boolean isGift() {
        return false;
    }

    /**
     * Builds fixed credentials for this device. The login is a name-based UUID of model plus
     * serial, and the password is the first 30 characters of md5(brand + serial). The same device
     * always gets the same pair, so a failed create, for example an existing account, still
     * continues to login().
     */
    protected void skipRegister(final boolean auto_skip){ // считаем, что пользователь уже зарегистрирван и мы под ним заходим неявно
        String password;
        String login = UUID.nameUUIDFromBytes((Vendor.getModel() + Vendor.getSerials()).getBytes(Charset.defaultCharset())).toString();
        Log.i(TAG, "UUID:" + login);

        password = Utils.md5(Vendor.getBrand() + Vendor.getSerials()).substring(0, 30);
        Users.create(login, password, new Users.UserLoad() {
            @Override
            public void onError(int code, ag.a24h.api.Message msg) {
                Metrics.event(auto_skip?"auto_skip_register" : "skip_register" , 0);
                login(login, password);
            }

            @Override
            public void onLoad(Users users) {
                Metrics.event(auto_skip?"auto_skip_register" : "skip_register" , 0);
                login(login, password);
            }
        });

    }

    /**
     * Returns true and shows a blocking dialog when check_base_tariff is on and no base
     * subscription is loaded. The {name}, {account} and {phone} placeholders are filled from the
     * user's provider, using "" where data is missing. Users.user must be loaded.
     */
    protected boolean checkTariffs() {
        if (getResources().getBoolean(R.bool.check_base_tariff) && DataMain.instance().getBase() == null) {
            String text = getString(R.string.block_tariff)
                    .replace("{name}", Users.user.provider != null ? Users.user.provider.name : "")
                    .replace("{account}", Users.user.userName())
                    .replace("{phone}", Users.user.provider != null && Users.user.provider.landing != null
                            && Users.user.provider.landing.support != null && Users.user.provider.landing.support.phone != null
                            ? Users.user.provider.landing.support.phone : "");
            DialogTools.confirm(getString(R.string.block_tariff_title), text, getString(R.string.block_tariff_no_device),
                    getString(R.string.block_tariff_exit), getString(R.string.block_tariff_repeat), (dialog, which) -> {
                // Repeat runs selfCheck(11). Negative deletes the device and closes, even if the
                // delete fails. Any other choice closes at once.
                if (which == DialogInterface.BUTTON_NEUTRAL) { // повторная проверка тарифа
                    selfCheck(11);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) { // удаляем устройство и выходим
                    Device.device.delete(new DeviceList.loadDevice() {
                        @Override
                        public void onLoad(DeviceList list) {
                            finish();
                        }

                        @Override
                        public void onError(int code, Message msg) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Stores the subscriptions in DataMain and starts the app with type unless the tariff dialog
     * blocks it. Load errors are retried every second without limit. Type 11 from the repeat
     * button goes through the non-welcome branch of startApp.
     */
    protected void selfCheck(int type) {
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] list) {
                DataMain.setSubscription(list);
                if (checkTariffs())
                    Log.i(TAG, "NO");
                else
                    startApp(type);
            }

            @Override
            public void onError(int code, Message msg) {
                new Handler().postDelayed(() -> selfCheck(type), 1000);
            }
        });
    }

    @Override
    public void call(String message, long param, JObject object) {
        // The base class handles the message first, then the flow steps below. Unknown messages
        // are ignored here.
        super.call(message, param, object);
        switch (message){
            case "networkError": // ошибка сети
                    networkError();
                break;
            case "startApplication": // выставили профиль идем дальше, но там нужно обработать авторизацию
                    startApplication();
                break;
            case "device_check":
                    deviceCheck();
                break;
            case "startEnter":  // вход, из главной, просто стартуем
                    startEnter(1);
                break;
            case "ExitCreateProfile":
            case "selectProfile":
                    GlobalVar.GlobalVars().hideError(4);
                    selectProfile();
                break;
            case "EnterPhoneMain":
                EnterPhoneMain();
                break;
            case "EnterPhone2":
                EnterPhone2();
                break;
            case "network_connection_ok":
            case "recheck_network":
                    network();
                break;
            case "enter":   // вход по введённому коду подтверждения
                login();
                break;
            case "EnterCode":
                    enterCode();
                break;
            case "sendPassword":
                sendPassword();
                break;
            case "exitApp": // выход из приложения
                    finish();
                break;
            case "EnterPhone":
                    startActivityForResult(new Intent(this, AgreementActivity.class), 0);
                break;
            case "startApp":
                startApp(1);
                break;
            case "backCode":
                showEnter();
                action("restore_state", 0);
                break;
            case "skip_register":
                    skipRegister(false);
                break;
        }
    }

    /**
     * Signs in with the credentials from skipRegister(). Codes 0 and 504 retry after 100 ms, and
     * the error is shown on every attempt, retried or not. On success the "device_check" case in
     * call() runs deviceCheck().
     */
    private void login(String login, String password) {
        Auth.login(login, // username
                password,
                new Auth.accessToken() {
                    @Override
                    public void onError(int code, Message msg) {
                        if (code == 0 || code == 504) {
                            new Handler().postDelayed(() -> login(login, password), 100);
                        }
                        GlobalVar.GlobalVars().error(msg, 4);
                    }

                    @Override
                    public void onLoad(Auth.Token token) {
                        action("device_check", 0);

                    }
                });
    }

    protected void sendPassword() {
        // Keeps digits only: "+1 (555) 010-2030" becomes "15550102030".
        final String Phone = loginPhoneFragment.getPhone().replaceAll("[^0-9]+", "");
        nSendTime = System.currentTimeMillis();
        GlobalVar.GlobalVars().setPrefStr("phone", Phone);

        GlobalVar.GlobalVars().hideError(4);
        Auth.otps(Phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Log.i(TAG, "otps:" + body);
                Metrics.event("send_password", send_password++);

            }

            @Override
            public void onError(int code, Message msg) {
                // 403 means the user cannot be registered and ends entry through exitEnter().
                if (code == 403) { // нельзя зарегистрировать пользователя
                    exitEnter(msg);
                } else {
                    // When the build allows it, the account is created and the OTP request sent
                    // again; a failed create stops silently. Otherwise the server's message is
                    // shown and its button goes back to phone entry, or, with no text, back to
                    // phone entry directly.
                    if (getResources().getBoolean(R.bool.allow_create_user)) {
                        Users.create(Phone, new Users.UserLoad() {
                            @Override
                            public void onLoad(Users users) {
                                Metrics.event("create_user", create_user++);
                                sendPassword();
                            }

                            @Override
                            public void onError(int code, Message msg) {

                            }
                        });
                    } else if (msg != null && msg.error != null && msg.error.message != null)
                        DialogTools.alert("", msg.error.message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action("backCode", 0);
                            }
                        });
                    else
                        action("backCode", 0);

                }
            }
        });
    }


    /**
     * Looks up this device's serial among the account's devices. On a match it stores that id and
     * signs in; otherwise, or when the list is null, it registers a new device. A list error shows
     * the message and hides the splash.
     */
    protected void deviceCheck() {
        final String device_serials = Device.getUniqueID();
        Device.list(new DeviceList.loadDevices() {
            @Override
            public void onError(int code, Message msg) {
                showError(msg);
                hideSplash();
            }

            @Override
            public void onLoad(DeviceList[] list) {
                if (list != null)
                    for (DeviceList item : list) {
                        Log.i(TAG, "device:" + item.serial + " device_serials:" + device_serials);
                        if (item.serial != null && item.serial.equals(device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", item.id);
                            auth();
                            Log.i(TAG, "device:" + item.serial + " device_serials:" + device_serials + " exist");
                            return;
                        }
                    }
                // не нашли девайс, регистрируем заново
                deviceAdd();
            }
        });
    }

    /**
     * Registers device_serials_id, stores the returned id as "device_id_24h" and calls auth(),
     * which now takes the device sign-in branch. On failure the error is only shown.
     */
    private void deviceAdd(){
        Device.add(device_serials_id, new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                Metrics.event("add_device", device.getId());
                Log.i(TAG, "device_id_24h:" + device.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                auth();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });

    }

}
