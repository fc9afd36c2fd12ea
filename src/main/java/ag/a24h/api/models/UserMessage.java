/*
 * Loads the current user's messages from users/self/messages and deletes single ones. Both calls
 * go through DataSource with an anonymous LoaderAll that forwards the outcome to the caller's
 * loader, which may be null. loadAll parses the answer with Gson into an array, while delete
 * passes the raw answer on unchanged.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A server message to the user. Deleting it marks it read.
 */
public class UserMessage extends DataObject {
    @SerializedName("id") public long id;
    @SerializedName("title") public String title;
    @SerializedName("text") public String text;

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(UserMessage[] messages); }

    @Override
    public long getId() {
        return id;
    }

    public static void loadAll(final Loader loader) {
        DataSource.call(new String[]{"users", "self", "messages"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    // If the JSON is malformed or is not an array, Gson throws JsonSyntaxException
                    // or IllegalStateException. The loader then gets error code -1 with the
                    // exception message instead of onLoad.
                    UserMessage[] data = new Gson().fromJson(item, UserMessage[].class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            // Server errors pass through with their own code and message.
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    /**
     * The loader, which may be null, gets the raw server answer.
     */
    public void delete(final ResponseObject.LoaderAll loader) {
        // The message id is the last path segment, so id 42 deletes users/self/messages/42.
        DataSource.delete(new String[]{"users", "self", "messages", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                if (loader != null)
                    loader.onLoad(item);
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        });
    }
}
