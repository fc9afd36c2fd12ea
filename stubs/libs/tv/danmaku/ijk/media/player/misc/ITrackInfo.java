// Stand-in for ijkplayer ITrackInfo: one audio/video/subtitle track; types are those of MediaPlayer.TrackInfo (1 video, 2 audio, 4 subtitle).
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;

    String getLanguage();
    int getTrackType();
    String getInfoInline();
}
