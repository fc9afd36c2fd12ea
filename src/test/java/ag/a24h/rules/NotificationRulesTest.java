/*
 * Builds PushNotification objects from JSON with the push, restriction and condition helpers. The
 * tests expect access() to fail as soon as one restriction on the app build or version, or one
 * condition on the user and its subscriptions, fails. They also expect getSkipCondition() to name
 * that failing key. The user and subscriptions the conditions read are static, so clear empties
 * them before and after each test.
 */
package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.tools.DataMain;
import com.google.gson.Gson;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which pushed notifications this device shows: PushNotification's restrictions (app version/build) and conditions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class NotificationRulesTest {
    @Before
    @After
    public void clear() {
        Users.user = null;
        DataMain.setSubscription(null);
    }

    @Test
    public void restrictionsCompareTheAppBuildAndVersion() {
        int build = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.ver);
        String version = RuntimeEnvironment.getApplication().getString(R.string.versionName);
        // Each restriction is met by this build: eq and low at the build itself, hi at one below
        // it, and hi 0 for the version. The os key does not block.
        PushNotification shown = push("restrictions", restriction("app_build", "eq", build) + "," + restriction("app_build", "low", build)
                + "," + restriction("app_build", "hi", build - 1) + "," + restriction("app_version", "eq", version)
                + "," + restriction("app_version", "hi", "0") + "," + restriction("os", "eq", "x"));
        assertTrue(shown.access());

        // app_version low passes at the current version, but app_build low at one below the build
        // fails, and that key is what getSkipCondition reports.
        PushNotification newer = push("restrictions", restriction("app_version", "low", version) + "," + restriction("app_build", "low", build - 1));
        assertFalse(newer.access());
        assertEquals("app_build", newer.getSkipCondition());
        assertFalse(push("restrictions", restriction("app_version", "ne", version)).access());
        assertTrue(push("restrictions", restriction("app_version", "low", "2.1000")).access()); // 2.916 is before 2.1000
    }

    @Test
    public void conditionsMatchTheUserAndItsSubscriptions() {
        // Gson reads the single-quoted JSON leniently. The provider is 7, packet 2 is a paused
        // extra and packet 1 a free base, which makes the user state promo.
        Users.user = new Gson().fromJson("{'id':12345,'provider':{'id':7}}", Users.class);
        DataMain.setSubscription(new Gson().fromJson("[{'id':'s0','is_paused':true,'packet':{'id':2,'base':false,'price':100}},{'id':'s1','packet':{'id':1,'base':true,'price':0}}]", Subscription[].class));
        // Every item passes. Group 5, provider 7 and packet 1 match their included lists. Promo is
        // not among the excluded free and guest, and an unrecognised key does not block.
        String shownTo = condition("group", true, "5") + "," + condition("provider_id", true, "7") + "," + condition("packet_id", true, "1", "2")
                + "," + condition("user_state", false, "free", "guest") + "," + condition("unknown", true, "x");
        assertTrue(push("conditions", shownTo).access());

        PushNotification notPromo = push("conditions", condition("group", true, "5") + "," + condition("user_state", false, "promo"));
        assertFalse(notPromo.access());
        assertEquals("user_state", notPromo.getSkipCondition());
        assertFalse(push("conditions", condition("packet_id", true, "2")).access()); // packet 2 is paused

        Users.user = null;
        // With no user, even a condition that only excludes a provider fails.
        assertFalse(push("conditions", condition("provider_id", false, "7")).access());
    }

    private static PushNotification push(String list, String items) {
        return new Gson().fromJson("{'id':1,'title':'t','body':'b','" + list + "':[" + items + "]}", PushNotification.class);
    }

    private static String restriction(String key, String comparison, Object value) {
        return "{'key':'" + key + "','type_of_comparison':'" + comparison + "','values':'" + value + "'}";
    }

    private static String condition(String key, boolean included, String... values) {
        return "{'key':'" + key + "','included':" + included + ",'values':['" + String.join("','", values) + "']}";
    }
}
