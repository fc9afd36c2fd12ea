/*
 * Gson-mapped fields that the playable items share: id, description, duration and the saved watch
 * position in history. getId widens the int id to long.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the playable VOD items (video and episode).
 */
public class Play extends DataObject {
    @SerializedName("id") public int id;
    @SerializedName("description") public String description;
    @SerializedName("duration") public int duration;
    @SerializedName("history") public History history;

    @Override
    public long getId() {
        return id;
    }
}
