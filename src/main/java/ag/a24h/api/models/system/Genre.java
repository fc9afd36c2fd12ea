/*
 * A genre entry mapped by Gson, whose int id serves as the DataObject id.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Genre extends DataObject {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;

    @Override
    public long getId() {
        return id;
    }
}
