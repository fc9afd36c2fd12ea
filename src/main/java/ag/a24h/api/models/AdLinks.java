package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The advertising part ("ad") of a channel stream: how often ads may play and the pre-roll VAST
 * banners.
 */
public class AdLinks extends DataObject {
    private static AdLinks current;

    @SerializedName("period") public long period;
    @SerializedName("allow_disable") public boolean allow_disable;
    @SerializedName("max_advertising") public int maxAdvertising;
    @SerializedName("pre_roll") public Banner[] pre_roll;

    /**
     * The links of the stream now playing; null when it has none.
     */
    public static void setCurrent(AdLinks adLinks) {
        current = adLinks;
    }

    public static class Banner extends DataObject {
        @SerializedName("url") public String url;

        /**
         * The address of a wrapper's VAST tag, resolved against this banner's url when relative.
         */
        public String getUrl(String vastTagUri) {
            try {
                return url == null ? vastTagUri : new URI(url).resolve(vastTagUri).toString();
            } catch (URISyntaxException | IllegalArgumentException e) {
                return vastTagUri;
            }
        }
    }
}
