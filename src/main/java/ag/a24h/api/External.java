/*
 * Resolves an external reference into content, program, video or filter ids by querying the server
 * and parsing the reply into an External. Each lookup sends one id as a request property. On
 * success it parses the JSON; parse failures reach the callback with code -1, and server errors
 * pass through unchanged. A null callback silently drops both results and errors.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

// external identifier to link to content, video or program or filter,
//  data valied varable by type/id
// get load(external)
public class External extends DataObject {
    /**
     * Callback for lookups; the error callback comes from LoaderResult.
     */
    public interface Load extends ResponseObject.LoaderResult {
        void onLoad(External result);
    }

    /**
     * Numeric ids stay 0 when the response omits them, so callers can only read 0 as absent.
     */
    @SerializedName("program_id")
    public long program_id;

    @SerializedName("video_id")
    public long video_id;

    @SerializedName("filter_id")
    public long filter_id;

    /**
     * The only id kept as a string, so it is null rather than 0 when the response omits it.
     */
    @SerializedName("content_id")
    public String content_id;


    @SerializedName("program_episode_id")
    public long program_episode_id;

    @SerializedName("video_episode_id")
    public long video_episode_id;


    /**
     * Queries external/link_content/from_content with the given content_id. String.valueOf sends a
     * null id as the text "null".
     */
    public static void fromContent(String content_id,  Load load){

        Map<String, String> props = new HashMap<>();
        props.put("content_id", String.valueOf(content_id));

        DataSource.call(
                new String[]{"external", "link_content", "from_content"}
                , new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        try {
                            External object = new Gson().fromJson(json, External.class);
                            if (load != null)
                                load.onLoad(object);
                        }catch (IllegalStateException | JsonSyntaxException e) {
                            if (load != null)
                                load.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        if (load != null)
                            load.onError(error, msg);
                    }
                }
                , props
        );

    }
    /**
     * Queries external/find/filter with the id under the row_id key. A null id is sent as the text
     * "null".
     */
    public static void fromRow(String row_id,  Load load){

        Map<String, String> props = new HashMap<>();
        props.put("row_id", String.valueOf(row_id));

        DataSource.call(
                new String[]{"external", "find", "filter"}
                , new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        try {
                            External object = new Gson().fromJson(json, External.class);
                            if (load != null)
                                load.onLoad(object);
                        }catch (IllegalStateException | JsonSyntaxException e) {
                            if (load != null)
                                load.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        if (load != null)
                            load.onError(error, msg);
                    }
                }
                , props
        );

    }

    /**
     * Uses the same external/find/filter endpoint as fromRow, but puts the id under the rowset_id
     * key.
     */
    public static void fromRowSet(String rowset_id,  Load load){

        Map<String, String> props = new HashMap<>();
        props.put("rowset_id", String.valueOf(rowset_id));

        DataSource.call(
                new String[]{"external", "find", "filter"}
                , new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String json) {
                        try {
                            External object = new Gson().fromJson(json, External.class);
                            if (load != null)
                                load.onLoad(object);
                        }catch (IllegalStateException | JsonSyntaxException e) {
                            if (load != null)
                                load.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int error, Message msg) {
                        if (load != null)
                            load.onError(error, msg);
                    }
                }
                , props
        );

    }
}
