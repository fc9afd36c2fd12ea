/*
 * Gson-mapped tree of a VAST ad response: keys prefixed with @ hold XML attributes and $ holds
 * element text. Most getters return an empty object, an empty array, an empty string or 0 instead
 * of null. Callers can therefore chain Ad.getInLine().getCreatives().getCreative() down to
 * getMediaFiles() without null checks. Single child objects such as Creative and ClickThrough are
 * wrapped into one-item arrays. MediaFile is the only static nested type and extends JObject; the
 * player fragments receive it as an argument.
 */
package ag.advertising.models;

import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class XMLVastModels implements Serializable {

    @SerializedName("Ad")
    public Ad[] Ad;

    public class Ad {
        @SerializedName("@id")
        public String id;
        @SerializedName("InLine")
        public InLine inLine;
        @SerializedName("Wrapper")
        public InLine wrapper;

        /**
         * Wrapper is checked first, so it wins when both blocks exist. Both are parsed into the
         * same InLine type, and an empty InLine is returned when neither is present.
         */
        public InLine getInLine() {
            if (wrapper != null) return wrapper;
            if (inLine == null) return new InLine();
            return inLine;
        }

    }

    public class InLine implements Serializable {
        @SerializedName("Impression")
        public Impression[] impression;
        @SerializedName("Error")
        public String error;
        @SerializedName("AdSystem")
        public String AdSystem;
        @SerializedName("VASTAdTagURI")
        public String VASTAdTagURI;
        @SerializedName("Creatives")
        public Creatives creatives;
        @SerializedName("Extensions")
        public Extensions extensions;

        public Impression[] getImpression() {
            // A fresh empty array is returned rather than null, so loops over impressions simply
            // do nothing.
            if (impression == null) return new Impression[0];
            return impression;
        }

        public String getAdSystem() {
            // A missing ad system yields the literal unknown rather than the empty string the
            // other getters use.
            if (AdSystem == null) return "unknown";
            return AdSystem.trim();
        }

        public String getError() {
            if (error == null) return "";
            return error.trim();
        }

        public Extensions getExtensions() {
            if (extensions == null) return new Extensions();
            return extensions;
        }

        public Creatives getCreatives() {
            if (creatives == null) return new Creatives();
            return creatives;
        }
    }

    public class Extension implements Serializable {
        @SerializedName("@type")
        public String type;
        /**
         * Element text content of the Extension node.
         */
        @SerializedName("$")
        public String data;

        public String getType() {
            if (type == null) return "";
            return type.trim();
        }

        public String getData() {
            if (data == null) return "";
            return data.trim();
        }
    }

    public class Extensions implements Serializable {
        @SerializedName("Extension")
        public Extension[] extension;

        public Extension[] getExtension() {
            if (extension == null) return new Extension[0];
            return extension;
        }
    }


    public class Creatives implements Serializable {
        @SerializedName("Creative")
        public Creative creative;


        /**
         * The mapping holds one Creative object; the getter exposes it as a one-element array, or
         * an empty array when it is absent, so callers iterate the same way either way.
         */
        public Creative[] getCreative() {
            if (creative == null) return new Creative[0];
            return new Creative[]{creative};
        }
    }

    public class Creative implements Serializable {
        @SerializedName("Linear")
        public Linear linear;


        public Linear getLinear() {
            if (linear == null) return new Linear();
            return linear;
        }
    }

    public class Linear implements Serializable {
        /**
         * Kept as the raw string; nothing here parses it into a time.
         */
        @SerializedName("Duration")
        public String duration;

        @SerializedName("TrackingEvents")
        public TrackingEvents trackingEvents;


        @SerializedName("MediaFiles")
        public MediaFiles mediaFiles;

        public TrackingEvents getTrackingEvents() {
            if (trackingEvents == null) return new TrackingEvents();
            return trackingEvents;
        }

        public MediaFiles getMediaFiles() {
            if (mediaFiles == null) return new MediaFiles();
            return mediaFiles;
        }
    }

    public class TrackingEvents implements Serializable {
        @SerializedName("Tracking")
        public Tracking[] tracking;


        public Tracking[] getTracking() {
            if (tracking == null) return new Tracking[0];
            return tracking;
        }
    }

    public class MediaFiles implements Serializable {
        @SerializedName("MediaFile")
        public MediaFile[] mediaFile;

        public MediaFile[] getMediaFile() {
            if (mediaFile == null) return new MediaFile[0];
            return mediaFile;
        }
    }

    public static class MediaFile extends JObject {
        @SerializedName("@id")
        public String id;
        @SerializedName("@type")
        public String type;
        @SerializedName("@bitrate")
        public String bitrate;
        @SerializedName("@width")
        public String width;
        @SerializedName("@height")
        public String height;
        @SerializedName("$")
        public String value;

        /**
         * Always 0, because this type carries its identifier as a string, exposed through
         * getStringId.
         */
        @Override
        public long getId() {
            return 0;
        }

        public String getStringId() {
            if (id == null) return "";
            return id.trim();

        }

        public String getType() {
            if (type == null) return "";
            return type.trim();

        }

        /**
         * The trimmed attribute is parsed as an int: " 800 " gives 800, while a null or
         * non-numeric value such as 800k gives 0, after the stack trace is printed for the
         * non-numeric case.
         */
        public int getBitrate() {
            try {
                return bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Same parsing rule as getBitrate: a null or unparsable width becomes 0.
         */
        public int getWidth() {
            try {
                return width != null ? Integer.parseInt(width.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Same parsing rule as getBitrate: a null or unparsable height becomes 0.
         */
        public int getHeight() {
            try {
                return height != null ? Integer.parseInt(height.trim()) : 0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 0;
        }

        public String getValue() {
            // The element text is the media URL or content, trimmed; the players parse it with
            // Uri.parse.
            if (value == null) return "";
            return value.trim();
        }
    }

    public class Tracking implements Serializable {
        @SerializedName("@event")
        public String event;
        @SerializedName("$")
        public String value;

        public String getEvent() {
            // The event name is trimmed, so callers that compare it against event names are not
            // thrown off by surrounding whitespace.
            if (event == null) return "";
            return event.trim();
        }

        public String getValue() {
            if (value == null) return "";
            return value.trim();
        }
    }

    public class Impression implements Serializable {
        @SerializedName("@id")
        public String id;
        @SerializedName("$")
        public String url;

        public String getId() {
            if (id == null) return "";
            return id.trim();
        }

        public String getUrl() {
            if (url == null) return "";
            return url.trim();
        }
    }

    public class Value implements Serializable {
        @SerializedName("$")
        public String value;

        /**
         * Unlike the other text getters in this model, this value is returned untrimmed.
         */
        public String getValue() {
            if (value == null) return "";
            return value;
        }
    }

    public class Tracker implements Serializable {
        @SerializedName("@id")
        public String id;
        @SerializedName("$")
        public String url;

        public String getId() {
            if (id == null) return "";
            return id.trim();
        }

        public String getUrl() {
            if (url == null) return "";
            return url.trim();
        }
    }

    public class VideoClicks implements Serializable {
        @SerializedName("ClickThrough")
        public ClickThrough clickThrough;


        /**
         * Same one-element wrapping as Creatives.getCreative: an empty array when the ClickThrough
         * is absent.
         */
        public ClickThrough[] getClickThrough() {
            if (clickThrough == null) return new ClickThrough[0];
            return new ClickThrough[]{clickThrough};
        }

    }

    public class ClickThrough implements Serializable {
        @SerializedName("@id")
        public String id;
        @SerializedName("$")
        public String value;

        public String getId() {
            if (id == null) return "";
            return id.trim();
        }

        public String getValue() {
            if (value == null) return "";
            return value.trim();
        }
    }
}
