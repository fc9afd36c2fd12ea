package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

/**
 * An entry of a history row: a schedule, a video or a video episode and the seconds watched.
 */
public class History extends DataObject {
    @SerializedName("id") public Long id;
    @SerializedName("seconds") public int seconds;
    @SerializedName("viewed_at") public String viewed_at;
    @SerializedName("schedule") public Schedule schedule;
    @SerializedName("video") public Video video;
    @SerializedName("video_episode") public Video.Episode video_episode;

    @Override
    public long getId() {
        return id == null ? 0 : id;
    }
}
