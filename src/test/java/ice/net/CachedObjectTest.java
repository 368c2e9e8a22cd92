/*
 * Checks how a cache entry decides whether it is fresh from the fields of an HTTP response. Each
 * case wraps a 200 HttpResponse with chosen request and response times in a CachedObject, then
 * asserts isFresh or the parsed header values. The second test also calls the static
 * eight-argument isFresh directly, to show how a buffer stretches the lifetime. Dates are written
 * in the GMT form by a US-locale formatter, so the results do not depend on the default locale or
 * time zone.
 */
package ice.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CachedObjectTest {

    /**
     * One minute in milliseconds; every offset in these tests is a multiple of it.
     */
    private static final long MINUTE = 60000;
    /**
     * Read once per test instance, so every date in a test comes from the same instant; reading
     * the clock again could let a second roll over between fields.
     */
    private final long now = System.currentTimeMillis();

    /**
     * The formatter drops milliseconds, so http(now) can lie up to a second before now, which is
     * why the margins below are whole minutes.
     */
    private static String http(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    /** An entry requested at requestTime and received at responseTime, with fields given as name, value pairs. */
    private static CachedObject entry(long requestTime, long responseTime, String... fields) {
        // Fields must come in name, value pairs; an odd count would index past the end at fields[i
        // + 1].
        HttpResponse response = new HttpResponse("HTTP/1.1", 200, "OK");
        for (int i = 0; i < fields.length; i += 2)
            response.putHeader(fields[i], fields[i + 1]);
        // The response time and the request time passed below together set the transit delay that
        // is counted into the age.
        response.setResponseTime(responseTime);
        return new CachedObject("http://127.0.0.1/", response, requestTime);
    }

    /**
     * Request and response both at now, so there is no transit delay and the age comes only from
     * Date and Age.
     */
    private boolean fresh(String... fields) {
        return entry(now, now, fields).isFresh();
    }

    @Test
    void lifetimeIsMaxAgeElseExpiresLessDateElseATenthSinceLastModified() {
        String date = http(now);
        // max-age=60 gives a fresh entry even with no-cache in the same field, so isFresh here
        // looks only at the lifetime.
        assertTrue(fresh("Date", date, "Cache-Control", "no-cache, max-age=60"));
        // max-age=0 wins over an Expires an hour ahead.
        assertFalse(fresh("Date", date, "Cache-Control", "max-age=0", "Expires", http(now + 60 * MINUTE)));
        assertTrue(fresh("Date", date, "Expires", http(now + 60 * MINUTE)));
        assertFalse(fresh("Date", date, "Expires", http(now - MINUTE)));
        // An Expires of "0" is not a date, and the entry is stale.
        assertFalse(fresh("Date", date, "Expires", "0"));
        // Date less Last-Modified is 100 minutes, a tenth is 10 minutes, and the age is near zero,
        // so the entry is fresh.
        assertTrue(fresh("Date", date, "Last-Modified", http(now - 100 * MINUTE)));
        // A 100-minute gap gives a 10-minute lifetime, but the Date 20 minutes back already makes
        // the age 20 minutes.
        assertFalse(fresh("Date", http(now - 20 * MINUTE), "Last-Modified", http(now - 120 * MINUTE)));
        // Last-Modified equal to Date gives a tenth of zero, so the lifetime is zero.
        assertFalse(fresh("Date", date, "Last-Modified", date));
        assertFalse(fresh("Date", date));
        // a response without Date is dated when it arrived
        assertTrue(entry(now - MINUTE, now - MINUTE, "Expires", http(now + MINUTE)).isFresh());
        // Arrived two minutes ago with a one-minute max-age, so the age has passed the lifetime.
        assertFalse(entry(now - 2 * MINUTE, now - 2 * MINUTE, "Cache-Control", "max-age=60").isFresh());

        // RFC 850 form, with a weekday name and a two-digit year.
        CachedObject forms = entry(now, now, "Expires", "Sunday, 06-Nov-94 08:49:37 GMT");
        // The millisecond time of the date written on the line above.
        assertEquals(784111777000L, forms.getExpires());
        // asctime form, with a space-padded day, parses to the same instant.
        assertEquals(784111777000L, entry(now, now, "Last-Modified", "Sun Nov  6 08:49:37 1994").getLastModified());
        // Fields that are absent read as -1.
        assertEquals(-1, forms.getLastModified());
        assertEquals(-1, forms.getMaxAge());
    }

    @Test
    void currentAgeCountsAgeDateAndTransitAndTheBufferExtendsTheLifetime() {
        // An Age header of 120 seconds alone exceeds max-age=60.
        assertFalse(fresh("Cache-Control", "max-age=60", "Age", "120"));
        // With no Age field, a Date two minutes back gives an apparent age of two minutes.
        assertFalse(fresh("Cache-Control", "max-age=60", "Date", http(now - 2 * MINUTE)));
        // Two minutes between request and response are added to the age even though Date is
        // absent.
        assertFalse(entry(now - 2 * MINUTE, now, "Cache-Control", "max-age=60").isFresh());
        // Thirty seconds of transit stays under the 60-second lifetime.
        assertTrue(entry(now - 30000, now, "Cache-Control", "max-age=60").isFresh());

        // age 2 min, lifetime 1 min: stale, but kept within a buffer of an hour
        assertFalse(CachedObject.isFresh(2 * MINUTE, -1, now, now, MINUTE, -1, -1, 0));
        // A one-hour buffer covers the one-minute overrun.
        assertTrue(CachedObject.isFresh(2 * MINUTE, -1, now, now, MINUTE, -1, -1, 60 * MINUTE));
        // A one-minute buffer only raises the limit to two minutes, which the age already reaches,
        // so the entry stays stale.
        assertFalse(CachedObject.isFresh(2 * MINUTE, -1, now, now, MINUTE, -1, -1, MINUTE));
        // Zero lifetime and a Date 90 minutes back, but the 120-minute buffer still exceeds that
        // age.
        assertTrue(CachedObject.isFresh(-1, now - 90 * MINUTE, -1, now, 0, -1, -1, 120 * MINUTE));
    }
}
