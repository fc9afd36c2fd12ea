/*
 * Models a TV programme and loads programmes, their filters and their schedules from the programs
 * endpoints. filters25 stores the filter tree in the static filter field, which
 * Filter.searchParent reads, so those lookups find nothing until it has loaded. one, list and
 * schedule parse each answer with Gson and pass it to an optional loader, or pass a code -1 error
 * for unparsable JSON. toggleFavorite goes through Users. The image getters delegate to Image,
 * except getImages, which filters the array itself.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A TV programme (the EPG product). Same keys as Video.
 */
public class Program extends DataObject {
    /**
     * Numeric, so getId returns it directly, unlike Content's string id.
     */
    @SerializedName("id") public int id;
    @SerializedName("title") public String name;
    @SerializedName("short") public String shortDescription;
    @SerializedName("description") public String description;
    @SerializedName("age") public int age;
    @SerializedName("year") public String year;
    @SerializedName("rating_imdb") public float ratingIMDB;
    @SerializedName("rating_kinopoisk") public float ratingKinopoisk;
    @SerializedName("genres") public Genre[] genres;
    @SerializedName("countries") public Countrie[] countries;
    @SerializedName("img") public Image[] img;
    @SerializedName("cover") public String cover;
    /**
     * Its type is the empty subclass Program.Favorite, and only its id is read here, in
     * toggleFavorite.
     */
    @SerializedName("favorite") public Favorite favorite;

    /**
     * Not from the API: set when the program is shown in a history row.
     */
    public boolean isHistory = false;

    /**
     * Shared by all callers. It is null before the first load and is replaced as a whole by each
     * filters25 answer that parses.
     */
    public static Filter[] filter;

    public static class Favorite extends Video.Favorite {
    }

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(Program[] item); }

    public interface LoaderOne extends ResponseObject.LoaderResult { void onLoad(Program item); }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Loads the program filters (API 2.5 form, with child filters) into filter.
     */
    public static void filters25(final Filter.Loader loader) {
        Map<String, String> params = new HashMap<>();
        // Asks for the 2.5 form, in which filters nest child filters under "filters".
        params.put("version", "2.5");
        DataSource.call(new String[]{"programs", "filters"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    // Assigned before the loader runs, so the loader and Filter.searchParent see
                    // the same array. When parsing throws, the previous tree is kept, and an empty
                    // answer sets it to null.
                    filter = new Gson().fromJson(item, Filter[].class);
                    if (loader != null)
                        loader.onLoad(filter);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, params);
    }

    public static void one(long id, final LoaderOne loader) {
        // The id is sent as a path segment, so 42 becomes programs/42.
        DataSource.call(new String[]{"programs", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    Program data = new Gson().fromJson(item, Program.class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The catalogue of a filter.
     */
    public static void list(long filterId, final Loader loader) {
        Map<String, String> params = new HashMap<>();
        // Only one filter id is sent, as the "filters" parameter.
        params.put("filters", String.valueOf(filterId));
        DataSource.call(new String[]{"programs"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    Program[] data = new Gson().fromJson(item, Program[].class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, params);
    }

    public void schedule(final Schedule.Loader loader) {
        // Uses this programme's own id.
        DataSource.call(new String[]{"programs", String.valueOf(id), "schedules"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    Schedule[] data = new Gson().fromJson(item, Schedule[].class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * An existing favourite record means remove, otherwise add; the loader gets the program the
     * server returns.
     */
    public void toggleFavorite(final LoaderOne loader) {
        // Forwards both outcomes unchanged, so the Users calls always get a non-null loader even
        // when the caller passes null.
        LoaderOne relay = new LoaderOne() {
            @Override public void onLoad(Program item) {
                if (loader != null)
                    loader.onLoad(item);
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        };
        // favorite.id names the record to remove; a programme without a favorite record is added.
        if (favorite != null)
            Users.favoritesDelete(favorite.id, relay);
        else
            Users.favorites(this, relay);
    }

    /**
     * The first image of the type, else the first image; "" without images.
     */
    public String getImage(String type) {
        return Image.first(img, type, false);
    }

    /**
     * The first image of the aspect ratio, else the first image; "" without images.
     */
    public String getImageAr(String ar) {
        return Image.first(img, ar, true);
    }

    /**
     * Same choice as Video.getImageTypeAr: type and ratio, else the ratio, else the first image.
     */
    public String getImageTypeAr(String type, String ar) {
        // Image.of takes the ratio first, so the arguments are swapped against this method's own
        // order.
        return Image.of(img, ar, type);
    }

    /**
     * The 16:9 image shown in catalogue grids.
     */
    public String getImageGrid() {
        // Grids rely on getImageAr's fallback, so a programme with no 16:9 image still shows its
        // first image.
        return getImageAr("16:9");
    }

    /**
     * All images of the aspect ratio, never null.
     */
    public Image[] getImages(String ar) {
        ArrayList<Image> list = new ArrayList<>();
        if (img != null)
            for (Image i : img) {
                // Compared with ar.equals, so images with a null ratio are skipped. Example:
                // ratios 16:9, 2:3, 16:9 with ar "16:9" give the first and third images, in array
                // order.
                if (ar.equals(i.ar))
                    list.add(i);
            }
        return list.toArray(new Image[0]);
    }
}
