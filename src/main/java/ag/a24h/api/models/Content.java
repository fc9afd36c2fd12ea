/*
 * Models a content card and loads it from the contents endpoints. one fetches a card by id, search
 * runs a text query, and schedules lists a card's airings. Each call parses the JSON answer with
 * Gson and forwards the result or an error to an optional loader. getId turns the string id into a
 * number through a map shared by all cards, and the image getters delegate to Image.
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

import java.util.HashMap;

/**
 * A content card of the row-based home: it can have schedules, videos and trailers.
 */
public class Content extends DataObject {
    /**
     * Maps each string id to a sequential number in first-seen order, as in Trailers.
     */
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    /**
     * The id is a string, so getId maps it to a number instead of parsing it.
     */
    @SerializedName("id") public String id;
    @SerializedName("content_type") public String content_type;
    @SerializedName("title") public String name;
    @SerializedName("short") public String shortDescription;
    @SerializedName("description") public String description;
    @SerializedName("age") public int age;
    @SerializedName("year") public String year;
    @SerializedName("rating_imdb") public float ratingIMDB;
    @SerializedName("rating_kinopoisk") public float ratingKinopoisk;
    @SerializedName("genres") public ContentGenre[] genres;
    @SerializedName("countries") public ContentCountrie[] countries;
    @SerializedName("img") public Image[] img;
    @SerializedName("favorite") public Video.Favorite favorite;
    @SerializedName("trailers") public Trailers[] trailers;
    @SerializedName("videos") public Video[] videos;

    public static class ContentGenre extends Genre {
    }

    public static class ContentCountrie extends Countrie {
    }

    /**
     * The search answer wraps its cards in a "result" array.
     */
    public static class SearchResult extends DataObject {
        @SerializedName("result") public Content[] result;

        public interface Loader extends ResponseObject.LoaderResult { void onLoad(Content.SearchResult result); }
    }

    public interface LoaderOne extends ResponseObject.LoaderResult { void onLoad(Content item); }

    public Content() {
    }

    @Override
    public long getId() {
        // Example: ids "a", "b", "a" in that order give 0, 1, 0. The map is static, so an id keeps
        // its number for the life of the process. A null id is also a valid HashMap key and gets
        // its own number.
        if (idMap.get(id) == null)
            idMap.put(id, idMap.size());
        return idMap.get(id);
    }

    public static void one(String id, final LoaderOne loader) {
        DataSource.call(new String[]{"contents", id}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    // An empty answer makes Gson return null, which the loader receives as a
                    // normal result. Malformed JSON goes to onError with code -1.
                    Content data = new Gson().fromJson(item, Content.class);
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
     * Returns the handle from DataSource.call, which the other loaders here drop.
     */
    public static DataSource.dataClient search(String text, final SearchResult.Loader loader) {
        HashMap<String, String> params = new HashMap<>();
        // The query is sent unchanged as the "text" parameter.
        params.put("text", text);
        return DataSource.call(new String[]{"contents", "search"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    SearchResult data = new Gson().fromJson(item, SearchResult.class);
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

    public void schedules(final Schedule.Loader loader) {
        // Uses this card's own id, so the card must have been loaded with one.
        DataSource.call(new String[]{"contents", id, "schedules"}, new ResponseObject.LoaderAll() {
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
     * An existing favourite record means remove, otherwise add. Users answers with null, so
     * callers reload the content.
     */
    public void toggleFavorite(final LoaderOne loader) {
        // Only the presence of favorite decides the direction, and its id names the record to
        // delete.
        if (favorite != null)
            Users.favoritesDelete(favorite.id, loader);
        else
            Users.favorites(this, loader);
    }

    /**
     * The first image of the type, else the first image; "" without images.
     */
    public String getImage(String type) {
        // The false flag matches by type; getImageAr below passes true to match by ratio.
        return Image.first(img, type, false);
    }

    /**
     * The first image of the aspect ratio, else the first image; "" without images.
     */
    public String getImageAr(String ar) {
        return Image.first(img, ar, true);
    }

    /**
     * Ratio and type, else the ratio, else the first image; "" without images.
     */
    public String getImageArType(String ar, String type) {
        // Image.of takes the ratio before the type, as here.
        return Image.of(img, ar, type);
    }
}
