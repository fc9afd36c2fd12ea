package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * One hit of the site search: a program or a video.
 */
public class SearchResult extends DataObject {
    @SerializedName("program") public Program program;
    @SerializedName("video") public Video video;

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(String query, SearchResult[] items); }
}
