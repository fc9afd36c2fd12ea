/*
 * Holds the three auto-playback choices in a list built on first use, and keeps the chosen id in
 * the "autoPlayback" preference. currentObject reads that preference and maps it to an entry.
 * next_value moves it one step on and pushes the settings to the server through
 * Auth.updateSettings.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

/**
 * What happens when a VOD item ends: 0 plays the next one, 1 asks first, 2 stops.
 */
public class AutoPlayback extends DataObject {

    /**
     * Preference key; the constant has the same name as the class.
     */
    private static final String AutoPlayback = "autoPlayback";
    @SerializedName("id")
    private final int id;
    @SerializedName("name")
    public final String name;

    @Override
    public long getId() {
        return id;
    }

    private AutoPlayback(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static AutoPlayback[] list;

    /**
     * The list is built on first call, so the localized names are read through WinTools.getString
     * at that time. Each entry's index equals its id.
     */
    private static AutoPlayback[] getList() {
        if (list == null) {
            list = new AutoPlayback[] {
                    new AutoPlayback(0, WinTools.getString(R.string.auto_playback_next)),
                    new AutoPlayback(1, WinTools.getString(R.string.auto_playback_ask)),
                    new AutoPlayback(2, WinTools.getString(R.string.auto_playback_stop)),
            };
        }
        return list;
    }

    /**
     * A stored id that matches no entry falls back to 1 (ask).
     */
    public static AutoPlayback currentObject() {
        int current = GlobalVar.GlobalVars().getPrefInt(AutoPlayback, 1);
        for (AutoPlayback item : getList()) {
            if (item.id == current)
                return item;
        }
        return getList()[1];
    }

    /**
     * Cycles 0→1→2→0, stores and returns the new id.
     */
    public static int next_value() {
        // With three entries, id 2 gives (2+1)%3 = 0, which wraps back to playing the next item.
        int value = (currentObject().id + 1) % getList().length;
        GlobalVar.GlobalVars().setPrefInt(AutoPlayback, value);
        Auth.updateSettings();
        return value;
    }
}
