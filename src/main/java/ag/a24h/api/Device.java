/*
 * Keeps this device's server-side record in sync with local preferences and hardware details. The
 * static field device holds the record most recently parsed from the server, and load, add and
 * updateSettingsSave replace it. update is the main entry point. It first applies stored settings
 * to local prefs through restoreSettings, then decides whether identity fields must be re-sent. If
 * so, it PATCHes users/self/devices/{id}, and on success saves settings and reloads the record.
 * Settings flow the other way through updateSettings, which copies current prefs, stream type and
 * display format into the settings object. updateSettingsSave then PATCHes those settings along
 * with the network interfaces. A stored push token is sent separately as its own notification
 * PATCH.
 */
package ag.a24h.api;

import ag.a24h.Advertisement;
import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.platform.Configuration;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.InstallReferrer;
import ag.common.tools.StringFunction;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Device extends DeviceList {
    private static final String TAG = Device.class.getSimpleName();

    /**
     * Shared device record, last parsed from a server response by load, add or updateSettingsSave.
     * currentProfile reads its profile fields rather than those of the instance it is called on.
     */
    public static Device device = null;

    /**
     * Interfaces as last reported by the server. update treats null or empty as a reason to force
     * a full re-send of the identity fields.
     */
    @SerializedName("interfaces")
    public Interface[] interfaces;
    /**
     * Null until the server sends settings, or until getSettings or updateSettings creates an
     * empty object.
     */
    @SerializedName("settings")
    private Settings settings;
    @SerializedName("notification")
    private Notification notification;

    /**
     * Never returns null. It creates an empty Settings on first access, so callers can write
     * fields before any server sync has happened.
     */
    public Settings getSettings() {
        if (this.settings == null)
            this.settings = new Settings();
        return this.settings;
    }

    /**
     * One network interface entry as sent to the server. id is the position in the array built by
     * getInterfaces, not a system interface index.
     */
    public static class Interface extends DataObject {
        @SerializedName("id")
        String id;
        @SerializedName("mac")
        String mac;
        @SerializedName("name")
        String name;

        public String getMac() {
            return mac;
        }
    }

   /**
    * Per-device settings stored on the server. parentalControl, tvOnly, streamType and
    * streamAspect mirror local state: updateSettings fills them and restoreSettings applies them
    * back. uniqueID and startVersion are written only while they are still null or 0.
    */
   public static class Settings extends DataObject {
        @SerializedName("sleepTimer")
        public Integer sleepTimer;
        @SerializedName("parentalControl")
        public Boolean parentalControl;
        @SerializedName("tvOnly")
        public Boolean tvOnly;
        @SerializedName("streamType")
        StreamType streamType;
        @SerializedName("streamAspect")
        StreamAspect streamAspect;
        @SerializedName("unique_id")
        public String uniqueID;
        @SerializedName("referrer_url")
        public String referrer_url;
        @SerializedName("startVersion")
        public int startVersion;

        /**
         * accept lists the stream type keys offered to the server. value is the chosen key, which
         * updateSettings takes from Channel.Stream.streamType().
         */
        static class StreamType extends DataObject {
            @SerializedName("accept")
            public String[] accept = {
                    "hls", "local_low", "local"
            };
            @SerializedName("value")
            String value;

        }

        /**
         * accept lists the aspect keys offered to the server. value is the chosen key, which
         * updateSettings takes from DisplayFormat.displayType().
         */
        static class StreamAspect extends DataObject {
            @SerializedName("accept")
            public String[] accept = {
                    "original", "zoom", "wide", "letterbox"
            };
            @SerializedName("value")
            String value;
        }

    }

    /**
     * Body of a push registration. getNotification, the only place that builds one, sets the type
     * to "android_stb" and the token to the stored push_token pref.
     */
    static class Notification extends DataObject {
        @SerializedName("notification_type")
        String notificationType;
        @SerializedName("token")
        String token;
    }

    /**
     * Wrapper that nests the token under a "notification" key in the PATCH body.
     */
    static class DeviceNotification extends DataObject {
        @SerializedName("notification")
        Notification notification;
    }

    /**
     * First copies the shared device's embedded profile id into profile_id when one is present, so
     * the id is kept even if profile is later null. Returns null when no id is known; otherwise
     * returns whatever Profiles.getProfile gives for that id.
     */
    public Profiles currentProfile() {
        if (device.profile != null && device.profile.id != null) {
            device.profile_id = device.profile.id;
        }
        if (device.profile_id == null)
            return null;
        return Profiles.getProfile(device.profile_id);
    }

    /**
     * Uses the vendor serial unless it is empty or equals the one excluded constant. Otherwise it
     * derives a name-based UUID from the telephony device id, so the same id yields the same
     * string on every run. Any exception, or a null telephony id, falls through to a random UUID,
     * which differs on every call.
     */
    public static String getAndroidDeviceID() {
        String androidID = null;
        try {
            String androidSerial = Vendor.getAndroidSerial();
            if (!TextUtils.isEmpty(androidSerial) && !"9774d56d682e549c".equals(androidSerial)) {
                androidID = androidSerial;
            } else {
                TelephonyManager tel = (TelephonyManager) a24hApplication
                        .getSelf().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = tel.getDeviceId();
                if (deviceId != null) {
                    // StandardCharsets needs API 19, so older releases encode the bytes with the
                    // platform default charset instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        androidID = UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString();
                    } else {
                        androidID = UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (androidID == null) {
            androidID = UUID.randomUUID().toString();
        }
        return androidID;
    }


    /**
     * Makes a blocking Play Services lookup, which is why update calls it on a background thread.
     * Returns the fixed constant string when the user limits ad tracking. It also returns that
     * constant when one of the caught errors leaves adInfo unset.
     */
    public static String getAdvertisingID() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(a24hApplication.getSelf().getApplicationContext());
            if (adInfo.isLimitAdTrackingEnabled()) {
                return "00000000-0000-0000-0000-000000000000";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (SecurityException
                | IllegalAccessError
                | IllegalStateException
                | NoSuchMethodError
                | NoSuchFieldError
                | IllegalCharsetNameException
                | NullPointerException
                | StackOverflowError
                | NoClassDefFoundError
                | AbstractMethodError
                | ExceptionInInitializerError e
        ) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


        // adInfo is still null only when the lookup threw before it was assigned.
        if (adInfo == null) {
            return "00000000-0000-0000-0000-000000000000";
        }

        return adInfo.getId();
    }


    /**
     * Starts from "" and replaces the current value whenever StringFunction.stringCompare ranks it
     * below the next interface's MAC. The result is the MAC ranked highest. With no interfaces the
     * result is "".
     */
    public static String getMac() {
        Interface[] interfaces = getInterfaces();
        String mac = "";
        if (interfaces != null)
            for (Interface in : interfaces) {
                String m = in.getMac();
                if (StringFunction.stringCompare(mac, m) < 0)
                    mac = m;
            }
        return mac;
    }

    /**
     * Joins brand, model, Android serial, vendor serial and getMac() with underscores. For
     * example, "X", "Y", "S", "V" and "M" give "X_Y_S_V_M". Because this is string concatenation,
     * a null part appears as the text "null". The result serves both as settings.uniqueID and as
     * the serial that update sends.
     */
    public static String getUniqueID() {
        String brand = Vendor.getBrand();
        String model = Vendor.getModel();
        String deviceinfo = brand + "_" + model;
        String serial = Vendor.getAndroidSerial();
        deviceinfo += "_" + serial;
        String vendorid = Vendor.getVendorSerial();
        deviceinfo += "_" + vendorid;
        String mac = getMac();
        deviceinfo += "_" + mac;
        return deviceinfo;
    }

    /**
     * Refreshes settings from local state first, then calls updateSettingsSave only when the URL
     * differs from the stored one, so an unchanged referrer causes no PATCH.
     */
    public void referrerUrl(String referrer_url) {

        updateSettings();
        if (!referrer_url.equals(settings.referrer_url)) {
            settings.referrer_url = referrer_url;
            updateSettingsSave(null);
        }
    }

    /**
     * Overwrites the mirrored fields from current local state on every call, but keeps uniqueID
     * and startVersion once they are set. startVersion 0 counts as unset and is replaced with the
     * R.integer.ver resource.
     */
    private void updateSettings() {

        if (this.settings == null)
            this.settings = new Settings();
        this.settings.parentalControl = GlobalVar.GlobalVars().getPrefBoolean("ageAccess", false);
        this.settings.tvOnly = GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false);
        if (this.settings.streamType == null)
            this.settings.streamType = new Settings.StreamType();
        this.settings.streamType.value = Channel.Stream.streamType().key;
        if (this.settings.streamAspect == null)
            this.settings.streamAspect = new Settings.StreamAspect();
        this.settings.streamAspect.value = DisplayFormat.displayType().key;
        if (this.settings.uniqueID == null)
            this.settings.uniqueID = getUniqueID();
        if (this.settings.startVersion == 0) {
            this.settings.startVersion = WinTools.getContext().getResources().getInteger(R.integer.ver);
        }
    }

    /**
     * Moves a device whose saved stream type is "local" to stream type 1, and does so only once.
     * Setting the isDownGradeStream pref afterwards makes later calls skip it, and
     * Configuration.getStopHLSMigration() can block the switch entirely. It reads
     * settings.streamType.value, so update runs it right after updateSettings.
     */
    protected void fixStream() {

        if (this.settings != null
                && this.settings.streamType != null
                && !GlobalVar.GlobalVars().getPrefBoolean("isDownGradeStream", false)
                && "local".equals(settings.streamType.value)
                && !Configuration.getStopHLSMigration()
        ) {
            Channel.Stream.setStreamType(1L);
            Metrics.event("downgrade_stream", Channel.Stream.StreamType.cutrrent());
            GlobalVar.GlobalVars().setPrefBoolean("isDownGradeStream", true);
        }
    }

    /**
     * Counterpart of updateSettings: it applies server-side settings to local prefs, stream type
     * and display format. Each null field is skipped, so a value the server lacks keeps the local
     * choice. update calls it before anything reads local state back into settings.
     */
    private void restoreSettings() {
        //получение значений из инициализации устройства
        if (this.settings == null)
            return;
        if (this.settings.parentalControl != null) {
            GlobalVar.GlobalVars().setPrefBoolean("ageAccess", this.settings.parentalControl);
        }
        if (this.settings.tvOnly != null) {
            GlobalVar.GlobalVars().setPrefBoolean("onlyTV", this.settings.tvOnly);
        }
        if (this.settings.streamType != null && this.settings.streamType.value != null) {
            Channel.Stream.parseStreamType(this.settings.streamType.value);
        }
        if (this.settings.streamAspect != null && this.settings.streamAspect.value != null) {
            DisplayFormat.parseDisplayType(this.settings.streamAspect.value);
        }
    }


    /**
     * Converts every system network interface into an Interface entry. The MAC is written as
     * uppercase hex pairs separated by colons; for example, bytes 0x0a and 0xff give "0A:FF". An
     * interface with no hardware address keeps the default string. Any caught failure, including a
     * null enumeration that Collections.list rejects, returns an empty array.
     */
    private static Interface[] getInterfaces() {
        try {
            java.util.List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            Interface[] result = new Interface[interfaces.size()];
            int i = 0;
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                String macStr = "00:00:00:00:00:00";
                if (mac != null) {
                    StringBuilder buf = new StringBuilder();
                    for (int idx = 0; idx < mac.length; idx++)
                        buf.append(String.format("%02X:", mac[idx]));
                    // Removes the trailing colon. The length check leaves a zero-length hardware
                    // address as "".
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    macStr = buf.toString();
                }
                Interface res = new Interface();
                res.id = String.valueOf(i);
                res.mac = macStr;
                res.name = intf.getDisplayName();
                result[i++] = res;
            }
            return result;
        } catch (NoSuchFieldError
                | NoClassDefFoundError
                | NoSuchMethodError
                | OutOfMemoryError
                | Exception e) {
            e.printStackTrace();
        }
        return new Interface[0];
    }

    class DeviceInterface extends DataObject {
        @SerializedName("interfaces")
        Interface[] interfaces;
    }

    /**
     * PATCHes only the current interface list. On success the parsed record goes to loaderOne
     * without replacing the shared device. A stored push token, if there is one, is then sent in a
     * second PATCH. Parse failures and errors thrown while sending reach loaderOne with code -1.
     */
    public void updateInterface(loadDevice loaderOne) {
        try {

            DeviceInterface device = new DeviceInterface();
            device.interfaces = Device.getInterfaces();
            Log.i(TAG, "interface: " + new Gson().toJson(device));
            DataSource.patch(
                    new String[]{"users", "self", "devices", id}
                    , new ResponseObject.LoaderAll() {

                        @Override
                        public void onLoad(String json) {
                            try {
                                Device dev = new Gson().fromJson(json, Device.class);
                                if (loaderOne != null)
                                    loaderOne.onLoad(dev);
                                DeviceNotification notify = getNotification();
                                if (notify != null)
                                    updateNotification(notify);

                            } catch (IllegalStateException | JsonSyntaxException e) {
                                if (loaderOne != null)
                                    loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int error, Message msg) {
                            Log.i(TAG, new Gson().toJson(device.interfaces));
                            if (loaderOne != null)
                                loaderOne.onError(error, msg);
                        }
                    }
                    , device
            );

        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            if (loaderOne != null)
                loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
            Log.i(TAG, "interface: " + new Gson().toJson(e));
        }
    }

    /**
     * Builds the notification body from the push_token pref. Returns null when no token is stored,
     * and callers use that null to skip the notification PATCH.
     */
    private DeviceNotification getNotification() {
        String token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        if (token != null) {
            Log.i(TAG, "/device notification:" + token);
            Notification notification = new Notification();
            notification.notificationType = "android_stb";
            notification.token = token;
            DeviceNotification deviceNotification = new DeviceNotification();
            deviceNotification.notification = notification;
            Log.i(TAG, "notification:" + new Gson().toJson(deviceNotification));
            return deviceNotification;
        }
        return null;
    }

    /**
     * PATCH of the push token whose outcome is only logged. Errors thrown while sending are
     * printed and otherwise ignored.
     */
    private void updateNotification(DeviceNotification notification) {

        try {

            DataSource.patch(
                    new String[]{"users", "self", "devices", id}
                    , new ResponseObject.LoaderAll() {

                        @Override
                        public void onLoad(String json) {
                            Log.i(TAG, new Gson().toJson(json));
                        }

                        @Override
                        public void onError(int error, Message msg) {
                            Log.i(TAG, new Gson().toJson(device.notification));
                        }
                    }
                    , notification
            );

        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes settings from local state and PATCHes them together with the current interface
     * list. On success the response replaces the shared device. When a push token is stored, its
     * PATCH is scheduled 5 seconds later through a new Handler, so the calling thread must have a
     * Looper.
     */
    public void updateSettingsSave(loadDevice loaderOne) {

        Map<String, Object> props = new HashMap<>();
        Gson gson = new Gson();
        updateSettings();
        props.put("settings", settings);

        Interface[] interfaces = Device.getInterfaces();
        if (interfaces != null)
            props.put("interfaces", interfaces);

        DeviceNotification notification = getNotification();
        if (notification != null)
            new Handler().postDelayed(() -> updateNotification(notification), 5*1000);

        DataSource.patch(
                new String[]{"users", "self", "devices", id}
                , new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String json) {
                        try {
                            device = new Gson().fromJson(json, Device.class);
                            if (loaderOne != null)
                                loaderOne.onLoad(device);

                        } catch (IllegalStateException | JsonSyntaxException e) {
                            if (loaderOne != null)
                                loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        if (loaderOne != null)
                            loaderOne.onError(error, msg);
                    }
                }
                , props
        );
    }


    /**
     * Result callback for device requests; the error callback comes from LoaderResult.
     */
    public interface loadDevice extends ResponseObject.LoaderResult {
        void onLoad(Device results);
    }

    /**
     * GETs the device record and stores it in the shared device. If parsing as Device fails, it
     * parses the same JSON as DeviceList and copies those fields into a fresh Device, leaving
     * settings and interfaces null. If that parse fails too, device keeps its previous value and
     * loaderOne still receives onLoad with it.
     */
    private void load(String id, loadDevice loaderOne) {

        DataSource.call(
                new String[]{"users", "self", "devices", id}
                , new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        Gson gson = new Gson();
                        try {
                            device = gson.fromJson(json, Device.class);
                        } catch (JsonSyntaxException e) {
                            try {
                                DeviceList dl = gson.fromJson(json, DeviceList.class);
                                device = new Device();
                                device.id = dl.id;
                                device.deviceType = dl.deviceType;
                                device.name = dl.name;
                                device.model = dl.model;
                                device.createdAt = dl.createdAt;
                                device.loginAt = dl.loginAt;
                                device.version = dl.version;
                                device.deviceType = dl.deviceType;
                                device.vendor = dl.vendor;
                                device.serial = dl.serial;
                                device.profile = dl.profile;
                            } catch (JsonSyntaxException | IllegalStateException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (loaderOne != null)
                            loaderOne.onLoad(device);
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        if (loaderOne != null)
                            loaderOne.onError(error, msg);
                    }
                }
                , null
        );
    }

    /**
     * Re-sends identity fields when forced or outdated. A forced upload, a freshly set push token,
     * an application type that differs from this build's, or an empty interface list all force it.
     * A stored version unlike the app's also triggers it; for example, "1.0" stored against app
     * "1.1" PATCHes even when upload is false. Otherwise loaderOne receives this unchanged. After
     * a successful PATCH, loaderOne gets the record reloaded by load, not this.
     */
    public void update(final boolean upload, final loadDevice loaderOne) {
        String versionApp = WinTools.getContext().getResources().getString(R.string.versionName);

        restoreSettings();// восстановить настройки из локальных установок device
        try {
            // Runs the ad id lookup on its own thread because getAdvertisingID blocks.
            new Thread(() -> Advertisement.saveId(Device.getAdvertisingID())).start();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // a newly set push token forces the device update
        String token = GlobalVar.GlobalVars().getPrefStr("push_token", null);
        boolean setToken = GlobalVar.GlobalVars().getPrefBoolean("push_token_set", false);
        boolean force = upload;
        // Clearing push_token_set means one newly set token forces at most one update.
        if (token != null && setToken) {
            GlobalVar.GlobalVars().setPrefBoolean("push_token_set", false);
            force = true;
        }
        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);

        if (applicationType == null || !applicationType
                .equals(WinTools.getString(R.string.application_type))) {
            force = true;
        }
        if (interfaces == null || interfaces.length == 0)
            force = true;
        // Settings without a stream type are saved immediately, whatever the force decision below
        // turns out to be.
        if (settings == null || settings.streamType == null)
            updateSettingsSave(null);
        if (!versionApp.equals(version) || force || applicationType == null) {

            Map<String, String> props = new HashMap<>();
            String nameLocal = "";
            Context context = GlobalVar.GlobalVars().app();
            ContentResolver cr = context.getContentResolver();
            // try to get customize name of device
            nameLocal = android.provider.Settings.Secure.getString(cr, "bluetooth_name");
            if (nameLocal == null || nameLocal.isEmpty())
                nameLocal = DeviceName.getDeviceName();
            Log.i(TAG, "deviceNameLocal:" + nameLocal);

            props.put("name", nameLocal);
            String type = "stb";
            if (PropertyWrapper.isTV()) {
                type = "tv";
            }
            props.put("device_type", type);
            Log.i(TAG, "application_type:" + WinTools.getString(R.string.application_type));
            props.put("application_type", WinTools.getString(R.string.application_type));
            // The serial is replaced by getUniqueID, so the serial on the server changes whenever
            // one of its parts, such as the MAC, changes.
            serial = getUniqueID();
            props.put("serial", serial);
            props.put("vendor", Vendor.getBrand());
            props.put("model", Vendor.getModel());
            props.put("profile_id", profile_id);
            props.put("version", WinTools.getContext().getResources().getString(R.string.versionName));
            props.put("os_name", PropertyWrapper.isTV() ? "AndroidTV" : "Android");
            props.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            Log.i(TAG, "brand:" + Build.BOARD + " MODEL:" + Build.MODEL);
            updateSettings();
            fixStream();
            // The install referrer is checked only while no referrer URL is stored.
            if (this.settings.referrer_url == null) {
                InstallReferrer.checkInstallReferrer();
            }

            DataSource.patch(
                    new String[]{"users", "self", "devices", id}
                    , new ResponseObject.LoaderAll() {

                        @Override
                        public void onLoad(String json) {
                            // Both steps start only after the identity PATCH succeeds. The
                            // settings save and the reload then run independently, and each one
                            // writes the shared device.
                            updateSettingsSave(null);
                            load(id, loaderOne);
                        }

                        @Override
                        public void onError(int error, Message msg) {
                            if (loaderOne != null)
                                loaderOne.onError(error, msg);
                        }
                    }
                    , props
            );
        } else {
            if (loaderOne != null)
                loaderOne.onLoad(this);
        }
    }

    // Add device
    public static void add(String tmpToken, final loadDevice loaderOne) {
        // Registers a new device with tmpToken as its serial, type "stb", application type
        // "android-tv" and settings sent as the text "{}". The name is the user-set bluetooth_name
        // when present, otherwise the library's device name.
        Map<String, String> props = new HashMap<>();
        String nameLocal = "";
        Context context = GlobalVar.GlobalVars().app();
        ContentResolver cr = context.getContentResolver();
        nameLocal = android.provider.Settings.Secure
                .getString(cr, "bluetooth_name");
        if (nameLocal == null || nameLocal.isEmpty())
            nameLocal = DeviceName.getDeviceName();
        props.put("name", nameLocal);
        props.put("device_type", "stb");
        props.put("serial", tmpToken);
        props.put("vendor", Vendor.getBrand());
        props.put("model", Vendor.getModel());
        props.put("settings", "{}");
        props.put("application_type", "android-tv");
        props.put("version",
                WinTools.getContext().getResources().getString(R.string.versionName));
        DataSource.post(
                new String[]{"users", "self", "devices"}
                , new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String json) {
                        Gson gson = new Gson();
                        // Rewrites an empty-string settings value to null, because Gson cannot
                        // read a string where it expects a Settings object and would throw.
                        json = json.replace("\"settings\":\"\"", "\"settings\":null");
                        // Resets these two prefs for a newly added device; parental control takes
                        // the build's default resource value.
                        GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", false);
                        GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls",
                                WinTools.getContext().getResources()
                                        .getBoolean(R.bool.parent_control_by_default)
                        );
                        device = gson.fromJson(json, Device.class);
                        if (loaderOne != null)
                            loaderOne.onLoad(device);
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        // An HTTP 400 opens DeviceActivity from the current activity, if there is
                        // one. loaderOne receives the error in every case.
                        if (error == HttpURLConnection.HTTP_BAD_REQUEST) {
                            Activity activity = WinTools.CurrentActivity();
                            if (activity != null) {
                                Intent intent = new Intent(activity, DeviceActivity.class);
                                activity.startActivityForResult(intent, 0);
                            }
                        }
                        if (loaderOne != null)
                            loaderOne.onError(error, msg);
                    }
                }
                , props
        );
    }

}
