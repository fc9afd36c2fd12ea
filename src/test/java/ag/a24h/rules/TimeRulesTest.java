/*
 * Checks that TimeFunc.parse reads the date and time as UTC: the fraction and the +03:00 offset
 * are dropped, the Tokyo default zone has no effect, and null gives the current time.
 */
package ag.a24h.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ag.common.tools.TimeFunc;
import java.time.Instant;
import java.util.TimeZone;
import org.junit.Test;

/** TimeFunc.parse, which reads every *_at of the API (subscription ends, history, schedules). */
public class TimeRulesTest {
    @Test
    public void parseReadsTheFirst19CharactersAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals(Instant.parse("2024-03-10T22:15:30Z").toEpochMilli(), TimeFunc.parse("2024-03-10T22:15:30.250+03:00").getTime());
            assertTrue(Math.abs(TimeFunc.parse(null).getTime() - System.currentTimeMillis()) < 1000);
        } finally {
            // Restored so later tests run in the usual zone.
            TimeZone.setDefault(zone);
        }
    }
}
