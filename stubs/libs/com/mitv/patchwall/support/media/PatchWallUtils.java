// Stand-in for the PatchWall launcher's media support library: keeps history videos and subscriptions in the launcher's content provider.
package com.mitv.patchwall.support.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class PatchWallUtils {
    /** Authority of the launcher's media provider; without that launcher on the device, ContentResolver finds no provider. */
    static final String AUTHORITY = "com.mitv.patchwall.media";
    static final Uri HISTORY_VIDEOS = Uri.parse("content://" + AUTHORITY + "/history_video");
    static final Uri SUBSCRIPTIONS = Uri.parse("content://" + AUTHORITY + "/subscription");
    static final String ID = "id";

    public static boolean existHistoryVideo(Context context, String id) { return exists(context, HISTORY_VIDEOS, id); }
    public static Uri insertHistoryVideo(Context context, HistoryVideo video) { return context.getContentResolver().insert(HISTORY_VIDEOS, video.values); }
    public static int updateHistoryVideo(Context context, HistoryVideo video) { return update(context, HISTORY_VIDEOS, video.values); }
    public static int deleteAllHistoryVideos(Context context) { return context.getContentResolver().delete(HISTORY_VIDEOS, null, null); }

    public static boolean existSubscription(Context context, String id) { return exists(context, SUBSCRIPTIONS, id); }
    public static Uri insertSubscription(Context context, Subscription subscription) { return context.getContentResolver().insert(SUBSCRIPTIONS, subscription.values); }
    public static int updateSubscription(Context context, Subscription subscription) { return update(context, SUBSCRIPTIONS, subscription.values); }

    private static boolean exists(Context context, Uri table, String id) {
        try (Cursor c = context.getContentResolver().query(table, new String[]{ID}, ID + "=?", new String[]{id}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    private static int update(Context context, Uri table, ContentValues values) {
        return context.getContentResolver().update(table, values, ID + "=?", new String[]{values.getAsString(ID)});
    }
}
