/*
 * Lists, deletes and re-profiles the user's registered devices through users/self/devices. list
 * parses the answer into an array, and delete removes one device by its string id. setProfile
 * patches the device's profile_id and copies the profile back from the answer. getId numbers
 * string ids through a static map in first-seen order.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * A device registered to the user, as listed by users/self/devices.
 */
public class DeviceList extends DataObject {
    /**
     * Maps each string id to a sequential number in first-seen order, as in Trailers.
     */
    private static final HashMap<String, Integer> idMap = new HashMap<>();

    /**
     * A string, which getId turns into a number.
     */
    @SerializedName("id") public String id;
    @SerializedName("device_type") public String deviceType;
    @SerializedName("name") public String name;
    @SerializedName("model") public String model;
    @SerializedName("created_at") public String createdAt;
    @SerializedName("login_at") public String loginAt;
    @SerializedName("version") public String version;
    @SerializedName("vendor") public String vendor;
    @SerializedName("serial") public String serial;
    /**
     * The full profile object as the server embeds it; profile_id below is the separate string
     * field that setProfile sends.
     */
    @SerializedName("profile") public Profiles profile;
    @SerializedName("profile_id") public String profile_id;
    @SerializedName("application_type") public String applicationType;

    public interface loadDevice extends ResponseObject.LoaderResult { void onLoad(DeviceList device); }

    public interface loadDevices extends ResponseObject.LoaderResult { void onLoad(DeviceList[] devices); }

    @Override
    public long getId() {
        // With ids "x" and "y" seen in that order, getId gives 0 and 1, and "x" keeps 0 on every
        // later call.
        if (idMap.get(id) == null)
            idMap.put(id, idMap.size());
        return idMap.get(id);
    }

    /**
     * Parse failures are reported as onError with code -1, while server errors keep their code and
     * message.
     */
    public static void list(final loadDevices loader) {
        DataSource.call(new String[]{"users", "self", "devices"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    DeviceList[] data = new Gson().fromJson(item, DeviceList[].class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, null);
    }

    public void delete(final loadDevice loader) {
        // The answer is parsed as a single device. An empty body makes Gson return null, so the
        // loader can get null on success.
        DataSource.delete(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    DeviceList data = new Gson().fromJson(item, DeviceList.class);
                    if (loader != null)
                        loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }
            @Override public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        });
    }

    /**
     * Binds the device to a profile on the server; the embedded profile follows the answer.
     */
    public void setProfile(String profileId) {
        // profile_id changes locally before the request, so it holds the new id even if the patch
        // fails; profile changes only on a parsed answer.
        profile_id = profileId;
        HashMap<String, String> params = new HashMap<>();
        params.put("profile_id", profileId);
        DataSource.patch(new String[]{"users", "self", "devices", id}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    DeviceList data = new Gson().fromJson(item, DeviceList.class);
                    // A null parse result, as from an empty body, leaves profile as it was.
                    if (data != null)
                        profile = data.profile;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Errors end here, and setProfile gives the caller no result either way.
            @Override public void onError(int code, Message message) {
            }
        }, params);
    }
}
