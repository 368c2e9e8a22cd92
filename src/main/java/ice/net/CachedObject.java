package ice.net;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A cached response: its URL, the response with its body as bytes, the time its request was sent
 * and the time it was last accessed. Times are ms since the epoch, spans are ms, and -1 stands for
 * an absent value.
 */
public class CachedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** RFC 1123, RFC 850 and asctime, the date forms of HTTP/1.1. */
    private static final String[] DATE_PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"
    };

    private final String url;
    private final HttpResponse response;
    private long requestTime;
    private long lastAccessed;

    /**
     * Creates an entry.
     * @param url the URL.
     * @param response the response, its body held as bytes.
     * @param requestTime when its request was sent.
     */
    public CachedObject(String url, HttpResponse response, long requestTime) {
        this.url = url;
        this.response = response;
        this.requestTime = requestTime;
    }

    /** @return the URL. */
    public String getURL() {
        return url;
    }

    /** @return the response. */
    public HttpResponse getResponse() {
        return response;
    }

    /** @return when the request was sent. */
    public long getRequestTime() {
        return requestTime;
    }

    /** @param requestTime when the request was sent. */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    /** @return when the entry was last accessed. */
    public long getLastAccessed() {
        return lastAccessed;
    }

    /** @param lastAccessed when the entry was last accessed. */
    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    /**
     * Returns the entry's size: the body plus the header bytes.
     * @return the size in bytes.
     */
    public int size() {
        HttpMessage.EntityBody body = response.getEntityBody();
        int bodySize = (body != null && body.bytes != null) ? body.bytes.length : 0;
        return bodySize + response.getMessage().length();
    }

    /** @return the Date field, or -1. */
    public long getDate() {
        return dateField("Date");
    }

    /** @return the Age field as a span, or -1. */
    public long getAge() {
        return seconds(response.getFieldValues("Age").length > 0 ? response.getFieldValues("Age")[0] : null);
    }

    /** @return the max-age of the Cache-Control field as a span, or -1. */
    public long getMaxAge() {
        String[] values = response.getFieldValues("Cache-Control");
        for (int i = 0; i < values.length; i++) {
            String[] directives = values[i].split(",");
            for (int j = 0; j < directives.length; j++) {
                String directive = directives[j].trim().toLowerCase();
                if (directive.startsWith("max-age="))
                    return seconds(directive.substring(8));
            }
        }
        return -1;
    }

    /** @return the Expires field, or -1; an unparsable one counts as long past (0). */
    public long getExpires() {
        return dateField("Expires");
    }

    /** @return the Last-Modified field, or -1. */
    public long getLastModified() {
        return dateField("Last-Modified");
    }

    /**
     * Returns whether the entry is fresh now, without a buffer.
     * @return <code>true</code> if fresh.
     */
    public boolean isFresh() {
        return isFresh(getAge(), getDate(), requestTime, response.getResponseTime(), getMaxAge(),
                getExpires(), getLastModified(), 0);
    }

    /**
     * Returns whether a response is fresh: its current age, by the calculation of RFC 2616
     * section 13.2.3, is below its freshness lifetime plus a buffer. The lifetime is max-age, else
     * Expires less Date, else a tenth of Date less Last-Modified, else 0.
     * @param age the Age field, or -1.
     * @param date the Date field, or -1.
     * @param requestTime when the request was sent, or -1.
     * @param responseTime when the response arrived, or -1.
     * @param maxAge the max-age, or -1.
     * @param expires the Expires field, or -1.
     * @param lastModified the Last-Modified field, or -1.
     * @param bufferMillis the time past the lifetime still counted as fresh.
     * @return <code>true</code> if fresh.
     */
    public static boolean isFresh(long age, long date, long requestTime, long responseTime,
            long maxAge, long expires, long lastModified, long bufferMillis) {
        long now = System.currentTimeMillis();
        if (responseTime < 0)
            responseTime = (requestTime >= 0) ? requestTime : now;
        if (requestTime < 0)
            requestTime = responseTime;
        if (date < 0)
            date = responseTime;
        long apparentAge = Math.max(0, responseTime - date);
        long correctedReceivedAge = Math.max(apparentAge, age);
        long correctedInitialAge = correctedReceivedAge + Math.max(0, responseTime - requestTime);
        long currentAge = correctedInitialAge + (now - responseTime);

        long lifetime;
        if (maxAge >= 0)
            lifetime = maxAge;
        else if (expires >= 0)
            lifetime = expires - date;
        else if (lastModified >= 0)
            lifetime = Math.max(0, date - lastModified) / 10;
        else
            lifetime = 0;
        return lifetime + bufferMillis > currentAge;
    }

    private long dateField(String fieldName) {
        String[] values = response.getFieldValues(fieldName);
        if (values.length == 0)
            return -1;
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date parsed = format.parse(values[0].trim(), new ParsePosition(0));
            if (parsed != null)
                return parsed.getTime();
        }
        return 0;
    }

    private static long seconds(String value) {
        try {
            return (value == null) ? -1 : Long.parseLong(value.trim()) * 1000;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
