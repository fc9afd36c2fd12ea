/*
 * Holds process-wide, reassignable references to the activity classes used for each screen type,
 * plus the class shown first at launch. The fields are public and static, so any code can swap in
 * another class before it is used. setStartActivity replaces the start class and logs its name,
 * and getStartActivity returns it, which is Login2Activity until replaced.
 */
package ag.system;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.general.GridActivity;
import ag.a24h.general.RowsetActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.ContentCardActivity;

import android.util.Log;

public class ActivityManager {
    private static final String TAG = ActivityManager.class.getName();

    public static Class<?> rowSetActivity = RowsetActivity.class; // activity class list
    public static Class<?> gridActivity = GridActivity.class;
    public static Class<?> settingsActivity = Settings2Activity.class;
    public static Class<?> playActivity = PlayActivity.class;
    public static Class<?> contentCardActivity = ContentCardActivity.class;
    public static Class<?> programActivity = ProgramActivity.class;
    public static Class<?> multiActivity = MultiActivity.class;
    public static Class<?> singleActivity = SingleActivity.class;

    public static Class<?> startActivity = Login2Activity.class;


    /**
     * The field is assigned before getName() is called for the log line, so a null argument is
     * stored and then throws.
     */
    public static void setStartActivity(Class<?> stAct) {
        startActivity = stAct;
        Log.i(TAG, "startActivity: " + stAct.getName());
    }

    public static Class<?> getStartActivity(){
        return  startActivity;
    }

}
