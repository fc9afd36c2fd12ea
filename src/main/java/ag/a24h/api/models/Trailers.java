/*
 * Gson-mapped trailer whose server id is a string. A numeric id is assigned locally, and stream
 * requests trailers/<id>/stream and parses the response as a Channel.Stream. The playable url is
 * chosen from the configured stream type, with HLS as a fallback.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Trailers extends DataObject {
    /**
     * Shared by all Trailers instances: each distinct string id gets the next number in order of
     * first lookup, so the first id seen gets 0 and the next new one gets 1. Numbers last only for
     * the process, so the same trailer can get a different number after a restart.
     */
    private static final HashMap<String,Integer> idMap = new HashMap<>();

    @SerializedName("id")
    public String id;

    public long getId() {
        // id в трейлерах из строки
        if ( idMap.get( id ) == null )
            idMap.put( id, idMap.size() );
        return idMap.get( id );
    }

    public void stream(Channel.Stream.LoaderOne loader ) {
        DataSource.call(new String[]{"trailers", id, "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String strResponse) {
                try {
                    Channel.Stream res = new Gson().fromJson(strResponse, Channel.Stream.class);
                    // Copies the variant that matches the configured stream type into url; any
                    // other key leaves url as parsed.
                    switch( Channel.Stream.streamType().key ){
                        case "hls":
                            res.url = res.hls;
                            break;
                        case "local_low":
                            res.url = res.local_low;
                            break;
                        case "local":
                            res.url = res.local;;
                            break;
                    }
                    // Falls back to HLS when the chosen variant is missing.
                    if ( res.url == null && res.hls != null )
                        res.url = res.hls;
                    loader.onLoad( res );
                }
                catch ( JsonSyntaxException | OutOfMemoryError e) {
                    if ( loader != null )
                        loader.onError( -1, new Message( new Message.Error( e.getMessage())));
                }
            }

            @Override
            public void onError(int nResultCode, Message oError) {
                loader.onError( nResultCode, oError );
            }
        }, null);

    }
}
