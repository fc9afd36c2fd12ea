package ag.a24h.api.models;

import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A menu and catalogue filter of programs or videos; "subfilters" filters hold child filters.
 */
public class Filter extends DataObject {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
    @SerializedName("template") public String template;
    @SerializedName("type") public String type;
    @SerializedName("filters") public Filter[] filters;

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(Filter[] item); }

    public Filter() {
    }

    public Filter(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The top-level program filter that is id or holds a child with id; null if none.
     */
    public static Filter searchParent(long id) {
        if (Program.filter != null)
            for (Filter f : Program.filter) {
                if (f.getId() == id || search(f.filters, id) != null)
                    return f;
            }
        return null;
    }

    /**
     * The video filter with id, at any depth; null if none.
     */
    public static Filter searchVideo(long id) {
        return search(Video.filter, id);
    }

    private static Filter search(Filter[] list, long id) {
        if (list != null)
            for (Filter f : list) {
                if (f.getId() == id)
                    return f;
                Filter child = search(f.filters, id);
                if (child != null)
                    return child;
            }
        return null;
    }

    /**
     * A wide promo card; the presenters are chosen by the simple class name.
     */
    public static class promoWides extends DataObject {
        @SerializedName("id") public int id;
        @SerializedName("images") public Image[] images;
        @SerializedName("destination") public Destination destination;

        @Override
        public long getId() {
            return id;
        }

        /**
         * The first image of the type, else the first image; "" without images.
         */
        public String getTypeImage(String type) {
            if (images == null || images.length == 0)
                return "";
            for (Image i : images) {
                if (type.equals(i.type))
                    return i.src;
            }
            return images[0].src;
        }
    }

    /**
     * A standard promo card: a wide card with a title and a description.
     */
    public static class promoStandart extends promoWides {
        @SerializedName("title") public String title;
        @SerializedName("description") public String description;
    }
}
