package ag.common.data;

import com.google.gson.annotations.SerializedName;

/**
 * A model whose "id" is a large number or a string, e.g. "405444305897914946". It is kept as
 * sent; getId parses it, and gives 0 when it is not a number.
 */
public class DataLongObject extends DataObject {
    @SerializedName("id")
    private String id;

    public DataLongObject() {
    }

    public String getStringId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public long getId() {
        try {
            return id == null ? 0 : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
