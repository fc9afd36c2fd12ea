package ag.a24h.api.drm;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * The "drm" part of a VOD stream: one stream per DRM scheme and a thumbnail url template with
 * {TIME} in place of the second.
 */
public class DRMData extends DataObject {
    @SerializedName("dash_widevine") public DRMStream dashWidevine;
    @SerializedName("dash_playready") public DRMStream dashPlayready;
    @SerializedName("thumb_url") public String thumbUrl;

    /**
     * The stream of a scheme key ("dash_widevine", "dash_playready"); null for any other key.
     */
    public DRMStream get(String key) {
        switch (key) {
            case "dash_widevine":
                return dashWidevine;
            case "dash_playready":
                return dashPlayready;
        }
        return null;
    }
}
