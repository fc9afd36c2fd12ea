/*
 * Keeps string responses in a time-limited cache keyed by an owner string and a request path,
 * stored as a single JSON string through GlobalVar. The static entry points join path segments
 * with a backslash, fetch or create the instance for the owner, and delegate to the shared
 * CacheStorage, which prefixes every key with the owner. Reads check the entry's age against its
 * lifetime, and an expired entry is dropped and the whole map rewritten.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.HashMap;

/**
 * One instance per owner string, all sharing one CacheStorage. The CacheStorage reads the
 * whole persisted map when it is created and writes its whole map back on each change.
 */
public class CacheControl {
    private final static String TAG = "CacheControl";
    /**
     * Owner to instance map, filled lazily by init and never cleared in this class.
     */
    private final static HashMap<String, CacheControl> selfs = new HashMap<>();
    /**
     * Created by the first constructor call; every later instance reuses it, so all owners read
     * and write one map.
     */
    private static CacheStorage sharedStorage;
    private final String own;
    private final CacheStorage cacheStorage;

    public CacheControl(String own) {
        this.own = own;
        if (sharedStorage == null) {
            sharedStorage = new CacheStorage();
        }
        cacheStorage = sharedStorage;
    }

    /**
     * Returns the instance already registered for this owner, creating and registering it on the
     * first request.
     */
    private static CacheControl init(String own) {
        HashMap<String, CacheControl> cashs = selfs;
        if (cashs.get(own) == null) {
            cashs.put(own, new CacheControl(own));
        }
        return cashs.get(own);
    }

    /**
     * Segments become one key, e.g. {"channels", "list"} gives channels\list, since the Java
     * literal "\\" is a single backslash.
     */
    static void putKeys(String own, String[] process, String data, long ttl) {
        put(own, implode("\\", process), data, ttl);
    }

    static void put(String own, String key, String data, long ttl) {
        init(own).save(key, data, ttl);
    }

    static String get(String own, String process) {
        return init(own).load(process);
    }

    /**
     * Blank segments before the last one (only spaces, as " *" matches) are skipped, and the last
     * one is trimmed. Example: {"channels", " ", "list "} appends "channels\", skips " ", then
     * appends "list", giving channels\list. At least one segment is required, because the last
     * element is always read.
     */
    public static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length - 1; i++) {
            //data.length - 1 => to not add separator at the end
            if (!data[i].matches(" *")) {//empty string are ""; " "; "  "; and so on
                sb.append(data[i]);
                sb.append(separator);
             }
        }
        sb.append(data[data.length - 1].trim());
        return sb.toString();
    }

    static String getKeys(String own, String[] process) {
        return get(own, implode("\\", process));
    }

     /**
      * The new CacheData is stamped with the current time, so the lifetime counts from this save.
      */
     public void save(String process, String data, long ttl) {
        cacheStorage.save(own, new CacheData(process, data, ttl));
    }

    /**
     * Null means either no entry or an expired one; the caller cannot tell which.
     */
    public String load(String process) {
         CacheData data =  cacheStorage.load(own, process);
         return data == null?null:data.data;
    }


    static class CacheStorage {
        /**
         * Single preference key under which the whole map is stored as JSON.
         */
        private final String CACHE_KEY = "CACHE_KEY_DATA";

        /**
         * Keys have the form owner_process, built by getKey.
         */
        private HashMap<String, CacheData> allDAta = new HashMap<>();
        private final long cacheTime ;

        /**
         * The default lifetime comes from an integer resource; if that lookup throws, 600 * 1000 =
         * 600000 ms is used. The stored map is read once here, so later changes made outside this
         * class are not seen.
         */
        CacheStorage() {
            long ttl;
            try {
                ttl = a24hApplication.getSelf().getResources().getInteger(R.integer.cahce_ttl);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ttl = 600 * 1000;

            }
            cacheTime = ttl;

            loadData();
        }

        private String getKey(String own, String process) {
            return own + "_" + process;
        }

        /**
         * An empty stored string leaves the map empty; a parse failure replaces it with an empty
         * map instead of failing construction.
         */
        private void loadData() {
            String updData = GlobalVar.GlobalVars().getPrefStr(CACHE_KEY);

            if (!updData.isEmpty()) {
                try {
                    Gson gson = new Gson();
                    allDAta = gson.fromJson(updData, new TypeToken<HashMap<String, CacheData>>() {
                    }.getType());
                    Log.i(TAG, "ALL DATA load:" + allDAta.size());
                } catch (IllegalStateException | JsonSyntaxException | ClassCastException |
                        OutOfMemoryError | NoClassDefFoundError | VerifyError | GenericSignatureFormatError |
                        AbstractMethodError e) {
                    e.printStackTrace();
                    allDAta = new HashMap<>();
                    Log.i(TAG, "ALL DATA load error:" + e.getMessage());
                }
            }
        }

        /**
         * Serialises the entire map on every change; on the caught errors the change stays only in
         * memory.
         */
        private void updateSave() {

            try {
                Gson gson = new Gson();
                GlobalVar.GlobalVars().setPrefStr(CACHE_KEY, gson.toJson(allDAta));
            }  catch (OutOfMemoryError | NoClassDefFoundError | NoSuchFieldError | GenericSignatureFormatError | NoSuchMethodError e) {
                Log.i(TAG, "message:" + e.getMessage());
            }
        }


        void save(String own, CacheData data) {

            allDAta.put(getKey(own, data.key), data);
            updateSave();
        }

        /**
         * A lifetime of 0 is replaced by the default and written back into the entry. Example:
         * saved at 1000 with lifetime 0 and default 600000, the entry is returned while now minus
         * 1000 is below 600000, so until now reaches 601000.
         */
        CacheData load(String own, String key) {
            CacheData d = allDAta.get(getKey(own, key));
            if (d != null) {
                if (d.timeToLive == 0) d.timeToLive = cacheTime;
                if (System.currentTimeMillis() - d.saveTime < d.timeToLive) {
                    return d;
                } else {
                    allDAta.remove(getKey(own, key));
                    updateSave();
                }
            }
            return null;
        }
    }

    /**
     * Gson maps these field names to JSON keys, so renaming a field makes previously stored
     * entries lose that value.
     */
    public static class CacheData extends DataObject {
        CacheData(String key, String data, long ttl) {
            this.key = key;
            this.data = data;
            this.saveTime = System.currentTimeMillis();
            this.timeToLive = ttl;
        }

        String key;
        String data;
        long saveTime;
        long timeToLive;
    }
}
