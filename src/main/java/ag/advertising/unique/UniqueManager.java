package ag.advertising.unique;

import ag.a24h.Advertisement;

import android.net.Uri;

import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the macros of an ad URL, written as [NAME] or {NAME} in any case: RANDOM and
 * CACHEBUSTING (a random number), TIMESTAMP (ms), ADVERTISING_ID / GAID (the device's
 * advertising id) and UNIQUE (this install's id). Unknown macros are left as they are.
 */
public class UniqueManager {
    private static final Pattern MACRO = Pattern.compile("[\\[{](random|cachebusting|timestamp|advertising_id|gaid|unique)[\\]}]", Pattern.CASE_INSENSITIVE);
    private static final Random random = new Random();

    public static String updateUrl(String url) {
        if (url == null) return null;
        Matcher m = MACRO.matcher(url);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value;
            switch (m.group(1).toLowerCase(Locale.US)) {
                case "random":
                case "cachebusting":
                    value = String.valueOf(random.nextInt(Integer.MAX_VALUE));
                    break;
                case "timestamp":
                    value = String.valueOf(System.currentTimeMillis());
                    break;
                case "unique":
                    value = AdFoxUnique.getUnique();
                    break;
                default:
                    value = Advertisement.getId();
                    break;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(Uri.encode(value)));
        }
        m.appendTail(out);
        return out.toString();
    }
}
