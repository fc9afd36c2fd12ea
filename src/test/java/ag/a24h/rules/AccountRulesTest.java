/*
 * Exercises Users.debt and Users.getCurrentUserStatus against account and subscription JSON that
 * the helpers at the bottom build and Gson parses into the static fields those methods read. Each
 * test fills Users.user through user, then the subscription list through subscriptions, whose
 * strings come from sub and renewing. clear empties that shared static state before and after
 * every test, so no case sees another's account.
 */
package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import com.google.gson.Gson;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Users.debt (the debt dialog at start) and the user state every metrics event carries, from the account and subscriptions as the API sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccountRulesTest {
    /**
     * Milliseconds in a day; sub multiplies it by an int day count, which widens to long before
     * the product is taken.
     */
    private static final long DAY = 86400000L;
    private static final Gson GSON = new Gson();

    @Before
    @After
    public void clear() {
        Users.user = null;
        Users.cards = null;
        Packet.packets = null;
        DataMain.setSubscription(null);
    }

    @Test
    public void debtSumsThePricesEndingWithinThreeDaysLessTheBalance() {
        user(false, 100);
        // Subscription 3 ends in ten days and subscription 4 is paused, so only 150 and 80 count:
        // 150 + 80 - 100 balance = 130.
        subscriptions(sub(1, true, 150, 1, false), sub(2, false, 80, 2, false), sub(3, false, 500, 10, false), sub(4, false, 900, 1, true));

        Users.Debt debt = Users.debt();
        assertEquals(130f, debt.sum, 0.001);
        // The time left is that of the earliest counted end, one day. The lower bound allows for
        // sub dropping the milliseconds of the end and for the time the test takes to run.
        assertTrue(debt.time > DAY - 60000 && debt.time <= DAY);

        // With a balance of 300, the same 230 leaves nothing owed, so debt gives null rather than
        // a zero or negative sum; the subscriptions set above stay in place.
        user(false, 300);
        assertNull(Users.debt());
    }

    @Test
    public void renewingBaseWithAStoredCardOwesNothing() {
        user(false, 0);
        Users.cards = new Users.Card[]{new Users.Card()};
        subscriptions(renewing(sub(1, true, 150, 1, false)), sub(2, false, 80, 1, false));
        assertNull(Users.debt());
    }

    @Test
    public void freeBaseOwesNothingButWarnsInItsLastThreeDays() {
        user(false, 0);
        // A price-0 base ending in two days gives sum 0 with the base's own time, although the
        // paid extra ends sooner. Once the base ends in five days, outside the three-day window,
        // there is no debt at all.
        subscriptions(sub(1, true, 0, 2, false), sub(2, false, 80, 1, false));
        Users.Debt debt = Users.debt();
        assertEquals(0f, debt.sum, 0);
        assertTrue(debt.time > 2 * DAY - 60000 && debt.time <= 2 * DAY);

        subscriptions(sub(1, true, 0, 5, false), sub(2, false, 80, 1, false));
        assertNull(Users.debt());
    }

    @Test
    public void withoutSubscriptionsTheDebtIsTheCheapestPaidBasePacket() {
        user(false, 0);
        Packet.packets = GSON.fromJson("[{\"id\":1,\"base\":true,\"price\":0},{\"id\":2,\"base\":true,\"price\":300},"
                + "{\"id\":3,\"base\":true,\"price\":200},{\"id\":4,\"base\":false,\"price\":50}]", Packet[].class);
        // An empty array, not null. With no subscription, the cheapest base packet with a non-zero
        // price is chosen: packet 3 at 200, skipping the free packet 1 and the non-base packet 4.
        // Its time is 0.
        subscriptions();
        Users.Debt debt = Users.debt();
        assertEquals(3, debt.packet.id);
        assertEquals(200f, debt.sum, 0);
        assertEquals(0, debt.time);
    }

    @Test
    public void userStateIsDecidedByTheBasePacket() {
        assertEquals("not_login", Users.getCurrentUserStatus());
        user(false, 0);
        assertEquals("not_loading", Users.getCurrentUserStatus());
        // Only a non-base subscription reads as free. A price-0 base is promo, and a paid base is
        // full_payment wherever it stands in the list. A guest account reads guest whatever its
        // subscriptions.
        subscriptions(sub(2, false, 80, 30, false));
        assertEquals("free", Users.getCurrentUserStatus());
        subscriptions(sub(1, true, 0, 30, false), sub(2, false, 80, 30, false));
        assertEquals("promo", Users.getCurrentUserStatus());
        subscriptions(sub(2, false, 80, 30, false), sub(1, true, 150, 30, false));
        assertEquals("full_payment", Users.getCurrentUserStatus());
        user(true, 0);
        assertEquals("guest", Users.getCurrentUserStatus());
    }

    private static void user(boolean guest, float balance) {
        Users.user = GSON.fromJson("{\"id\":1,\"is_guest\":" + guest + ",\"accounts\":[{\"id\":\"a1\",\"amount\":" + balance
                + ",\"is_payment_allowed\":true}]}", Users.class);
    }

    private static void subscriptions(String... subs) {
        DataMain.setSubscription(GSON.fromJson("[" + String.join(",", subs) + "]", Subscription[].class));
    }

    private static String renewing(String sub) {
        return sub.replace("\"renew\":false", "\"renew\":true");
    }

    /** A subscription as users/self/subscriptions/current gives it, ending in {@code days} days. */
    private static String sub(int packet, boolean base, float price, int days, boolean paused) {
        String end = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(System.currentTimeMillis() + days * DAY));
        return "{\"id\":\"s" + packet + "\",\"packet\":{\"id\":" + packet + ",\"base\":" + base + ",\"price\":" + price + "},"
                + "\"end_at\":\"" + end + "\",\"is_paused\":" + paused + ",\"renew\":false}";
    }
}
