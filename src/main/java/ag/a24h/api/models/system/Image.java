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

    /**
     * The first image whose type (with byRatio, aspect ratio) is the value, else the first image; "" without images.
     */
    public static String first(Image[] img, String value, boolean byRatio) {
        if (img == null || img.length == 0)
            return "";
        for (Image i : img) {
            if (value.equals(byRatio ? i.ar : i.type))
                return i.src;
        }
        return img[0].src;
    }

    /**
     * Ratio and type, else the first of the ratio, else the first image; "" without images.
     */
    public static String of(Image[] img, String ar, String type) {
        if (img == null || img.length == 0)
            return "";
        String src = null;
        for (Image i : img) {
            if (!ar.equals(i.ar))
                continue;
            if (src == null)
                src = i.src;
            if (type.equals(i.type))
                return i.src;
        }
        return src == null ? img[0].src : src;
    }
}
