/*
 * Describes one playable media track found by the player. It carries ExoPlayer's Format with the
 * renderer, group and track indexes needed to select it again, and builds a label for track menus.
 */
package ag.a24h.api.models.system;

import ag.service.PlaybackOptions;

import com.google.android.exoplayer2.Format;
import com.google.gson.annotations.SerializedName;

public class Track extends Name
{
    @SerializedName("format")
    private final Format format;

    @SerializedName("render_index")
    public final int render_index;

    @SerializedName("group_id")
    public final int group_id;

    @SerializedName("track_id")
    public final int track_id;

    @SerializedName("lang")
    public final String lang;

    @SerializedName("track_type")
    public final int track_type;


    public Format getFormat() {
        return this.format;
    }


    /**
     * The id and name go to Name; the other values are stored as given and never change.
     */
    public Track(int id, String name, int render_index, int group_id, int track_id, String lang,
                 int track_type, Format format
    )

    {
        super(id, name);
        this.render_index = render_index;
        this.group_id = group_id;
        this.track_id = track_id;
        this.lang = lang;
        this.track_type = track_type;
        this.format = format;
    }


    /**
     * An audio track's label gets its codec added when PlaybackOptions allows it for the track's
     * language. Example: name "English" with "audio/ac3" becomes "English (AC3)".
     */
    public String getTitle()
    {
        String title = name;

        // track type 1 is audio
        if (
                (track_type == 1)
                && (PlaybackOptions.showMimeType(lang))
                && (this.format.sampleMimeType != null)
        ) {
            title += " (" + format.sampleMimeType.replace("audio/", "").toUpperCase() + ")";
        }

        return title;
    }

}
