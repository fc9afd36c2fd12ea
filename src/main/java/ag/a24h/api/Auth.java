/*
 * Signs the app in against the backend through several POST endpoints: by device id, phone OTP,
 * login and password, router-specific OTP, or automatic provider auth. Each reply is parsed with
 * Gson into a Token. A parsed reply goes through setToken, which puts it in one shared static
 * field, saves its access_token in preferences under "token" and logs a Metrics event. Parse
 * failures reach the caller's accessToken with code -1, and server errors are passed on unchanged.
 * Other code reads the result through getCurrentToken and isAuth.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.DeviceList;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Auth extends DataObject {
    /**
     * The one token shared by every static method here; it is replaced only through
     * setCurrentToken.
     */
    private static Token token;

    /**
     * Used as event values with post-increment, so the first set_token event reports 0, the next
     * 1, and so on.
     */
    protected static int setToken = 0;
    protected static int clearToken = 0;

    /**
     * Posts device_id to auth/device, parses the reply (falling back to the Token2 shape), stores
     * the token, notifies loaderOne and then registers and updates the returned device.
     */
    public static void device(String device_id, accessToken loaderOne) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_id", device_id);

            DataSource.post(new String[]{"auth", "device"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    Gson gson = new Gson();
                    Auth.Token tocen = null;
                    try {
                        tocen = gson.fromJson(data, Auth.Token.class);
                    } catch (IllegalArgumentException | JsonSyntaxException e) {
                        // Fall back to the response format that carries a DeviceList device
                        try {
                            Token2 tocen2 = gson.fromJson(data, Token2.class);

                            // Token2 holds a DeviceList rather than a Device, so its fields are
                            // copied one by one into a new Device.
                            tocen = new Token();
                            tocen.access_token = tocen2.access_token;
                            tocen.expires = tocen2.expires;
                            tocen.device = new Device();
                            tocen.device.id = tocen2.device.id;
                            tocen.device.deviceType = tocen2.device.deviceType;
                            tocen.device.name = tocen2.device.name;
                            tocen.device.model = tocen2.device.model;
                            tocen.device.createdAt = tocen2.device.createdAt;
                            tocen.device.loginAt = tocen2.device.loginAt;
                            tocen.device.version = tocen2.device.version;
                            tocen.device.deviceType = tocen2.device.deviceType;
                            tocen.device.vendor = tocen2.device.vendor;
                            tocen.device.serial = tocen2.device.serial;
                            tocen.device.profile = tocen2.device.profile;

                            // update(true, null) is called only on this fallback path; the common
                            // path below calls update(false, null) on any token that has a device.
                            tocen.device.update(true, null);
                        } catch (JsonSyntaxException e2) {
                            // With a null loaderOne the error is not reported and execution falls
                            // through with tocen still null, so setToken(null) clears the stored
                            // token and the device steps are skipped.
                            if (loaderOne != null) {
                                loaderOne.onError(-1, new Message(new Message.Error(e2.getMessage())));
                                return;
                            }
                        }
                    }
                    // The token is stored before onLoad so the callback already sees it through
                    // getCurrentToken and isAuth.
                    Auth.setToken(tocen);
                    if (loaderOne != null) {
                        loaderOne.onLoad(tocen);
                    }
                    if (tocen!= null && tocen.device != null) {
                        a24hApplication.getSelf().newDevice(tocen.device);
                        tocen.device.update(false, null);
                    }
                    // Runs after every reply that reaches this point, whether or not a token was
                    // parsed, as long as the ad_prepare resource is true.
                    if (WinTools.getContext().getResources().getBoolean(R.bool.ad_prepare)) {
                        AdFoxUnique.adInit();
                    }
                }

                @Override
                public void onError(int code, Message msg) {
                    // Unlike the other endpoints in this class, a failed device request also
                    // clears the current and saved token.
                    Auth.setToken(null);
                    loaderOne.onError(code, msg);
                }
            }, params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (loaderOne != null) {
                loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
            }
        }
    }

    /**
     * Does nothing when there is no token or the token has no device.
     */
    public static void updateSettings() {
        if (token != null && token.device != null) {
            token.device.updateSettingsSave(null);
        }
    }

    /**
     * Posts the phone to "otps" and hands the raw reply to loaderAll; nothing is parsed or stored
     * here, unlike checkPhone.
     */
    public static void otps(String number, ResponseObject.LoaderAll loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", number);
        DataSource.post(new String[]{"otps"}, loaderAll, params);
    }

    /**
     * Changes only the in-memory token and metrics; setToken also saves it to preferences. A token
     * whose access_token is "" still counts as set_token, though isAuth reports false for it.
     */
    public static void setCurrentToken(Token tokener) {
        token = tokener;
        if (token != null && token.access_token != null) {
            Metrics.event("set_token", setToken++);
        } else {
            Metrics.event("clear_token", clearToken++);
        }
    }

    public static Token getCurrentToken() {
        return token;
    }

    /**
     * Requires a token with a non-null, non-empty access_token.
     */
    public static boolean isAuth() {
        return (token != null && token.access_token != null && !token.access_token.isEmpty());
    }

    /**
     * Sends the OTP code under the "token" key to auth/otp.
     */
    public static void token(String phone, String code, accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("token", code);

        DataSource.post(new String[]{"auth", "otp"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Token tocen = new Gson().fromJson(data, Token.class);
                    Auth.setToken(tocen);
                    loaderAll.onLoad(tocen);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loaderAll.onError(code, msg);
            }
        }, params);
    }

    /**
     * Posts to the same "otps" endpoint as otps, but parses the reply as a Token and stores it.
     */
    public static void checkPhone(String phone, accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);

        DataSource.post(new String[]{"otps"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Token tocen = new Gson().fromJson(data, Token.class);
                    Auth.setToken(tocen);
                    loaderAll.onLoad(tocen);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loaderAll.onError(code, msg);
            }
        }, params);
    }

    /**
     * The pin is sent as "identifier", and the router name becomes the last path segment, as in
     * otps/<router>.
     */
    public static void otpsRouter(String router, String pin, accessToken loaderAll) {
        HashMap<String, String> params = new HashMap<>();
        params.put("identifier", pin);

        DataSource.post(new String[]{"otps", router}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Token tocen = new Gson().fromJson(data, Token.class);
                    Auth.setToken(tocen);
                    loaderAll.onLoad(tocen);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loaderAll.onError(code, msg);
            }
        }, params);
    }

    /**
     * Sends a RouterAuth object as the body instead of a map, to auth/otp/<router>.
     */
    public static void authRouter(String router, String identifier, String token, accessToken loaderAll) {
        RouterAuth params = new RouterAuth(identifier, token);

        DataSource.post(new String[]{"auth", "otp", router}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Token tocen = new Gson().fromJson(data, Token.class);
                    Auth.setToken(tocen);
                    loaderAll.onLoad(tocen);
                } catch (JsonSyntaxException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loaderAll.onError(code, msg);
            }
        }, params);
    }

    /**
     * The login is prefixed with the app_pref string, where "{prv}" becomes the provider id or is
     * removed. For example, a prefix "{prv}:" with provider id 7 turns login "user" into "7:user".
     */
    public static void login(String login, String password, accessToken loaderAll) {
        HashMap params = new HashMap<>();
        String app_pref = WinTools.getContext().getString(R.string.app_pref);

        if (Users.network.provider != null) {
            app_pref = app_pref.replace("{prv}", String.valueOf(Users.network.provider.id));
        } else {
            app_pref = app_pref.replace("{prv}", "");
        }

        params.put("login", app_pref + login);
        params.put("password", password);

        DataSource.post(new String[]{"auth", "login"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Token tocen = new Gson().fromJson(data, Token.class);
                    Auth.setToken(tocen);
                    loaderAll.onLoad(tocen);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loaderAll != null) {
                        loaderAll.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message msg) {
                loaderAll.onError(code, msg);
            }
        }, params);
    }

    /**
     * Keeps memory and preferences in step; a null token saves an empty string under "token".
     */
    public static void setToken(Token tocen) {
        setCurrentToken(tocen);
        GlobalVar.GlobalVars().setPrefStr("token", tocen == null ? "" : tocen.access_token);
    }

    /**
     * Receives the parsed Token on success; failures arrive through the inherited onError(int,
     * Message) with the server code, or with -1 for parse errors.
     */
    public interface accessToken extends ResponseObject.LoaderResult {
        void onLoad(Token token);
    }

    /**
     * Runs only when the network provider has a non-empty autoAuth URL, and posts this device's
     * hardware details to that URL. If no URL is configured, the caller gets code 0 with an empty
     * message.
     */
    public static void autoAuth(accessToken loaderOne) {
        if (Users.network != null
                && Users.network.provider != null
                && Users.network.provider.autoAuth != null
                && !Users.network.provider.autoAuth.isEmpty()) {

            try {
                AutoAuth params = new AutoAuth();
                params.manufacturer = Build.MANUFACTURER;
                params.model = Build.MODEL;
                // Build.VERSION.BASE_OS exists only from API 23, so on older systems os stays
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    params.os = Build.VERSION.BASE_OS;
                }
                params.firmware = Build.PRODUCT;
                params.serial = Device.getAndroidDeviceID();
                params.mac = Device.getMac();

                ResponseObject.LoaderAll all = new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Token tocen = new Gson().fromJson(data, Token.class);
                            Auth.setToken(tocen);
                            if (loaderOne != null) {
                                loaderOne.onLoad(tocen);
                            }
                        } catch (JsonSyntaxException e) {
                            if (loaderOne != null) {
                                loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        if (loaderOne != null) {
                            loaderOne.onError(code, msg);
                        }
                    }
                };
                DataSource.post(Users.network.provider.autoAuth, all, params, false,
                        20);
            } catch (RuntimeException e) {
                e.printStackTrace();

                if (loaderOne != null) {
                    loaderOne.onError(0, new Message(new Message.Error(e.getMessage())));
                }
            }
        } else {
            if (loaderOne != null) {
                loaderOne.onError(0, new Message(new Message.Error("")));
            }
        }
    }

    /**
     * Request body for authRouter, serialized with the keys identifier and token.
     */
    static class RouterAuth extends DataObject {
        @SerializedName("identifier")
        public String identifier;
        @SerializedName("token")
        public String token;

        RouterAuth(String identifier, String token) {
            this.identifier = identifier;
            this.token = token;
        }
    }

    /**
     * Request body for autoAuth; getId always returns 0.
     */
    static class AutoAuth extends JObject {
        @Override
        public long getId() {
            return 0;
        }

        @SerializedName("manufacturer")
        String manufacturer;
        @SerializedName("model")
        String model;
        @SerializedName("os")
        String os;
        @SerializedName("firmware")
        String firmware;
        @SerializedName("serial")
        String serial;
        @SerializedName("mac")
        String mac;
    }

    /**
     * Main reply shape: expires is boxed, so a missing value stays null, and device is the full
     * Device model.
     */
    public static class Token extends DataObject {
        @SerializedName("was_anon")
        public boolean was_anon;
        @SerializedName("access_token")
        public String access_token;
        @SerializedName("expires")
        Integer expires;
        @SerializedName("device")
        public Device device;
    }

    /**
     * Other reply shape for auth/device, where device is a DeviceList; it is used only when
     * parsing into Token fails.
     */
    static class Token2 extends DataObject {
        @SerializedName("access_token")
        String access_token;
        @SerializedName("expires")
        Integer expires;
        @SerializedName("device")
        DeviceList device;
    }

}
