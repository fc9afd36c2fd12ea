/*
 * Decides whether a server-sent push notification applies to this app install, user and device.
 * Gson fills the public fields, including two arrays of rules. access() checks every Restriction
 * (app version or build) first and then every Condition (profile, packages, provider, user group,
 * vendor, user state), stopping at the first rule that fails. The key of that failing rule is kept
 * so getSkipCondition() can report why the notification was skipped.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Device;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PushNotification extends DataObject
{
    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * One targeting rule: the current value named by key is looked up in values, and included
     * chooses whether a match lets the notification through (true) or blocks it (false).
     */
    public static class Condition extends DataObject
    {
        @SerializedName("key")
        public String key;

        @SerializedName("included")
        public boolean included;

        @SerializedName("values")
        public String[] values;

        /**
         * Finds the current value for key from global session state and returns included when it
         * is listed in values, otherwise !included. A missing source either passes or fails
         * outright, depending on the case, without looking at included.
         */
        private boolean access()
        {
            switch (key)
            {
                default:
                    break;
                case "profile_id":
                    // With no current profile the rule passes, whatever values or included say.
                    return ((Profiles.current == null)
                            || (Profiles.current.profile == null))
                            ? true
                            : (checkValue(String.valueOf(Profiles.current.profile.id)))
                            ? included : !included;
                case "profile_type":
                    return ((Profiles.current == null)
                            || (Profiles.current.profile == null))
                            ? true
                            : (checkValue(String.valueOf(Profiles.current.profile.role)))
                            ? included : !included;
                // Passes or blocks on the first active packet whose id is listed, so one match is
                // enough.
                case "packet_id":
                    //если какой пакет подошел - значит считаем, что пакет подошел весь
                    if (DataMain.instance().getSubscriptions() != null)
                    {
                        Subscription[] subs = DataMain.instance().getSubscriptions();
                        for (Subscription s: subs) {
                            // Paused subscriptions and subscriptions without a packet are ignored,
                            // as if the user did not have them.
                            if (s.packet != null && !s.isPaused) {
                                Log.i(TAG, "notification_condition_skip_ packet:" + s.packet.id );
                                if (checkValue(String.valueOf(s.packet.id))) {
                                    return included;
                                }
                            }
                        }

                        // No active packet matched, so the inverse of included applies.
                        return !included;

                    } else {
                        // Subscriptions not loaded yet always fail the rule, even for an exclusion
                        // rule.
                        return false;
                    }


                case "provider_id":
                    // Unlike the profile rules, a missing user or provider fails the rule.
                    return ((Users.user == null)
                            || (Users.user.provider == null))
                            ? false
                            : (checkValue(String.valueOf(Users.user.provider.id)))
                            ? included : !included;
                // Example: user id 1234 gives group "4", so values {"4"} with included true lets
                // that user through and blocks users in the other groups.
                case "group":
                    //группа определяется по остатку от деления ID
                    if (Users.user != null) {
                        //может быть 10 различных групп от 0 до 9
                        String groupId = String.valueOf(Users.user.id % 10);
                        Log.i(TAG, "notification_group_" + " |groupID:" + groupId);
                        return (checkValue(groupId)) ? included : !included;
                    }
                    return false;
                case "vendor":
                    // The vendor is lower-cased before matching, so entries in values must be
                    // lower case to match.
                    return (Device.device != null)
                            ? (checkValue(String.valueOf(Device.device.vendor).toLowerCase()))
                            ? included : !included
                            : false;

                case "user_state":{
                    if (Users.user != null){
                        // A missing user fails this rule; otherwise the state string from
                        // getUserState() is matched.
                        String userState = Users.user.getUserState();
                        Log.i(TAG, "notification_condition_skip_ |userState:" + userState);
                        return (checkValue(userState)) ? included : !included;
                    } else {
                        return false;
                    }
                }
            }
            // Keys this switch does not handle are reduced to included, so an unknown exclusion
            // rule blocks the notification.
            return included;
        }

        /**
         * Matching is exact and case-sensitive, and returns true on the first equal entry.
         */
        private boolean checkValue( String value )
        {
            for (String s : values)
            {
                if (s.equals(value)) return true;
            }
            return false;
        }
    }

    /**
     * Limits a notification to app versions or builds compared against one threshold, using "eq",
     * "low" or "hi".
     */
    public static class Restriction extends DataObject
    {
        @SerializedName("key")
        public String key;

        /**
         * The JSON field is named "values", but it holds a single threshold string.
         */
        @SerializedName("values")
        public String value;

        @SerializedName("type_of_comparison")
        public String typeOfComparison;


        /**
         * Only app_version (string resource) and app_build (integer resource) are checked; any
         * other key passes.
         */
        private boolean access()
        {
            switch (key)
            {
                default:
                    break;
                case "app_version":
                    return checkValue(a24hApplication.getSelf().getResources().getString(R.string.versionName));

                case "app_build":
                    return checkValue(a24hApplication.getSelf().getResources().getInteger(R.integer.ver));
            }
            return true;
        }

        /**
         * Numeric build check: "low" passes while the installed build is at most the threshold,
         * "hi" only when it is above it. Example: value "120" and build 118 gives low true and hi
         * false.
         */
        private boolean checkValue(int ver) {
            long v = ver;
            try {
                long w = Long.parseLong(value);
                switch (typeOfComparison) {
                    default:
                        // An unrecognised comparison type lets the notification through.
                        return true;
                    case "eq":
                        Log.i(TAG, String.format("eq %d = %d = %d", w, v, ((v == w) ? 1 : 0)));
                        return (v == w);
                    case "low":
                        Log.i(TAG, String.format("low %d >= %d = %d", w, v, ((w >= v) ? 1 : 0)));
                        return (w >= v);
                    case "hi":
                        Log.i(TAG, String.format("low %d < %d = %d", w, v, (v < w) ? 1 : 0));
                        return w < v;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // A threshold that is not a number is logged and treated as passing.
                return true;
            }
        }

        /**
         * Unlike the build check, an unrecognised comparison type here fails the restriction.
         * "low" passes when the installed version is at most the threshold, and "hi" when it is
         * newer.
         */
        private boolean checkValue( String ver )
        {
            switch (typeOfComparison)
            {
                case "eq":
                    Log.i(TAG, String.format("eq %s = %s = %s", value, ver, (value.equals(ver)) ? "true" : "false"));
                    return ver.equals(value);
                // Dot-separated parts are compared as numbers, so "1.9" sorts before "1.10".
                case "low":
                    Log.i(TAG, String.format("low %s >= %s = %d", value, ver, compareVersions(value, ver)));
                    return compareVersions(value, ver) >= 0;
                case "hi":
                    Log.i(TAG, String.format("hi %s < %s = %d", value, ver, compareVersions(value, ver)));
                    return compareVersions(value, ver) < 0;
            }
            return false;
        }

        /**
         * Returns a negative, zero or positive result by comparing dot-separated parts one by one,
         * and stops at the first part that differs.
         */
        private static int compareVersions(String a, String b)
        {
            String[] x = a.split("\\.");
            String[] y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                // Missing trailing parts count as "0", so "2.1" and "2.1.0" compare equal.
                String p = i < x.length ? x[i] : "0";
                String q = i < y.length ? y[i] : "0";
                int c;
                try {
                    c = Long.valueOf(p).compareTo(Long.valueOf(q));
                } catch (NumberFormatException e) {
                    // A part that does not parse as a number falls back to string order for that
                    // part only, for example "1.2b" against "1.2a".
                    c = p.compareTo(q);
                }
                if (c != 0) return c;
            }
            return 0;
        }

    }


    @SerializedName("id")
    public long id;


    @SerializedName("title")
    public String title;

    @SerializedName("body")
    public String body;

    @SerializedName("icon")
    public String icon;

    @SerializedName("icon_type")
    public int iconType;

    @SerializedName("video_preview")
    public String videoPreview;


    /**
     * Starts as false when the JSON omits it, but a JSON null leaves it null.
     */
    @SerializedName("not_public")
    public Boolean notPublic = false;

    @SerializedName("restrictions")
    public Restriction[] restrictions;

    @SerializedName("conditions")
    public Condition[] conditions;

    @SerializedName("timeToLive")
    public Date timeToLive;

    @SerializedName("destination")
    public Destination destination;
    @SerializedName("action")
    public String action;

    /**
     * Key of the rule that last made access() fail. It is empty until then, and a later passing
     * call does not clear it.
     */
    private String skipNotification = "";

    public PushNotification()
    {
    }

    /**
     * Reports why the most recent failing access() call rejected the notification.
     */
    public String getSkipCondition() {
        return skipNotification;
    }

    /**
     * A missing or empty restrictions or conditions array counts as no limits. All restrictions
     * are checked before any condition, so a version restriction is reported ahead of a failing
     * condition.
     */
    public boolean access()
    {
        if (restrictions != null && restrictions.length > 0 ) {
            for (Restriction restriction : restrictions) {
                if (!restriction.access()) {
                    skipNotification = restriction.key;
                    return false;
                }
            }
        }

        if (conditions != null && conditions.length != 0) {
            for (Condition condition : conditions) {
                if (!condition.access()) {
                    skipNotification = condition.key;
                    return false;
                }
            }
        }
        return true;
    }



}
