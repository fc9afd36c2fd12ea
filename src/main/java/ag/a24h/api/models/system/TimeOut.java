/*
 * One option for the video timeout setting, labelled from string resources, with the id as its
 * number. The static helpers read the chosen index from the "timeout" preference and move it
 * forward in a cycle through the settings_video_timeout_array resource.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class TimeOut extends DataObject
{
    @Override
    public long getId() {
        return id;
    }

    @SerializedName("id")
    private final int id;

    @SerializedName("name")
    public final String name;

    @SerializedName("key")
    public String key;

    public TimeOut(int id)
    {
        this.id = id;
        // An id of 0 gets its own label instead of the formatted one.
        name  = (id == 0)
                ? WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format_empty)
                : WinTools.getContext().getResources().getString(R.string.settings_video_timeout_format,
                    GlobalVar.decline(id, "hour")
                );
    }

    /**
     * Moves to the next index, stores it and returns it, wrapping past the last entry. Example:
     * with five entries, current index 4 becomes 0.
     */
    public static int next_value()
    {
        int next = current();
        ++next;
        next = next % WinTools.getContext().getResources().getIntArray(R.array.settings_video_timeout_array).length;
        setValue(next);
        return next;

    }

    public static int current()
    {
        // Falls back to index 3 when the preference store is not available or holds no value.
        if (GlobalVar.GlobalVars() == null ) return 3;
        return GlobalVar.GlobalVars().getPrefInt("timeout", 3);
    }

    private static void setValue(int i) {
        GlobalVar.GlobalVars().setPrefInt("timeout", i);
    }
}
