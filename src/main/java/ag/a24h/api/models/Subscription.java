/*
 * Gson-mapped subscription of the account to a packet, with validity dates, renewal and pause
 * state, the list of pauses, and attached videos. The nested Video type chooses an image by type
 * and falls back to its plain img string when it has no image list.
 */
package ag.a24h.api.models;

import ag.a24h.api.models.system.Image;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class Subscription extends DataObject {
    /**
     * Private nested type, so the parsed pauses can be read only inside this class through the
     * Pauses field.
     */
    private static class Pause extends DataObject {
        @SerializedName("id" )
        public String id;
        @SerializedName("start_at" )
        public String startAt;
        @SerializedName("end_at" )
        public String endAt;
    }

    public static class Video extends DataObject {
        @SerializedName("id")
        public int id;
        @SerializedName("title")
        public String title;
        @SerializedName("img")
        public String img;
        @SerializedName("images")
        public Image[] images;
        /**
         * Prefers the image typed "color".
         */
        public String getPacketImage(){
            return getImage( "color" );
        }
        /**
         * Unlike Promotion.getImage, an empty or missing image list falls back to img, which may
         * itself be null. Otherwise it returns the first image of the preferred type, else the
         * first image.
         */
        public String getImage( String preferType ) {
            if (images == null || images.length == 0)
                return img;
            for (Image image : images)
                if (image.type.equals(preferType))
                    return image.src;
            return images[0].src;
        }

    }
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }
    /**
     * Returns the string id as received, without converting it to a number.
     */
    public String getStringId() {
        return id;
    }

    @SerializedName( "id" )
    public String id;
    @SerializedName( "packet" )
    public Packet packet;
    @SerializedName( "start_at" )
    public String startAt;
    @SerializedName( "end_at" )
    public String endAt;
    @SerializedName( "is_paused" )
    public boolean isPaused;
    @SerializedName( "renew" )
    public boolean renew;
    @SerializedName( "pauses" )
    public Pause[] Pauses;

    @SerializedName("videos")
    public Video[] videos;

}
