package ag.a24h.api.models;

import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * A channel category with its channels. Images use the itype keys of Channel
 * (blackback, whiteback), falling back to icon.
 */
public class Categorie extends DataObject {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
    @SerializedName("icon") public String icon;
    @SerializedName("age") public int age;
    @SerializedName("images") public Channel.iImage[] images;
    @SerializedName("channels") public Channel[] channels;

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(Categorie[] result); }

    public Categorie(int id, String name, String icon, int age) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The first loaded category that holds the channel; null if none.
     */
    public static Categorie Search(int channelId) {
        Categorie[] list = DataMain.instance().getCatalogs();
        if (list != null)
            for (Categorie cat : list) {
                if (cat.existChannel(channelId))
                    return cat;
            }
        return null;
    }

    public boolean existChannel(long channelId) {
        if (channels != null)
            for (Channel ch : channels) {
                if (ch.getId() == channelId)
                    return true;
            }
        return false;
    }

    /**
     * A copy of the channels ordered by channel number.
     */
    public Channel[] getSortList() {
        if (channels == null)
            return new Channel[0];
        Channel[] list = channels.clone();
        Arrays.sort(list, (a, b) -> Integer.compare(a.num, b.num));
        return list;
    }

    private String image(String itype) {
        if (images != null)
            for (Channel.iImage image : images) {
                if (itype.equals(image.itype))
                    return image.src;
            }
        return icon;
    }

    /**
     * The image for the dark (unfocused) menu.
     */
    public String getImage() {
        return image("blackback");
    }

    /**
     * The image for the light (focused) menu.
     */
    public String getImageFocus() {
        return image("whiteback");
    }
}
