/*
 * Publishes watch history and promotional subscriptions to the launcher through the PatchWall
 * support library. Broadcast schedules and on-demand videos each become a HistoryVideo keyed by an
 * id, carrying a deep link back into the app and a position; an existing entry is updated,
 * otherwise a new one is inserted. The two history methods run only when a resource flag and a
 * vendor check both allow it. patchWallPacket turns a promo item into a Subscription with the same
 * update-or-insert logic.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.mitv.patchwall.support.media.HistoryVideo;
import com.mitv.patchwall.support.media.PatchWallUtils;
import com.mitv.patchwall.support.media.Subscription;

public class PatchWall extends Wrapper {
    private final static String TAG = PatchWall.class.getName();
    /**
     * Writes nothing unless the boolean resource flag is true and the vendor check returns
     * nonzero.
     */
    public static void PatchWallUtils(Schedule schedule, long posMs 	){
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi))
            return;
        if (Vendor.isXiaomi() == 0)
            return;

        // Builds an intent-style URI carrying the channel id and the caller's position. The
        // history entry's id is the program id, not the schedule id.
        String appLink = "content://" + WinTools.getContext().getPackageName() + "/schedule/" + schedule.channel_id + "/" + posMs + "#Intent;action=SCHEDULE;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        String id = String.valueOf(schedule.program.getId());

        // The poster is the program's 2:3 image with a 480x720 crop query appended.
        String poster = schedule.program.getImageAr("2:3");
        poster += "?w=480&h=720&crop=true";

        try {
            Log.i(TAG, "MI_STAT:" + id);
            if(PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                // Position is measured from the real start when realTimestamp is positive,
                // otherwise from the nominal start; below 60 nothing is written. For example,
                // posMs 1000100 and timestamp 1000000 give 100, which is recorded.
                long point = (posMs  - schedule.timestamp);
                if(schedule.realTimestamp > 0)
                    point = (posMs - schedule.realTimestamp);
                if(point < 60)
                    return;

                // The third builder argument is "0-" followed by the program's age value. The
                // update path sets only poster, CP, position and duration.
                HistoryVideo.Builder videoBuilder = new HistoryVideo.Builder(id, appLink, "0-" + schedule.program.age);
                videoBuilder
                        .setVerticalPoster(poster)
                        .setCP(300003)
                        .setPosition(point)
                        .setDuration((schedule.etm() - schedule.timestamp));

                PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), videoBuilder.build());
                Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + point);
                Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + point);
            } else {
                long point = (posMs  - schedule.timestamp);
                if(schedule.realTimestamp > 0)
                    point = (posMs - schedule.realTimestamp);
                if(point < 60)
                    return;

                Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + point);
                HistoryVideo.Builder videoBuilder = new HistoryVideo.Builder(id, appLink, "0-" + schedule.program.age);
                // The insert path also sets the episode id and horizontal poster; the repeated
                // setters overwrite the same values.
                videoBuilder
                        .setVerticalPoster(poster)
                        .setEpisodeId(schedule.getStrId())
                        .setPosition(point)
                        .setCP(300003)
                        .setVerticalPoster(poster)
                        .setHorizontalPoster(poster)
                        .setEpisodeId(schedule.getStrId())
                        .setPosition(point)
                        .setDuration((schedule.etm() - schedule.timestamp));
                Log.i(TAG, "NotifyLive: Add NotifyLive builder:" + videoBuilder.toString());
                Uri uri = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), videoBuilder.build());
                Log.i(TAG, "NotifyLive:" + uri);
            }

        } catch (IllegalStateException | SecurityException e) {
            // Illegal-state and security errors, and then any other runtime exception, are logged
            // and swallowed, so callers never see a failure.
            Log.i(TAG, "NotifyLive: error" + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e){
            e.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + e.getMessage());
        }
    }
    /**
     * Always forwards to AndroidTVWrapper first, before the flag and vendor checks, so that update
     * happens on every device.
     */
    public static void PatchWallUtilsVideo(Video video, int episode_id, long posMs 	){
        AndroidTVWrapper.AndroidTV(video, episode_id, posMs);

        if (Vendor.isXiaomi() == 0)
            return;
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi))
            return;
        // Without a current activity, the PatchWall write is skipped and
        // AndroidTVWrapper.NotifyVideo is posted 100 ms later. It goes to a Handler bound to the
        // calling thread, so that thread needs a looper.
        if(WinTools.getActivity() == null){
            Log.i(TAG, "NotifyLive skip");
            new Handler().postDelayed(()->{
                AndroidTVWrapper.NotifyVideo(video, episode_id, posMs);
            }, 100);
            return;
        }
        // Converts milliseconds to whole seconds with rounding, so 90500 becomes 91.
        long posSec = Math.round(posMs/1000f);
        // The negated video id is the history key; for example, 42 becomes "-42".
        String id = -video.id + "";
        // The link carries the video id, the episode id and the rounded seconds.
        String appLink = "content://" + WinTools.getContext().getPackageName() + "/video/" + video.id + "/" + episode_id + "/" + posSec + "#Intent;action=VIDEOPLAY;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";

        Log.i(TAG, "MI_STAT:" + id);
        // An existing entry gets only CP and position. Exceptions from the library are not caught
        // here and reach the caller.
        if(PatchWallUtils.existHistoryVideo(WinTools.getContext(), id)) {
            HistoryVideo.Builder videoBuilder = new HistoryVideo.Builder(id, appLink, "0-" + video.age);
            videoBuilder.setCP(300003);

            videoBuilder.setPosition(posSec);

            PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), videoBuilder.build());
            Log.i(TAG, "NotifyLive appLink:" + appLink);
            Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + posSec);
        } else {
            String poster = video.getImage("cover");
            poster += "?w=480&h=720&crop=true";

            Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + posSec);
            HistoryVideo.Builder videoBuilder = new HistoryVideo.Builder(id, appLink, "0-" +  video.age);
            // A new entry takes the title, the cover image with a crop query, and the episode id,
            // and its duration is set to the same seconds value as the position.
            videoBuilder.setTitle(video.name).setCP(300003)
                    .setVerticalPoster(poster)
                    .setHorizontalPoster(poster)
                    .setEpisodeId(String.valueOf(episode_id))
                    .setPosition(posSec)
                    .setDuration((posSec));

            Uri url = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), videoBuilder.build());

            Log.i(TAG, "NotifyLive appLink:" + appLink);
            Log.i(TAG, "NotifyLive:" + url);
            Log.i(TAG, "NotifyLive builder" + videoBuilder);

        }
    }

    /**
     * An instance method, unlike the others. It builds a Subscription from the promo's id, title,
     * wide image, description and a deep link derived from the package name. It then updates the
     * subscription if one with that id exists, and inserts it otherwise.
     */
    public void patchWallPacket(Filter.promoStandart data) {
        try {
            String id = String.valueOf(data.getId());
            Log.i(TAG, "promoStandart:" + data.title + " id:" + id);
            String pack = WinTools.getContext().getPackageName();
            String appLink = data.destination.getDeepLink(pack);
            Log.i(TAG, "promoStandart:" + appLink);

            Subscription.Builder builder = new Subscription.Builder(id, appLink);
            builder.setTitle(data.title).setHorizontalPoster(data.getTypeImage("wide") + "?w=450&h=300&crop=true");

            builder.setDescription(data.description);
            builder.setCP(300003);

            if (PatchWallUtils.existSubscription(WinTools.getContext(), id)) {
                PatchWallUtils.updateSubscription(WinTools.getContext(), builder.build());
                return;
            }
            Uri url = PatchWallUtils.insertSubscription(WinTools.getContext(), builder.build());
            Log.i(TAG, "packet uri: " + url.toString());
        } catch (IllegalStateException | SecurityException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
