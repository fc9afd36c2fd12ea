package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Watch position of one item: seconds watched and when (viewed_at, compared as text).
 */
public class History extends DataObject {
    @SerializedName("id") public String id;
    @SerializedName("seconds") public int seconds;
    @SerializedName("viewed_at") public String viewed_at;

    public History() {
    }

    /** The id as a number; 0 for the blank entry (no id), which the continue choice reads as "from the start". */
    @Override
    public long getId() {
        try {
            return id == null ? 0 : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
