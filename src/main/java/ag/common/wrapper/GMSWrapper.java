/*
 * Decides once whether Google Play services are usable and caches the answer for later checks. It
 * also opens the app's Play Store page when the Play Store app can handle the request.
 */
package ag.common.wrapper;

import ag.common.tools.WinTools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesMissingManifestValueException;

import java.util.List;

public class GMSWrapper extends Wrapper {
    private static final String TAG = GMSWrapper.class.getCanonicalName();

    /**
     * Null means availability has not been checked yet; after the first noGMS call it holds the
     * cached result for the rest of the process.
     */
    public static Boolean gmsEnable = null;

    /**
     * The check runs only on the first call. The result, including a false caused by a caught
     * error, is reused until the field is reset.
     */
    public static boolean noGMS() {
        if (gmsEnable == null) {
            gmsEnable = gmsServer();
        }
        return !gmsEnable;
    }

    public static boolean gmsServer() {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            if (googleApiAvailability != null) {
                int availableGMS = googleApiAvailability.isGooglePlayServicesAvailable(WinTools.getContext());

                Log.i(TAG, "GMS error:" + GoogleApiAvailability.getInstance().getErrorString(availableGMS));

                // Only ConnectionResult.SUCCESS counts as available; any other status, such as
                // services needing an update, is treated as missing.
                return availableGMS == ConnectionResult.SUCCESS;
            }
        }catch (NoSuchMethodError      |
                NoSuchFieldError       |
                IllegalArgumentException      |
                IllegalMonitorStateException   |
                ArrayIndexOutOfBoundsException |
                ExceptionInInitializerError |
                ClassCircularityError       |
                VerifyError       |
                AbstractMethodError       |
                NoClassDefFoundError      |
                GooglePlayServicesMissingManifestValueException e) {
            e.printStackTrace();
        }catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A null instance or any caught error ends up here, so availability is reported as false.
        return false;
    }


    public static boolean openAppRating(Context context) {
        String appId = context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appId));

        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // The flags start the Play Store in a new task, reset an existing one if needed
                // and clear activities above the target, so the link works from a non-activity
                // context.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }

        return marketFound;
    }
}
