/*
 * Wraps the account's viewing profiles. Static methods list the user's profiles, list the
 * available profile types, and create or load a single profile. Instance methods delete, select,
 * rename or re-icon the profile they belong to. Each call sends a request through DataSource built
 * from path segments, parses the JSON reply with Gson and reports to the given listener. list()
 * caches its result in a static array, and getProfileType and getProfile search that array, so
 * both return null until a list has loaded. String ids are mapped to small numbers through a
 * static table for getId.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

public class Profiles extends DataObject {

    public static Profiles current;

    /**
     * Maps each string id to a number in the order the ids are first asked for, starting at 1;
     * entries are never removed.
     */
    private static final HashMap<String, Integer> ProfilesUIDS = new HashMap<>();
    private static int ProfilesUIDSCount = 1;

    @SerializedName("id")
    public String id;

    public String getStrId() {
        return id;
    }

    /**
     * Numbers are assigned lazily. The first id asked for gets 1, the next new one gets 2, and a
     * repeated id gets its earlier number, so ids "a", "b", "a" give 1, 2, 1. A null id returns 0
     * without touching the table. Because the numbers depend on call order, they are stable only
     * within one process run.
     */
    @Override
    public long getId() {
        if (id == null) return 0;

        if (ProfilesUIDS.get(id) == null) ProfilesUIDS.put(id, ProfilesUIDSCount++);

        Integer idx = ProfilesUIDS.get(id) == null ? 0 : ProfilesUIDS.get(id);
        return idx != null ? idx.intValue() : 0;
    }

    @SerializedName("profile")
    public Profile profile;

    @SerializedName("name")
    public String name;

    @SerializedName("icon")
    public String icon;

    /**
     * Last array parsed by list(). It is null before the first successful load and is replaced as
     * a whole on each later load.
     */
    private static Profiles[] all;

    /**
     * Linear search for the entry whose nested Profile id equals type. Returns null if list() has
     * loaded nothing yet or if no entry matches.
     */
    public static Profiles getProfileType(long type) {
        if (all != null) for (Profiles p : all) {
            if (p.profile.id == type) return p;
        }
        return null;
    }

    /**
     * Package-private lookup by string id in the same cached array, returning null when there is
     * no match or before list() has run.
     */
    static Profiles getProfile(String id) {
        if (all != null) for (Profiles p : all) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }


    /**
     * Stores the parsed array in the static cache before notifying the listener, so lookups
     * already see the new list inside onLoad. A JSON error leaves the previous cache in place and
     * reports code -1 with the exception message.
     */
    public static void list(final LoadProfiles loadProfile) {
        DataSource.call(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    all = new com.google.gson.Gson().fromJson(response, Profiles[].class);
                    if (loadProfile != null) loadProfile.onLoad(all);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, null);
    }

    /**
     * Fetches the catalogue of profile types from "profiles". Unlike list(), the result goes only
     * to the listener and is not cached.
     */
    public static void types(final LoadProfilesType loadProfile) {
        DataSource.call(new String[]{"profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    // This local array shadows the static all, so the profile cache is left
                    // untouched.
                    Profile[] all = new com.google.gson.Gson().fromJson(response, Profile[].class);
                    if (loadProfile != null) loadProfile.onLoad(all);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, null);
    }

    /**
     * Sends profile_id as a string form parameter and passes the parsed reply to the listener.
     */
    public static void create(final long profile_id, final LoadProfile loadProfile) {
        HashMap<String, String> params = new HashMap<>();
        params.put("profile_id", String.valueOf(profile_id));

        DataSource.post(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String response) {
                try {
                    Profiles all = new com.google.gson.Gson().fromJson(response, Profiles.class);
                    if (loadProfile != null) loadProfile.onLoad(all);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                loadProfile.onError(code, error);
            }
        }, params);
    }

    /**
     * Loads one profile, using its string id as the last path segment. The catch takes any
     * Exception, so an exception thrown by the listener's own onLoad also returns through onError
     * with code -1.
     */
    public static void load(String profile_id, final LoadProfile loadProfile) {
        DataSource.call(new String[]{"users", "self", "profiles", profile_id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                    if (loadProfile != null) loadProfile.onLoad(profile);
                } catch (Exception e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        }, null);
    }

    /**
     * Uses this profile's id as the path segment; this DataSource.delete overload takes no
     * parameter argument.
     */
    public void delete(final LoadProfile loadProfile) {
        DataSource.delete(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                    if (loadProfile != null) loadProfile.onLoad(profile);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        });
    }

    /**
     * Posts this profile's id to the singular users/self/profile path rather than to the profiles
     * collection. As in load, any exception, including one from the listener's onLoad, becomes a
     * code -1 error.
     */
    public void setProfile(final LoadProfile loadProfile) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);

        DataSource.post(new String[]{"users", "self", "profile"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                    if (loadProfile != null) loadProfile.onLoad(profile);
                } catch (Exception e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        }, params);
    }

    /**
     * Sends the new name as the only form field of a patch on this profile's path.
     */
    public void changeName(String name, final LoadProfile loadProfile) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", name);

        DataSource.patch(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                if (loadProfile != null) loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        }, params);
    }


    /**
     * Sends the image under the field name icon using RequestParams.add, whereas changeAvatar uses
     * icon_base64 with put.
     */
    public void changeAvatar1(String icon_base64, final LoadProfile loadProfile) {
        RequestParams params = new RequestParams();
        params.add("icon", icon_base64);

        DataSource.patchFile(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                 Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                if (loadProfile != null) loadProfile.onLoad(profile);
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        }, params);
    }

    /**
     * Sends the base64 image text as the icon_base64 field of a patchFile request on this
     * profile's path. Gson parse errors become code -1 errors.
     */
    public void changeAvatar(String icon_base64, final LoadProfile loadProfile) {
        RequestParams params = new RequestParams();
        params.put("icon_base64", icon_base64);

        DataSource.patchFile(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Profiles profile = new com.google.gson.Gson().fromJson(response, Profiles.class);
                    if (loadProfile != null) loadProfile.onLoad(profile);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loadProfile != null)
                        loadProfile.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loadProfile != null) loadProfile.onError(code, error);
            }
        }, params);
    }

    public interface LoadProfilesType extends ResponseObject.LoaderResult {
        void onLoad(Profile[] profiles);
    }

    /**
     * Profile type entry from the "profiles" endpoint; its numeric id is the value getProfileType
     * compares against.
     */
    public static class Profile extends DataObject {
        @SerializedName("id")
        public Integer id;

        @SerializedName("role")
        public String role;

        @SerializedName("name")
        public String name;


        @SerializedName("icon")
        public String icon;

        @SerializedName("description")
        public String description;

        @Override
        public long getId() {
            return id;
        }
    }


    /**
     * Callback for operations that return a single profile; error reporting comes from
     * LoaderResult.
     */
    public interface LoadProfile extends ResponseObject.LoaderResult {
        void onLoad(Profiles profile);
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult {
        void onLoad(Profiles[] all);
    }

}
