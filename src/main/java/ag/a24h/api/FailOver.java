/*
 * Fetches the failover settings from the "failover" endpoint, parses the JSON reply with Gson into
 * a FailOver and hands it to the caller's Loader. A reply that Gson cannot parse is reported to
 * the same Loader as an error with code -1 and the exception's message.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class FailOver extends DataObject {

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(FailOver check);
    }

    /**
     * Returns the client handle produced by DataSource.call; the path array names the endpoint and
     * the final null sends no parameters.
     */
    public static DataSource.dataClient load(Loader loader) {
        return DataSource.call(new String[]{"failover"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    FailOver data1 = new com.google.gson.Gson().fromJson(response, FailOver.class);
                    if (loader != null) loader.onLoad(data1);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    // Code -1 marks a local parse failure, kept apart from the codes that arrive
                    // through onError.
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        }, null);
    }

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("api")
    public String api;

    @SerializedName("entrance_message")
    public String entranceMessage;

    @SerializedName("exit_message")
    public String exitMessage;
}
