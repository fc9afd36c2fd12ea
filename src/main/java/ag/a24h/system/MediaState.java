/*
 * Takes a one-time snapshot of three media playback properties. On models whose name contains
 * "Vermax", it then sets all three to "1". Callers can later switch them to "0" for
 * video-on-demand or put the snapshot values back. init must run first: until the single instance
 * exists, restore does nothing and initVodProperty skips its blanking and logging. getProperty
 * formats the current values as a single string.
 */
package ag.a24h.system;

import ag.common.wrapper.FirebaseWrapper;

import android.os.Build;
import android.util.Log;

import com.droidlogic.app.SystemControlManager;

import java.util.HashMap;

public class MediaState {
    private static final String TAG = MediaState.class.getSimpleName();

    /**
     * Snapshot taken in the constructor before any override. A null entry means the property was
     * unset at that time.
     */
    private HashMap<String, String> values = new HashMap<>();
    private static MediaState mediaState;
    private static SystemControlManager mSystemControl;

    private static String[] systemProperties = {
            "media.omx.single_mode",
            "media.omx.stream_mode",
            "media.omx.display_mode"
    };

    public MediaState( ) {
        for (String s : systemProperties) {
            String v = System.getProperty(s);
            Log.i(TAG, s + ":" + v);
            values.put(s, v);
        }

        Log.i(TAG, "Build.MODEL:" + Build.MODEL + " res:"  + (Build.MODEL.contains("Vermax")));
        // The snapshot has already been stored above, so a later restore brings back the
        // pre-override values rather than "1".
        if (Build.MODEL.contains("Vermax")) {
            System.setProperty("media.omx.display_mode", "1");
            System.setProperty("media.omx.single_mode", "1");
            System.setProperty("media.omx.stream_mode", "1");
            if( FirebaseWrapper.getFireBaseRemoteConfig() == null)
                Log.i(TAG, "getFireBaseRemoteConfig: null");
        }
        showProperty();
    }

    /**
     * Each property is appended as "name:value ". An unset value prints as one space, so an unset
     * single mode gives "media.omx.single_mode:  ".
     */
    public static String getProperty(){
        StringBuilder buff = new StringBuilder();
        for ( String property: systemProperties){
            String v = System.getProperty(property);
            if ( v == null) v = " ";
            buff.append(property).append(":").append(v).append(" ");
        }
        return buff.toString();
    }

    private void showProperty(){
        for ( String property: systemProperties){
            String v = System.getProperty(property);
            Log.i(TAG, property + ":" + v);
        }
    }

    public static void init(){
        // Only the first call builds the instance. Later calls keep the original snapshot instead
        // of recapturing values that may already be overridden.
        if ( mediaState == null)
            mediaState = new MediaState();
    }

    public static void restore(){
        if ( mediaState == null) return;

        Log.i(TAG, "restore");
        for (String s : systemProperties) {
            String v = mediaState.values.get(s);
            // Properties that were unset at snapshot time are cleared back to unset.
            if ( v != null)
              System.setProperty(s, v);
            else
              System.clearProperty(s);
        }
    }

    public static void initVodProperty(){
        Log.i( TAG, "initVodProperty:" + Build.MODEL);

        if( Build.MODEL.contains("Vermax")) {
            // The properties are blanked only once init has run. Either way they all end up as
            // "0".
            if ( mediaState != null) {
                Log.i(TAG, "initVodProperty");
                System.setProperty("media.omx.single_mode", "");
                System.setProperty("media.omx.stream_mode", "");
                System.setProperty("media.omx.display_mode", "");
            }

            System.setProperty("media.omx.display_mode", "0");
            System.setProperty("media.omx.single_mode", "0");
            System.setProperty("media.omx.stream_mode", "0");

            if ( mediaState != null)
                mediaState.showProperty();
        }
    }
}
