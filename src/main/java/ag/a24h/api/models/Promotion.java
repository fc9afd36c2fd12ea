/*
 * Gson-mapped promotion with a title, long and short descriptions, typed images, a banner and a
 * destination. getImage chooses an image by preferred type and otherwise falls back to the first
 * image.
 */
package ag.a24h.api.models;

import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class Promotion extends DataObject {
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Promotion[] promotions);
    }

    @SerializedName("id")
    public int id;
    /**
     * The JSON "title" key is stored in name.
     */
    @SerializedName("title")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("short")
    public String shortDescription;
    @SerializedName("images")
    public Image[] images;
    @SerializedName("banner")
    public String banner;
    @SerializedName("destination")
    public Destination destination;

    public long getId() {
        return id;
    }

    /**
     * Returns null when there are no images; otherwise returns the src of the first image whose
     * type equals preferType, else the first image's src. For example, with types [poster,
     * banner], asking for "banner" gives the second src, and asking for "logo" gives the first.
     */
    public String getImage(String preferType) {
        if (images == null || images.length == 0)
            return null;
        for (Image image: images)
            if (image.type.equals(preferType))
                return image.src;
        return images[0].src;
    }
    public RowSetsDetail.Row row;
}
