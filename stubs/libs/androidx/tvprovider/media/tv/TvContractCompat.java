// Stand-in for androidx.tvprovider TvContractCompat: hands on to android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    public static Uri buildChannelUri(long channelId) { return TvContract.buildChannelUri(channelId); }
    public static Uri buildPreviewProgramUri(long programId) { return TvContract.buildPreviewProgramUri(programId); }
    public static Uri buildWatchNextProgramUri(long programId) { return TvContract.buildWatchNextProgramUri(programId); }
    /**
     * Calls the platform method directly, with no API-level check, unlike the library, which does
     * nothing below API 26, where TvContract has no requestChannelBrowsable.
     */
    public static void requestChannelBrowsable(Context context, long channelId) { TvContract.requestChannelBrowsable(context, channelId); }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
    }
    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
    }
    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    }
    public interface PreviewProgramColumns {
        int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }
    public interface WatchNextProgramColumns {
        int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
    }
}
