/*
 * Gson-mapped model of a packet or tariff, with static helpers that fetch packets from the
 * "packets" endpoint through DataSource and pass the parsed result to a caller's loader. Both
 * fetches ask the server to include available packets. Each fetch parses the raw response string
 * with a new Gson instance and reports parse failures to the loader's onError with code -1, so
 * callers handle transport and parse errors in one place. After a successful list load the result
 * is also kept in the static packets field, and toString builds a price line from the current
 * activity's string resources.
 */
package ag.a24h.api.models;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Packet extends DataObject {
    /**
     * Receives the whole parsed packet list; failures come through the onError callback inherited
     * from LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Packet[] packets);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Packet packet);
    }

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("base")
    public Boolean base;
    /**
     * Nested packets, filled when the request includes "availables"; both fetch helpers always
     * send that include.
     */
    @SerializedName("available")
    public Packet[] available;
    @SerializedName("price")
    public float price;
    @SerializedName("period")
    public String period;
    /**
     * Cache for getPeriodTime, built from period on the first call and reused after that, so later
     * changes to period are not reflected once it exists.
     */
    private Period periodObject;
    @SerializedName("agreement")
    public String agreement;
    @SerializedName("channels")
    public Channel[] channels;
    @SerializedName("videos")
    public Subscription.Video[] videos;

    public long getId() {
        return id;
    }

    public String getPeriodTime(){
        if (periodObject == null)
            periodObject = new Period(period);
        return periodObject.timeString();
    }

    /**
     * Last list parsed by packets(); null until the first successful load, then replaced on each
     * later one.
     */
    public static Packet[] packets;

    public static void packets(Packet.Loader loader ){
        HashMap<String,String> params = new HashMap<>();
        params.put("includes", "availables");

        DataSource.call(new String[]{"packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String strResponse) {
                try {
                    // Malformed JSON, or a body that is not an array, is caught below and reported
                    // to the loader as code -1.
                    packets = new Gson().fromJson(strResponse, Packet[].class);
                    if (loader != null )
                        loader.onLoad(packets);
                }
                catch ( JsonSyntaxException | IllegalStateException e) {
                    if (loader != null )
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int nResultCode, Message oError) {
                if ( loader != null )
                    loader.onError( nResultCode, oError );
            }
        }, params);
    }

    /**
     * Requests packets/<id> with the same include and returns the DataSource client, so the caller
     * can keep a handle on the request.
     */
    public static DataSource.dataClient packetsOne(long id, LoaderOne loader ){
        HashMap<String,String> params = new HashMap<>();
        params.put("includes", "availables");

        return DataSource.call(new String[]{"packets", String.valueOf( id )}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String strResponse) {
                try {
                    Packet packet = new Gson().fromJson(strResponse, Packet.class);
                    loader.onLoad(packet);
                }
                catch ( JsonSyntaxException | IllegalStateException e) {
                    if (loader != null )
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int nResultCode, Message oError) {
                loader.onError( nResultCode, oError );
            }
        }, params);
    }

    /**
     * Returns an empty string when no activity is current; base packets use the tariff price
     * string and other packets use the packet price string, both formatted with name and price.
     */
    public String toString(){
        Activity context = WinTools.CurrentActivity();
        String out = "";
        if ( context != null ) {
            if (base)
                out = context.getString(R.string.settings_tariff_price, name, price);
            else
                out = context.getString(R.string.settings_packet_price, name, price);
        }
        return out;
    }
}
