/*
 * Wraps a single key string serialized as "key"; getId always returns 0, so all instances report
 * the same id.
 */
package ag.a24h.general.search;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

public class PressChar extends JObject {
    @Override
    public long getId() {
        return 0;
    }

    @SerializedName("key")
    final String key;
    PressChar(String ch){
        this.key = ch;
    }
}
