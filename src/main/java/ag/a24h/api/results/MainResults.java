package ag.a24h.api.results;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * A {"result":[...]} response. Gson takes the element type from the concrete subclass.
 */
public class MainResults<T> extends DataObject {
    @SerializedName("result")
    public T[] result;
}
