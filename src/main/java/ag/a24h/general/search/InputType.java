/*
 * Immutable id and name pair mapped to JSON "id" and "name"; HolderInputType.draw compares its id
 * with the shared selection.
 */
package ag.a24h.general.search;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

public class InputType extends JObject {
    @Override
    public long getId() {
        return id;
    }

    @SerializedName("id")
    public final long id;
    @SerializedName("name")
    public final String name;
    public InputType(long id, String name){
        this.id = id;
        this.name = name;
    }
}
