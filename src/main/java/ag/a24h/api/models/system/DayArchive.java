/*
 * Holds one archive day of a channel, deriving a readable label and a system-format day string
 * from a timestamp in seconds.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.Channel;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;

import com.google.gson.annotations.SerializedName;

public class DayArchive extends DataObject {
    @SerializedName("id")
    private final long id;
    @SerializedName("timestamp")
    public final long timestamp;
    @SerializedName("channel_id")
    public final Channel channel;
    @SerializedName("name")
    public final String name;
    @SerializedName("day")
    public final String day;
    public final String checkDay;

    @Override
    public long getId() {
        return id;
    }

    public DayArchive(long id, long timestamp, Channel channel) {
        this.id = id;
        this.timestamp = timestamp;
        this.channel = channel;
        // The TimeFunc.gmt() offset is subtracted in seconds before scaling by 1000 to the
        // milliseconds the formatters take; day and checkDay use the same format and input, so
        // they always hold equal strings.
        this.name = TimeFunc.dayHumanFormat().format((timestamp - TimeFunc.gmt()) * 1000 ) ;
        this.day = TimeFunc.sysDayFormat().format((timestamp - TimeFunc.gmt()) * 1000 ) ;
        this.checkDay = TimeFunc.sysDayFormat().format((timestamp - TimeFunc.gmt()) * 1000 ) ;
    }
}
