/*
 * Pairs a numeric id with a display name; toString returns the name alone.
 */
package ag.a24h.api.models.system;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class Name extends DataObject {
    @SerializedName("id")
    private final long id;
    @SerializedName("name")
    public final String name;

    @Override
    public long getId() {
        return id;
    }

    public Name(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Ids come from array position, so a names array of a, b gives ids 0 and 1.
     */
    public static Name[] fromStrings(String[] names){
        Name[] array = new Name[names.length];
        int i = 0;
        for (String name: names) {
            array[i] = new Name(i, name);
            i++;
        }
        return array;
    }
    @Override
    public String toString(){
        return name;
    }
}
