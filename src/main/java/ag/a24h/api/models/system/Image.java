package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these fields from the JSON keys type, src and ar. ar is kept as text.
 */
public class Image extends DataObject {
    @SerializedName("type") public String type;
    @SerializedName("src") public String src;
    @SerializedName("ar") public String ar;
}
