package ag.common.tools;

/**
 * Stream mode stored in the "stream_list" preference by name: HLS, UDP (local multicast) or
 * COMPRESS (local low bitrate).
 */
public enum VideoMods {
    HLS,
    UDP,
    COMPRESS;

    /**
     * Unknown or empty names give HLS.
     */
    public static VideoMods fromString(String name) {
        for (VideoMods mod : values())
            if (mod.name().equals(name)) return mod;
        return HLS;
    }
}
