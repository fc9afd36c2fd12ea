/*
 * Holds platform settings read from the "platform/configuration" endpoint in one static instance.
 * load() fetches and parses the JSON with Gson, replaces that instance and then calls the caller
 * back. The static getters read the instance and return built-in defaults while nothing has been
 * loaded, so the server's values apply only after a successful load.
 */
package ag.a24h.api.platform;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class Configuration extends DataObject
{
    private static final String TAG = Configuration.class.getSimpleName();
    /**
     * Replaced on every successful load and read by all the static getters; it stays null until
     * the first load succeeds.
     */
    private static Configuration current;

    @SerializedName("stop_hls_migration")
    private boolean stopHLSMigration;

    @SerializedName("advertisement_load_timeout")
    private int advertisementLoadTimeout;

    @SerializedName("advertisement_connect_timeout")
    private int advertisementConnectTimeout;

    @SerializedName("push_on_display_time")
    private int pushOnDisplayTime;

    @SerializedName("playback_stat_report_interval")
    private int playbackStatReportInterval;

    @SerializedName("user_can_choose_timezone")
    public boolean userCanChooseTimezone;

    @SerializedName("default_timezone")
    public String defaultTimezone;

    @SerializedName("catchup_blackout_safe_area")
    public long catchupBlackoutSafeArea;

    @SerializedName("catchup_blackout_mattress_screenshot_url")
    public String catchupBlackoutMattressScreenshotUrl;

    @SerializedName("catchup_blackout_mattress_url")
    public String catchupBlackoutMattressUrl;


    public Configuration()
    {
    }

    public static Configuration getCurrent()
    {
        return current;
    }

    public static long getCatchupBlackoutSafeArea()
    {
        return (current == null)
                ? 0
                : current.catchupBlackoutSafeArea;
    }

    public static String getCatchupBlackoutMattressScreenshotUrl()
    {
        // Falls back to an empty string here, while getCatchupBlackoutMattressUrl() falls back to
        // null.
        return (current == null)
                ? ""
                : current.catchupBlackoutMattressScreenshotUrl;
    }

    public static String getCatchupBlackoutMattressUrl()
    {
        return (current == null)
                ? null
                : current.catchupBlackoutMattressUrl;
    }

    /**
     * Before any configuration arrives, HLS migration counts as stopped.
     */
    public static boolean getStopHLSMigration()
    {
        return (current == null)
                ? true
                : current.stopHLSMigration;
    }

    public static int getAdvertisementConnectTimeout()
    {
        // A 0 from the server, which is also what an absent field leaves, is treated as unset, so
        // the default 10 applies. The other timeout and interval getters below do the same.
        return (current == null)
                ? 10
                : current.advertisementConnectTimeout == 0
                ? 10
                : current.advertisementConnectTimeout;
    }

    public static int getAdvertisementLoadTimeout()
    {
        return (current == null)
                ? 5
                : current.advertisementLoadTimeout == 0
                ? 5
                : current.advertisementLoadTimeout;
    }

    public static int getPushOnDisplayTime()
    {
        // The default is 60 * 60 = 3600.
        return (current == null)
                ? 60 * 60
                : current.pushOnDisplayTime == 0
                ? 60 * 60
                : current.pushOnDisplayTime;
    }

    public static int getPlaybackStatReportInterval()
    {
        return (current == null)
                ? 30
                : current.playbackStatReportInterval == 0
                ? 30
                : current.playbackStatReportInterval;
    }

    public static boolean canChooseTimezone()
    {
        // Needs both the app's check_time_zone resource flag and the server's permission; without
        // a loaded configuration it is false.
        return WinTools.getContext().getResources().getBoolean(R.bool.check_time_zone)
                && ((current == null)
                ? false
                : current.userCanChooseTimezone);
    }

    public interface load extends ResponseObject.LoaderResult
    {
        void onLoad(Configuration configuration);
    }

    /**
     * Calls back through loaderOne, which may be null. Success gives onLoad with the new
     * configuration, and server errors are passed on unchanged. Bad JSON or a missing class member
     * during parsing reports -1, and the same errors while starting the request report -2.
     */
    public static void load(load loaderOne)
    {
        try {
            DataSource.call(new String[]{"platform", "configuration"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String request) {
                    try {
                        // Stored before the callback runs, so the getters already return the new
                        // values inside onLoad. If Gson returns null, current becomes null and the
                        // getters go back to their defaults.
                        current = new Gson().fromJson(request, Configuration.class);
                        if (loaderOne != null) loaderOne.onLoad(current);
                    } catch (
                            JsonSyntaxException
                                    | NoSuchMethodError
                                    | NoSuchFieldError e
                            ) {
                        if (loaderOne != null) {
                            loaderOne.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                }

                @Override
                public void onError(int error, Message message) {
                    if (loaderOne != null) {
                        loaderOne.onError(error, message);
                    }
                }
            }, null, false);
        } catch (
                NoSuchMethodError
                        | NoSuchFieldError e) {
            e.printStackTrace();
            if (loaderOne != null) {
                loaderOne.onError(-2, new Message(new Message.Error(e.getMessage())));
            }

        }

    }

}
