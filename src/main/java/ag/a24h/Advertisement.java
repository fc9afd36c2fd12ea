package ag.a24h;

import ag.common.tools.GlobalVar;

/**
 * The device's advertising id, stored for ad requests. Stand-in for the outside advertising-id
 * service: it keeps what the caller hands over.
 */
public class Advertisement {
    private static final String KEY = "advertising_id";

    /**
     * Called off the main thread with the id read from the system (may be null).
     */
    public static void saveId(String advertisingId) {
        if (advertisingId != null && !advertisingId.isEmpty())
            GlobalVar.GlobalVars().setPrefStr(KEY, advertisingId);
    }

    public static String getId() {
        return GlobalVar.GlobalVars().getPrefStr(KEY, "");
    }
}
