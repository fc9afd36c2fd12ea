/*
 * Offers four fixed display formats (original, zoom, wide, 4:3, ids 1 to 4) and keeps the chosen
 * id in a preference. Stored id 3 is the default when nothing is stored. next_value and
 * setDisplayFormat change the choice and push settings, parseDisplayType stores a format by key,
 * and displayType reads it back.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class DisplayFormat  extends DataObject {

    @SerializedName("id")
    public final long id;
    @SerializedName("name")
    private final String name;
    @SerializedName("key")
    public final String key;
    @SerializedName("humanName")
    public final int humanName;

    @Override
    public long getId() {
        return id;
    }
    private DisplayFormat(long id, String name, String key, int human){
        this.id = id;
        this.name = name;
        this.key = key;
        this.humanName = human;
    }

    public String getHumanName(){
        // humanName holds a string resource id, resolved on each call.
        return WinTools.getString(humanName);
    }

    private static DisplayFormat[] list;
    /**
     * Built once on first call, with names resolved then; array order matches ids 1 to 4, which
     * next_value's modulo relies on.
     */
    public static DisplayFormat[] getList(){
        if (list == null) {
            list = new DisplayFormat[] {
                    new DisplayFormat(1, WinTools.getString(R.string.display_source), "original", R.string.display_source_human),
                    new DisplayFormat(2, WinTools.getString(R.string.display_increase), "zoom", R.string.display_increase_human),
                    new DisplayFormat(3, WinTools.getString(R.string.display_16_9), "wide", R.string.display_16_9_human),
                    new DisplayFormat(4, WinTools.getString(R.string.display_4_3), "4:3", R.string.display_4_3_human),
            };
        }
        return list;
    }

    private static final String DISPLAY_FORMAT = "display_format";
    public static int next_value() {
        // Cycles through the ids 1→2→3→4→1. When no value is stored, it counts as 3, so the first
        // call selects 4. For example, stored 4 gives 4 % 4 + 1 = 1.
        int value = (GlobalVar.GlobalVars().getPrefInt(DISPLAY_FORMAT, 3) % getList().length) + 1 ;
        setDisplayFormat(value);
        return value;
    }
    public static void setDisplayFormat(long id) {
        // Compares with the resolved current format, so storing the id it already has skips the
        // write and the settings push.
        DisplayFormat format = displayType();
        if (format.id == id){
            // пока ничего не делаем
        } else {
            GlobalVar.GlobalVars().setPrefInt(DISPLAY_FORMAT, (int) id);
            Auth.updateSettings();
        }
    }

    /**
     * Maps a key such as zoom to its id and stores it without pushing settings; an unknown key
     * leaves the preference unchanged.
     */
    public static void parseDisplayType(String type){
        for (DisplayFormat format : getList() ){
            if ( format.key.equals( type )){
                GlobalVar.GlobalVars().setPrefInt(DISPLAY_FORMAT, (int) format.id);
            }
        }
    }

    public static DisplayFormat displayType(){
        // Default 3 matches next_value; a stored id outside 1 to 4 falls back to the first format.
        int current = GlobalVar.GlobalVars().getPrefInt(DISPLAY_FORMAT, 3);
        for (DisplayFormat item: getList() ) {
            if (item.getId() == current)
                return  item;
        }
        return getList()[0];
    }
}
