/*
 * Static helpers that report device and app properties and apply startup settings, reading the
 * context through WinTools and stored preferences through GlobalVar. Domains and currency text
 * prefer values from Users.network and the current provider, and fall back to string resources.
 * deviceName, userAgent, currentLocaleCode and uiMode are cached in static fields after first use,
 * so later changes to their sources are not picked up. init and initStreams write default
 * preferences at startup, setLocale changes the resource configuration and the HTTP
 * Accept-Language value, and logout clears PatchWall history.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.mitv.patchwall.support.media.PatchWallUtils;

import java.io.File;
import java.util.Locale;

public class PropertyWrapper extends Wrapper {
    private static final String TAG = KeyWrapper.class.getName();
    /**
     * Filled lazily by DeviceName(); it stays null if the lookup threw.
     */
    static String deviceName;
    /**
     * Built once by getUserAgent and reused on every later call.
     */
    protected static String userAgent;
    /**
     * Short language code stored by setLocale; while it is null, getCurrentLanguage falls back to
     * the default locale.
     */
    private static String currentLocaleCode;
    private static UiModeManager uiMode;

    /**
     * The lookup runs only while the cache is null. A caught linkage or index error leaves it
     * null, so the next call retries, and this call returns an empty string rather than null.
     */
    public static String DeviceName() {
        if (deviceName == null) {
            try {
                deviceName = DeviceName.getDeviceName();
                Log.i(TAG, "DeviceName: " + deviceName);
            } catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return deviceName == null ? "" : deviceName;
    }

    /**
     * A non-null, non-empty URL from the network wins; otherwise the bundled default resource is
     * returned.
     */
    public static String staticDomain() {
        if (Users.network != null && Users.network.static_url != null && !Users.network.static_url.isEmpty())
            return Users.network.static_url;
        else
            return WinTools.getContext().getString(R.string.static_domain_default);
    }

    /**
     * Follows the same rule as staticDomain, using media_url and the media default resource.
     */
    public static String mediaDomain() {

        if (Users.network != null && Users.network.media_url != null && !Users.network.media_url.isEmpty())
            return Users.network.media_url;
        else
            return WinTools.getContext().getString(R.string.media_domain_default);

    }

    /**
     * The template, amount text and symbol start from resources. When the network has a currency,
     * that currency supplies both the template and the symbol, and the current provider's currency
     * takes precedence over the network's.
     */
    public static String amount(float amount) {
        String format = WinTools.getContext().getString(R.string.format);
        String sAmount = WinTools.getContext().getString(R.string.amount, amount);
        String sSign = WinTools.getContext().getString(R.string.currency);

        if (Users.network != null && Users.network.currency != null) {
            Users.Currency currency = Users.network.currency;

            if (Users.Provider.getCurrent() != null && Users.Provider.getCurrent().currency != null) {
                currency = Users.Provider.getCurrent().currency;
            }

            // Below API 21 the ASCII name is used. Otherwise the UTF name is used, and the ISO
            // code replaces it when the UTF name is empty.
            if (Build.VERSION.SDK_INT < 21) {
                sSign = currency.asciiNAME;
            } else {
                sSign = currency.utfNAME;
                if (sSign.isEmpty()) {
                    sSign = currency.isoCode;
                }
            }
            format = currency.format;
        }


        // Every occurrence of each placeholder is replaced. For example, the template "{symbol}
        // {amount}" with amount text "9.99" and symbol "$" gives "$ 9.99".
        return format
                .replace("{amount}", sAmount)
                .replace("{symbol}", sSign)
                ;
    }

    /**
     * Returns false when there is no context. The UiModeManager is fetched once and cached, and
     * the result is true only when the current mode type is television.
     */
    public static boolean isTV() {
        Context context = WinTools.getContext();
        if (context == null) {
            return false;
        }
        if (uiMode == null)
            uiMode = (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Reads versionName from the package manager. If the package is not found, it returns the
     * fixed fallback "1.10".
     */
    public static String version() {
        String version;
        try {
            PackageInfo pInfo = GlobalVar.GlobalVars().app().getPackageManager().getPackageInfo(WinTools.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "1.10";
        }
        return version;
    }

    /**
     * Built once as "package:device v:ver". It calls DeviceName.getDeviceName directly rather than
     * the guarded DeviceName(), so lookup errors are not caught here.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            userAgent = WinTools.getContext().getPackageName() + ":" + DeviceName.getDeviceName() + " v:" + a24hApplication.getSelf().getResources().getInteger(R.integer.ver);
        }
        return userAgent;
    }

    /**
     * Before setLocale runs, this is the default locale's three-letter ISO code, such as "eng".
     * After setLocale it is the stored short code, such as "en".
     */
    public static String getCurrentLanguage() {
        return currentLocaleCode == null ? Locale.getDefault().getISO3Language() : currentLocaleCode;

    }

    /**
     * The full code is sent to HTTPTransport before it is shortened. The three listed region codes
     * map to two-letter language codes, and any other value is kept unchanged. For example,
     * "en-us" sends "en-us" as the header and stores "en".
     */
    public static void setLocale(String code) {
        HTTPTransport.setAcceptLanguage(code);
        switch (code) {
            case "ru-ru":
                code = "ru";
                break;
            case "en-us":
                code = "en";
                break;
            case "lv-lv":
                code = "lv";
                break;
        }
        currentLocaleCode = code;
        // currentLocaleCode is already set at this point, even if null resources skip the
        // configuration update.
        Resources res = WinTools.getContext().getResources();
       // Change locale settings in the app.
        if (res != null) {
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The configuration is updated twice, first through the locale field and then through
            // setLocale. The string read between the two updates sees the first update and is only
            // logged.
            conf.locale = new Locale(code.toLowerCase());
            res.updateConfiguration(conf, dm);

            String title = res.getString(R.string.settings_main_language);

            Log.i(TAG, "title:" + title);

            conf.setLocale(new Locale(code.toLowerCase()));
            res.updateConfiguration(conf, dm);
            // After the update, the current activity, if there is one, is registered again with
            // GlobalVar.
            Activity activity = WinTools.CurrentActivity();
            if (activity != null) {
                GlobalVar.GlobalVars().setActivity(activity);
            }
        }
    }


    /**
     * Allows everything in the calling thread's StrictMode policy on API levels above 9. It also
     * schedules an online check, sets the default audio list and configures toasts.
     */
    public static void init() {

        if (Build.VERSION.SDK_INT > 9) {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

                StrictMode.setThreadPolicy(policy);

            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        // тестируем линию
        try {
            // The check runs after 10000 ms (10 s) on a Handler bound to the calling thread's
            // Looper. Only NoSuchMethodError is caught here.
            new Handler().postDelayed(OnlineChecker::checksOnline, 10000);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        // "rus" is written only when the preference is missing or empty, so a stored choice is
        // never overwritten.
        String list = GlobalVar.GlobalVars().getPrefStr("audio_list");
        if (list == null || list.isEmpty()) {
            GlobalVar.GlobalVars().setPrefStr("audio_list", "rus");
        }

        ToastyWrapper.init();

    }

    /**
     * Sets player and stream defaults from the device. Later steps overwrite earlier ones, so
     * their order matters. On API 21 and above, player_type becomes true only if it was never set.
     * The listed models force it to true on every call.
     */
    public static void initStreams() {

        try {
            String deviceName = DeviceName();
            Log.i(TAG, "deviceName:" + deviceName);
            if (android.os.Build.VERSION.SDK_INT >= 21 && !GlobalVar.GlobalVars().isSetPrefBoolean("player_type")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            }
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            }
            if (deviceName.equals("NVIDIA SHIELD Android TV") || deviceName.equals("Rockchip rk322x-box")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            }
            // -1 means no stream_type is stored. Later checks use this value and do not see stream
            // types set in between.
            int sType = GlobalVar.GlobalVars().getPrefInt("stream_type", -1);
            if (sType == -1 && android.os.Build.MODEL.contains("NV501")) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
                Channel.Stream.setStreamType(3);
                GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
            }

            // The write happens only when the stored value is already true or unset, which
            // defaults to true. A stored false is never overridden here.
            if (Vendor.isXiaomi() > 0 &&
                    GlobalVar.GlobalVars().getPrefBoolean("player_type", true)) {
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            }

            // With no stored stream type, the presence of this sysfs file sets the player to true
            // and the stream type to 1. This overrides the type 3 set by the earlier model check.
            if (sType == -1) {
                if (new File("/sys/class/video/screen_mode").exists()) {
                    Log.i(TAG, "Amlogic found, setting player type.");
                    GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                    Channel.Stream.setStreamType(1);
                } else {
                    Log.i(TAG, "Amlogic not found.");
                }
            }

            // Only a stored value of 0 changes the display format, but display_list becomes "3" in
            // every case. A ClassCastException from a preference stored as another type applies
            // both settings.
            try {
                int dType = GlobalVar.GlobalVars().getPrefInt("display_format", -1);
                if (dType == 0) DisplayFormat.setDisplayFormat(3);
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            } catch (ClassCastException e) {
                e.printStackTrace();

                DisplayFormat.setDisplayFormat(3);
                GlobalVar.GlobalVars().setPrefStr("display_list", "3");
            }

            VideoMods mod = GlobalVar.GlobalVars().videoMode();
            // With no stored stream type, any video mode except UDP or COMPRESS sets stream type 1
            // and stores HLS's string form in stream_list.
            if (sType == -1) {

                switch (mod) {
                    case UDP:
                    case COMPRESS:
                        break;
                    default:
                        Channel.Stream.setStreamType(1);
                        GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(VideoMods.HLS));
                }
            }
        } catch (NoSuchFieldError | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies the network's language code only when it differs from the current configuration,
     * compared in lower case. On API 24 and above the comparison uses all locale tags, such as
     * "ru-ru". Below that it uses only the language, such as "ru". A region code like "ru-ru"
     * therefore never matches below API 24, and setLocale runs on every call.
     */
    public static void updateLocale() {
        String code = Users.Network.availableLanguagesCode();
        if (code != null && !code.isEmpty() &&
                WinTools.getContext().getResources() != null &&
                !code.equals((Build.VERSION.SDK_INT >= 24 ?
                        WinTools.getContext().getResources().getConfiguration().getLocales().toLanguageTags() :
                        WinTools.getContext().getResources().getConfiguration().locale.getLanguage()
                ).toLowerCase())) {
            setLocale(code);
        }

    }

    /**
     * Acts only when the resource flag is true and Vendor.isXiaomi is non-zero. It reruns init and
     * then deletes PatchWall history. Runtime failures are logged and swallowed.
     */
    public static void logout() {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if (Vendor.isXiaomi() == 0) return;

        init();

        try {
            PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
        } catch (IllegalStateException | SecurityException ignored) {
            Log.i(TAG, "NotifyLive: error" + ignored.getMessage());
            ignored.printStackTrace();
        } catch (RuntimeException ignored) {
            ignored.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + ignored.getMessage());
        }
    }

}
