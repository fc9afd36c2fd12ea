/*
 * Offers four fixed age-time options, with ids 1 to 4 and limits of 15, 30, 60 and 480 minutes,
 * and tracks whether that time has run out since the last access stamp. The chosen id lives in a
 * preference; next_value steps it and pushes settings, and notAccess measures from the moment
 * setAccessTime recorded.
 */
package ag.a24h.api.models.system;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import com.google.gson.annotations.SerializedName;

public class AgeTime  extends DataObject {

    private static final String AgeTime = "ageTimeMain";
    @SerializedName("id")
    private final int id;
    @SerializedName("name")
    public final String name;
    @SerializedName("min")
    private final int min;

    @Override
    public long getId() {
        return id;
    }

    private AgeTime(int id, String name, int min) {
        this.id = id;
        this.name = name;
        this.min = min;
    }

    private static AgeTime[] list;
    /**
     * Built on first use, with names resolved then; array order matches ids 1 to 4, which the
     * modulo step in next_value relies on.
     */
    private static AgeTime[] getList(){
        if (list == null) {
            list = new AgeTime[] {
                    new AgeTime(1, WinTools.getString(R.string.age_time_15), 15),
                    new AgeTime(2, WinTools.getString(R.string.age_time_30), 30),
                    new AgeTime(3, WinTools.getString(R.string.age_time_1h), 60),
                    new AgeTime(4, WinTools.getString(R.string.age_time_8h), 8*60),
            };
        }
        return list;
    }

    public static AgeTime current(){
        // Id 1 is the default when nothing is stored, and an id not in the list falls back to the
        // first entry.
        int current = GlobalVar.GlobalVars().getPrefInt(AgeTime, 1);
        for (AgeTime item : getList() ){
            if (item.getId() == current) {
                return item;
            }
        }
        return getList()[0];
    }

    public static int next_value() {
        // Wraps after the last entry: id 4 gives 4 % 4 + 1 = 1.
        int value = (current().id % getList().length) + 1 ;
        setAgeTime(value);
        return value;
    }
    private static void setAgeTime(int age_time) {
        GlobalVar.GlobalVars().setPrefInt(AgeTime, age_time);
        Auth.updateSettings();
    }

    /**
     * Epoch seconds of the last setAccessTime call; while it is still 0, the elapsed time counts
     * from the epoch, so notAccess is true whenever ageAccess is on.
     */
    private static long nLoginTime = 0;
    public static boolean notAccess(){
        // Example: with the 30-minute option, access is refused once more than 1800 seconds pass.
        return GlobalVar.GlobalVars().getPrefBoolean("ageAccess")
                && System.currentTimeMillis()/1000 - nLoginTime > current().min * 60 ;
    }

    public static void setAccessTime() {
        nLoginTime = System.currentTimeMillis()/1000;
    }
}
