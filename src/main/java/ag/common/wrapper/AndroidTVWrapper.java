/*
 * Publishes the app's content to the Android TV home screen through the TV provider. initChannels
 * creates the app's preview channel, or refreshes its name and logo when the icon version resource
 * changes. Video positions and live schedule entries are then written into that channel as preview
 * programs, and schedule programs are also added to the Watch Next row. Each publish path first
 * returns early on the vendor check or missing Google Play services; preview rows are also skipped
 * while no channel id is stored. Every row is replaced by deleting the row with the same id before
 * inserting it, and each row carries an intent whose content URI encodes what to open.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.common.FireBaseWrapper;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

public class AndroidTVWrapper extends Wrapper{
    private static final String TAG = AndroidTVWrapper.class.getCanonicalName();

    /**
     * Writes one preview row for a video into the app's channel. The row id is video.id, so a
     * later call for the same video replaces the earlier row rather than adding a second one.
     */
    public static void AndroidTV(Video video, int episode_id, long currentPosition){

        if (Vendor.isWildRed())
            return;

        if (GMSWrapper.noGMS())
            return;

        if(NotificationWrapper.getAndroidChannelId()==0)
            return;

        // Converts the player position from milliseconds to whole seconds for the intent URI,
        // rounding to nearest: 90,400 ms gives 90.4 and becomes 90, while 90,600 ms becomes 91.
        long time_position = Math.round(currentPosition/1000f);
        String poster = video.getImage("cover");

        PreviewProgram.Builder builder_program = new PreviewProgram.Builder();

        Log.i(TAG,"PosterNormal:"+poster);

        // The chained setters return the same builder, so the intent set on builder_program
        // further down is still included when program.build() runs.
        PreviewProgram.Builder program = builder_program
                .setChannelId(NotificationWrapper.getAndroidChannelId())
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                .setTitle(video.name)
                .setDescription(video.description)
                .setPosterArtUri(Uri.parse(poster))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
                .setId(video.id)
                .setWeight((int) (System.currentTimeMillis()/1000))
                .setContentId(String.valueOf(video.id))
                .setInternalProviderId(String.valueOf(video.id));

        Context context = WinTools.getContext();
        Intent play_intent = new Intent(context, ActivityManager.getStartActivity());
        play_intent.setAction("VIDEOPLAY");
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + "/video/"+video.id+"/"+episode_id+"/"+time_position);
        play_intent.setData(uri);
        builder_program.setIntent(play_intent);

        try {
            // Delete and insert share one try block. If the delete throws
            // IllegalArgumentException, the insert is skipped and only the log line below is
            // written.
            context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(video.id), null, null);
            Uri notifyUriOK = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.build().toContentValues());
            Log.i(TAG, "AndroidTV:" + notifyUriOK);
        }catch(IllegalArgumentException e){
            Log.i(TAG, "AndroidTV error delete");
        }
    }

    /**
     * Renames an existing TV provider channel, stores the app's round icon as its logo and records
     * the icon version resource in preferences. It is used for both the main channel and the
     * recommendation channel.
     */
    public static void updateChannels(long androidChannelId, String name){
        try {
            String channel = "content://android.media.tv/channel/" + androidChannelId;
            Log.i(TAG, "androidChannelId:" + androidChannelId +" => " + name);
            try (Cursor cursor = WinTools.getContext().getContentResolver().query(
                    Uri.parse(channel),
                    null,
                    null,
                    null,
                    null)) {

            // The rename happens only when the channel row exists; moveToNext positions the cursor
            // on the first row before Channel.fromCursor reads it.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToNext();
                Channel ch = Channel.fromCursor(cursor);
                Channel ch_up = new Channel.Builder(ch).setDisplayName(name).build();

                WinTools.getContext().getContentResolver()
                        .update(TvContractCompat.buildChannelUri(ch_up.getId()),
                                ch_up.toContentValues(),
                                null,
                                null);
                Log.i(TAG, "channel_icon_version:update name");
            }
            }

            // The logo is stored even when no channel row was found above, because this step sits
            // outside the cursor block.
            Log.i(TAG, "channel_icon_version:update icon");
            Bitmap bitmap = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
            ChannelLogoUtils.storeChannelLogo(WinTools.getContext(), androidChannelId, bitmap);
            GlobalVar.GlobalVars().setPrefInt("channel_icon_version", WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));
        } catch (NoClassDefFoundError | SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a live schedule entry as a preview row, then passes its program to the Watch Next
     * overload. Any early return inside the channel-id block also skips Watch Next. If no channel
     * id is stored, the preview row is skipped but Watch Next still runs.
     */
    public static void AndroidTV(Schedule schedule, long unix_time){

        if(Vendor.isWildRed())
            return;

        // The Firebase call happens before the Google Play services check, so it runs even on
        // devices without them.
        FireBaseWrapper.fabric(schedule);

        if (GMSWrapper.noGMS())
            return;

        if(NotificationWrapper.getAndroidChannelId()!=0) {

            if (schedule.program == null)
                return;

            if (schedule.channel_id == 0)
                return;

            ag.a24h.api.models.Channel ch = DataMain.instance().get(schedule.channel_id);
            if (ch == null)
                return;

            // Entries on channels with zero archived days are not published at all.
            if (ch.archived_days == 0)
                return;

            PreviewProgram.Builder builder_program = new PreviewProgram.Builder();

            String poster = schedule.program.getImageTypeAr("poster", "16:9");

            Log.i(TAG,"PosterNormal: "+poster);

            // Programs with an age rating of 18 or more are dropped. This check sits after the
            // poster lookup, and returning here also skips Watch Next.
            if(schedule.program.age>=18){
                return;
            }

            PreviewProgram.Builder program = builder_program
                    .setChannelId(NotificationWrapper.getAndroidChannelId())
                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                    .setTitle(schedule.program.name)
                    .setDescription(schedule.program.description)
                    .setPosterArtUri(Uri.parse(poster))
                    .setId(schedule.program.id)
                    .setWeight((int) (System.currentTimeMillis()/1000L))
                    .setContentId(String.valueOf(schedule.program.id))
                    .setInternalProviderId(String.valueOf(schedule.program.id));

            // The 16:9 poster ratio is only set on API 26 and above. Below that, the row keeps the
            // builder's default ratio.
            if(Build.VERSION.SDK_INT >= 26){
                builder_program.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);
            }

            // An episode number is added only when the schedule has an episode with a positive
            // series value.
            if(schedule.episode!=null && schedule.episode.series>0){
                builder_program.setEpisodeNumber(schedule.episode.series);
            }

            if(schedule.channel_id!=0){
                // The logo URL is the media domain followed by the channel id and a request for a
                // 240x135 cover. For example, channel 7 gives
                // <domain>7.jpeg?cover=true&w=240&h=135.
                String img = PropertyWrapper.mediaDomain()+schedule.channel_id+".jpeg?cover=true&w=240&h=135";
                Log.i(TAG, "AndroidTV channel img:" + img);
                builder_program.setLogoUri(Uri.parse(img));
            }

            Context context = WinTools.getContext();
            String packageName = context.getPackageName();
            Intent playIntent = new Intent(context, ActivityManager.getStartActivity());
            playIntent.setAction("SCHEDULE");
            Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + packageName + "/schedule/"+schedule.channel_id+"/"+unix_time);
            playIntent.setData(uri);
            builder_program.setIntent(playIntent);

            // Delete and insert are in separate try blocks here, so a failed delete still lets the
            // insert run.
            try {
                context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(schedule.program.id), null, null);
            }catch (Exception e){
                e.printStackTrace();
            }
            try {
                Uri notifyUriOK = context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.build().toContentValues());
                Log.i(TAG, "AndroidTV:" + notifyUriOK);
            }catch (IllegalArgumentException | SecurityException e){
                e.printStackTrace();
            }
        }

        // The Watch Next entry is written whenever the program is present, whether or not the
        // preview row was written.
        if (schedule.program != null) {
            AndroidTV(schedule.program);
        }
    }

    /**
     * Adds a program to the Watch Next row as a continue-watching entry stamped with the current
     * time. The same vendor, Play services and age checks apply, but no channel id is needed.
     */
    public static void AndroidTV(Program program){

        if(Vendor.isWildRed())
            return;

        if (GMSWrapper.noGMS())
            return;

        WatchNextProgram.Builder builder_program = new WatchNextProgram.Builder();

        String poster = program.getImageTypeAr("poster", "16:9");

        Log.i(TAG,"PosterNormal: "+poster);

        if(program.age>=18){
            return;
        }

        WatchNextProgram.Builder programNew = builder_program
                .setType(TvContractCompat.WatchNextProgramColumns.WATCH_NEXT_TYPE_CONTINUE)
                .setTitle(program.name)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setDescription(program.description)
                .setPosterArtUri(Uri.parse(poster))
                .setId(program.id)
                .setContentId("program"+program.id)
                .setInternalProviderId(String.valueOf(program.id));

        if(Build.VERSION.SDK_INT >= 26){
            builder_program.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);
        }

        Context context = WinTools.getContext();
        String packageName = context.getPackageName();
        Intent view_intent = new Intent(context, ActivityManager.getStartActivity());
        view_intent.setAction("PREVIEW");
        Uri viewUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + packageName + "/program/" + program.id);
        view_intent.setData(viewUri);
        view_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder_program.setIntent(view_intent);

        try {
            // Deleting by program.id first keeps a single Watch Next row per program; a failed
            // delete is logged and the insert still proceeds.
            context.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(program.id), null, null);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            Uri notifyUriOK = context.getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, programNew.build().toContentValues());
            Log.i(TAG, "AndroidTV Program:" + notifyUriOK);
        }catch (IllegalArgumentException | SecurityException e){
            e.printStackTrace();
        }


    }

    /**
     * Below API 21 this does nothing. Otherwise the work runs on a new thread so provider writes
     * stay off the caller's thread.
     */
    public static void NotifyLive(Schedule schedule, long unix_time){
        if(Build.VERSION.SDK_INT>=21)
            (new Thread(() -> {
                if (Build.VERSION.SDK_INT >= 26) {
                    AndroidTV(schedule,unix_time);
                }
                // The PatchWall update runs whenever the xiaomi resource flag is set, independent
                // of the API 26 check above.
                if(WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) {
                    PatchWall.PatchWallUtils(schedule, unix_time);
                }
            })).start();
    }

    /**
     * Sets up the home-screen channel, but only on API 22 and above and only when the device is in
     * television UI mode. Every exception in here is caught and printed, so callers never see a
     * failure.
     */
    public static void initChannels() {
        try {
            if (Build.VERSION.SDK_INT <= 21) {
                return;
            }
            UiModeManager uiModeManager = (UiModeManager)WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
            if(uiModeManager!=null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION){

                // A stored channel id of 0 means no channel has been created yet, so the preview
                // channel is built and inserted.
                if(0==NotificationWrapper.getAndroidChannelId()) {
                    Context context = WinTools.getContext();
                    String packageName = context.getPackageName();
                    // Builds an intent-URI string that launches TvLoginActivity in this package;
                    // the channel's app link points at it.
                    String appLink = ContentResolver.SCHEME_CONTENT + "://" + packageName +
                            "/#Intent;category=android.intent.category.LAUNCHER;" +
                            "launchFlags=0x20000000;" +
                            "package="+packageName+";" +
                            "component="+packageName+"/.TvLoginActivity;" +
                            "end";

                    Log.i(TAG, "appLink:" + appLink);

                    Channel.Builder builder = new Channel.Builder();
                    builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                            .setDisplayName(context.getString(R.string.app_name))
                            .setAppLinkIntentUri(Uri.parse(appLink));

                    Intent intent = new Intent(context, ActivityManager.getStartActivity());
                    builder.setAppLinkIntent(intent);


                    // On this path the logged id is still 0, since the new channel id has not been
                    // saved yet.
                    Log.i(TAG, "Notification AndroidTV channelId: " + NotificationWrapper.getAndroidChannelId());

                    try {
                        // The channel insert only happens on API 26 and above; on lower levels
                        // nothing is created and the stored id stays 0.
                        if (Build.VERSION.SDK_INT >= 26) {
                            Uri channelUri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());

                            if (channelUri != null) {
                                Log.i(TAG, "channelUri:" + channelUri);
                                long androidChannelId = ContentUris.parseId(channelUri);
                                // The new channel id is parsed from the returned row URI and saved
                                // under "AndroidTVChannel".
                                GlobalVar.GlobalVars().setPrefLong("AndroidTVChannel", androidChannelId);

                                Bitmap bitmap = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
                                ChannelLogoUtils.storeChannelLogo(WinTools.getContext(), androidChannelId, bitmap);

                                // Asks the system to make the new channel visible on the home
                                // screen.
                                TvContractCompat.requestChannelBrowsable(context, androidChannelId);
                            }

                            NotificationWrapper.initChannelsRecommend();
                        }
                    } catch (IllegalArgumentException iae) {
                        iae.printStackTrace();
                    }
                }else{
                    Log.i(TAG, "Notification AndroidTV channelId:" + NotificationWrapper.getAndroidChannelId());
                    // The icon version resource is compared with the stored "channel_ico_version",
                    // which defaults to 0, so the first pass through this branch triggers an
                    // update whenever the resource is nonzero.
                    if(WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version) != GlobalVar.GlobalVars().getPrefInt("channel_ico_version",0)) {
                        // The new version is saved before the background update runs, so the
                        // update is attempted once per version change even if it later fails.
                        GlobalVar.GlobalVars().setPrefInt("channel_ico_version", WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));
                        Metrics.event("update_channels", WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));

                        (new Thread(() -> {
                            updateChannels(NotificationWrapper.getAndroidChannelId(), WinTools.getContext().getString(R.string.app_name));
                            // A stored value of 0 means no recommendation channel exists, so only
                            // the main channel is renamed.
                            long androidChannelIdRecommend = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend",0);
                            if(androidChannelIdRecommend!=0){
                                updateChannels(androidChannelIdRecommend, WinTools.getContext().getString(R.string.app_name));
                            }
                        })).start();
                    }
                }

                // This call runs on both branches; on the creation path it follows the call made
                // just after inserting the channel.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationWrapper.initChannelsRecommend();
                }
            }
        } catch (NullPointerException | NoSuchFieldError | NoSuchMethodError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException | ClassCircularityError | SQLiteException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike NotifyLive, this runs on the caller's thread. It writes the provider row first, then
     * the optional PatchWall entry, then the Firebase call.
     */
    public static void NotifyVideo(Video video, int episode_id, long currentPosition){

        AndroidTV(video, episode_id, currentPosition);
        if(WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) {
            PatchWall.PatchWallUtilsVideo(video, episode_id, currentPosition);
        }
        FireBaseWrapper.fabric(video);
    }

}
