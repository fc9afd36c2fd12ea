/*
 * Caches the app's catalog data for the whole process (the user's channels, channel categories,
 * subscriptions, the current guide and a seek mode) and fetches it from the API through several
 * loading routines. Each routine starts asynchronous requests and counts finished callbacks in a
 * one-element int array; when the count reaches zero it calls the caller's Loader.onLoad and sets
 * loadMetaData. loadOld, loadChannelsCategory, loadChannels and onlyUser share the static counter,
 * so the starting value must equal the number of callbacks that decrement it. The lookup methods
 * scan the cached arrays in order and return null when nothing matches. A helper picks the word
 * form that follows a number, for durations.
 */
package ag.a24h.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holder; all catalog state lives either in static fields or in the one instance
 * returned by instance().
 */
public class DataMain {
    static private DataMain self = null;
    /**
     * Creates the instance on the first call and, at the same point, calls
     * GlobalDataLoader.getInstance(); later calls return the same object.
     */
    public static DataMain instance() {
        if(self == null) {
            self = new DataMain();
            GlobalDataLoader.getInstance();
        }
        return self;
    }
    /**
     * Channels available to the user; null until a channel request succeeds. get, getNumber and
     * getFirst read it, and the loading routines replace the whole array.
     */
    public static Channel[] accessChannels = null;

    /**
     * Каналы доступные юзеру
     */
    public static Channel[] accessChannels() {
        return accessChannels;
    }

    private static final String TAG = "DataMain";
    /**
     * Static, so setSubscription and loadOld overwrite the same array that every instance method
     * reads.
     */
    private static Subscription[] subscriptions = null;
    private Categorie[] mCatalogs = null;
    /**
     * Set to true by whichever loading routine reports completion; setLoadMetaData lets callers
     * reset it.
     */
    private boolean loadMetaData = false;
    private int errors = 0;
    /**
     * A one-element array so anonymous callbacks can decrement it; it holds the number of pending
     * requests in the shared loading flow, and isLoading reports whether it is above zero.
     */
    static final private int[] loaderCount = {0};
    private Schedule mGuide;
    /**
     * 0 or another value; setSeekMode turns it into the 0L or 1L payload of the "seekFocus"
     * action.
     */
    private int nSeekMode = 0;

    /**
     * Prefers the first user channel. Otherwise it returns the first channel of the first category
     * that has any, so each category's channels array must be set. It returns null when neither
     * source yields a channel.
     */
    public Channel getFirst(){
        // если есть канал пользвателя - показываем его
        if (DataMain.accessChannels() != null && DataMain.accessChannels().length != 0){
            return DataMain.accessChannels()[0];
        }else{
            // видео начинается с первой категорией с каналами
            if (mCatalogs != null){
                for (Categorie categorie : mCatalogs){
                    if (categorie.channels.length > 0)
                        return categorie.channels[0];
                }
            }
        }
        return null;
    }

    /**
     * Searches every category first and falls back to get(id) over the user channels, so a
     * category's copy of a channel wins when both arrays hold the same id.
     */
    public Channel getAll(long id){
        if (mCatalogs != null) {
            for (Categorie categorie : mCatalogs) {
                for (Channel ci: categorie.channels)
                    if (ci.getId() == id)
                        return ci;
            }
        }
        return get(id);
    }

    /**
     * True only when neither the user channels nor the categories have been loaded.
     */
    public static boolean isNullChannel(){
        return accessChannels==null && DataMain.instance().mCatalogs == null;
    }

    /**
     * Matches the public id field, while getAll uses getId(); the log prints the array length or
     * "null".
     */
    public Channel get(long id){
        Log.i(TAG, "Channel get:"+((accessChannels != null)?Integer.valueOf(accessChannels.length):accessChannels));
        if (accessChannels == null)
            return null;
        for (Channel ci: accessChannels)
            if (ci.id == id)
                return ci;
        return null;
    }

    /**
     * Returns the first user channel whose num field equals the given number; null when channels
     * aren't loaded or none match.
     */
    public Channel getNumber(int num){
        if (accessChannels == null)
            return null;
        for (Channel ci: accessChannels)
            if (ci.num== num)
                return ci;
        return null;
    }

    public void setCatalog(Categorie[] categories) {
        mCatalogs = categories;
    }

    public Categorie[] getCatalogs() {
        return mCatalogs;
    }

    /**
     * Expects mCatalogs to be loaded; getCatalog is the form that returns null when it is not.
     */
    public Categorie getCategorie(long id) {
        for (Categorie categorie: mCatalogs) {
            if (categorie.getId() == id)
                return categorie;
        }
        return null;
    }

    /**
     * The preference key is per profile: profile id 7 gives "channel7", and no profile gives
     * "channel0". The stored int is then looked up among the user channels only.
     */
    public Channel getChannel(){
        long id = (Profiles.current == null) ? 0: Profiles.current.getId();
        return get(GlobalVar.GlobalVars().getPrefInt("channel"+id));
    }

    /**
     * Writes under the same per-profile key that getChannel reads, so each profile remembers its
     * own channel.
     */
    public void setChannel(int id){
        long uid = (Profiles.current == null) ? 0: Profiles.current.getId();
        GlobalVar.GlobalVars().setPrefInt("channel"+uid, id);
    }

    public Subscription[] getSubscriptions() {
        return subscriptions;
    }
    public static void setSubscription(Subscription[] all_subs) {
        subscriptions = all_subs;
    }


    /**
     * Chains getBase with the packet lookup; null if there is no active base subscription or no
     * packet list.
     */
    public Packet getBasePacket() {
        return getBasePacket(getBase());
    }

    /**
     * Returns the matching entry from the global Packet.packets list by id, not the packet object
     * held by the subscription.
     */
    public Packet getBasePacket(Subscription base_sub) {
        if (base_sub == null)
            return null;
        if (Packet.packets==null)
            return null;
        for(Packet packet: Packet.packets) {
            if (packet.getId() == base_sub.packet.getId())
                return packet;
        }
        return null;
    }

    /**
     * First subscription whose packet id matches; null when subscriptions aren't loaded or none
     * match.
     */
    public Subscription getSubscription(int packet) {
        if (subscriptions != null) {
            for (Subscription sub : subscriptions) {
                if (sub.packet.getId() == packet) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * First non-null, unpaused subscription whose packet.base is Boolean true; a null base flag
     * counts as not base.
     */
    public Subscription getBase() {
        if (subscriptions == null) return null;
        for(Subscription sub : subscriptions) {
            if (sub != null) {
                if (!sub.isPaused) {
                    if (sub.packet.base != null) {
                        if (sub.packet.base)
                            return sub;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same filter as getBase but collects every match; returns an empty array, not null, when
     * there are none or subscriptions aren't loaded.
     */
    public Subscription[] getBases() {
        List<Subscription> bases = new ArrayList<>();
        if (subscriptions != null) {
            for(Subscription sub : subscriptions) {
                if (sub != null) {
                    if (!sub.isPaused) {
                        if (sub.packet.base != null) {
                            if (sub.packet.base)
                                bases.add(sub);
                        }
                    }
                }
            }
        }
        return bases.toArray(new Subscription[0]);
    }


    /**
     * Needs subscriptions loaded, since it iterates without a null check. When the resource flag
     * unsubscribe_tariffs is true, a matching packet still yields null.
     */
    public Subscription Tariffs(int packet) {
        for(Subscription s : subscriptions) {
            if (s.packet.getId() == packet){
                if (WinTools.getContext().getResources().getBoolean(R.bool.unsubscribe_tariffs))
                    return null;
                return s;
            }
        }
        return null;
    }

    /**
     * For the first matching packet, returns true when unsubscribe_tariffs is set and otherwise
     * the subscription's renew flag; false when no subscription matches.
     */
    public boolean isTariffs(int packet) {
        for (Subscription s : subscriptions) {
            if (s.packet.getId() == packet) {
                if (WinTools.getContext().getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
                    return true;
                }
                return s.renew;
            }
        }
        return false;
    }

    /**
     * Reflects only the static counter; loadPaymentData, loadLightData and loadFakeData count with
     * local arrays and never change it.
     */
    public static boolean isLoading() {
        return loaderCount[0] > 0;
    }

    public boolean getLoadMetaData() {
        return loadMetaData;
    }

    /**
     * Resets the shared counter to 1 and reloads only the favorites, which go into the first
     * category, so mCatalogs must already hold at least one category.
     */
    public void onlyUser(DataMain.Loader loader){
        loaderCount[0] = 1;

        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                mCatalogs[0].channels = channels;
                loaderCount[0]--;
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
                // Sent after onLoad, so the caller sees the progress message once loading has
                // already finished.
                loader.onInfo(WinTools.getString(R.string.load_favorite_channels));
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                loaderCount[0]--;
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
        });
    }

    public void setLoadMetaData(boolean load) {
        loadMetaData = load;
    }

    /**
     * Загрузка каналов пользователя с повтором при ошибке
     */
    public void loadChannels(Loader loader) {
           // Retries without limit: each failure is reported to the loader and the request is
           // re-sent after 500 ms.
           Users.channels(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                if (loader != null)
                    loader.onInfo(WinTools.getString(R.string.load_channels));
                // Decrements only while above zero. Called alone with the counter at 0, the count
                // stays at 0 and onLoad fires at once.
                if (loaderCount[0] > 0)
                    loaderCount[0]--;
                Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                accessChannels = channels;
                if(loaderCount[0] == 0) {
                    if (loader != null)
                        loader.onLoad();
                    loadMetaData = true;
                }
                // Runs after every successful load, whether or not the counter reached zero.
                GlobalVar.GlobalVars().app().updateApplication();
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
                // new Handler() binds to the calling thread's Looper, so this error callback must
                // run on a thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(()->loadChannels(loader), 500);
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
            }
        });
    }


    public void loadUsersChannels(Loader loader) {

        // Unlike loadChannels, this never retries, and it calls onLoad after every success
        // whatever the counter holds.
        Users.channels(new Channel.Loader() {
                        @Override
                        public void onLoad(Channel[] channels) {
                            loader.onInfo(WinTools.getString(R.string.load_channels));
                            loaderCount[0]--;
                            Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                            accessChannels = channels;
                            if (loader != null)
                                loader.onLoad();
                            GlobalVar.GlobalVars().app().updateApplication();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            loader.onError(code, error);
                            Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                        }
                    });
    }

    /**
     * загрузка с рекурсией на повтор в случае ошибок
     */
    private void loadChannelsCategory(Loader loader) {

        // Chains two requests: favorites are fetched only after categories arrive, because they
        // are written into the first category's channels.
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] categories) {
                if (loader != null)
                    loader.onInfo(WinTools.getString(R.string.load_categories));
                setCatalog(categories);

                Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] channels) {
                        if (loader != null)
                            loader.onInfo(WinTools.getString(R.string.load_favorite_channels));
                        // The first category's channels are replaced by the favorites list.
                        mCatalogs[0].channels = channels;
                        loaderCount[0]--;
                        Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                        if(loaderCount[0] == 0) {
                            if (loader != null)
                                loader.onLoad();
                            loadMetaData = true;
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                        Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                        // Code 504 (gateway timeout) or 0 restarts the whole chain from categories
                        // after 100 ms without touching the counter, so the chain still owes its
                        // one decrement.
                        if ((code == 504) || (code == 0)) {
                            Handler handler = new Handler();
                            handler.postDelayed(()->loadChannelsCategory(loader), 100);
                        }else
                            if(loaderCount[0] == 0) {
                                loader.onLoad();
                                loadMetaData = true;
                            }
                    }
                });
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                // Same retry rule as for favorites: 504 or 0 re-runs the chain after 100 ms.
                if ((code == 504) || (code == 0)) {
                    Handler handler = new Handler();
                    handler.postDelayed(()->loadChannelsCategory(loader), 100);
                }else
                    {
                        // Any other category error counts the chain as done, so the remaining
                        // requests can still complete the load.
                        loaderCount[0]--;
                        if(loaderCount[0] == 0) {
                            loader.onLoad();
                            loadMetaData = true;
                        }
                    }

            }
        });
    }

    /**
     * Загрузка через GlobalDataLoader
     * @param loader
     */
    public void load(DataMain.Loader loader)
    {
        // Refreshes user data, then hands all loading to GlobalDataLoader; the shared counter is
        // neither set nor read on this path.
        Users.renew();
        // Start time for the total-load duration logged in milliseconds on completion.
        long totalTime = System.currentTimeMillis();
        GlobalDataLoader.getInstance().start(new GlobalDataLoader.Loader() {
            @Override
            public void onLoad() {
                // Marks the app as started on the first completed load; later loads leave the flag
                // set.
                if(!Metrics.getAppIsStarted()) {
                    Metrics.setAppIsStarted(true);
                }
                if (loader != null)
                    loader.onLoad();
                loadMetaData = true;
                Log.i(TAG, "FINISH: totalLoad " + (System.currentTimeMillis() - totalTime));
            }

            @Override
            public void onInfo(String msg) {
                if (loader != null)
                    loader.onInfo(msg);
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        });
    }

    public void loadOld(DataMain.Loader loader) {
        // 4 is one decrement each for video sources, user sources, the category and favorites
        // chain, and subscriptions.
        loaderCount[0] = 4;

        Users.renew();

        // These three are sent with null loaders, so they don't count toward the four.
        Program.filters25(null);
        Video.filters(null);
        Packet.packets(null);
        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] sources) {
                if (loader!=null)
                    loader.onInfo(WinTools.getString(R.string.load_video_source));
                loaderCount[0]--;
                Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    if (loader!=null)
                        loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader!=null)
                    loader.onError(code, error);
                loaderCount[0]--;
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    if (loader!=null)
                        loader.onLoad();
                    loadMetaData = true;
                }
            }
        });
        // Unlike the other callbacks here, these call the loader without a null check.
        Video.userSources(new Video.Source.Loader(){
            @Override
            public void onLoad(Video.Source[] userSources) {
                loader.onInfo(WinTools.getString(R.string.load_video_source));
                DataMain.loaderCount[0]--;
                Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                if(DataMain.loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }

            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                DataMain.loaderCount[0]--;
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                if(DataMain.loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }});

        // Counts as one of the four; its retries on 504 or 0 keep the count from reaching zero
        // until the chain finishes.
        loadChannelsCategory(loader);

        Users.subscriptions(new Subscription.Loader() {
                                @Override
                                public void onLoad(Subscription[] all_subs) {
                                    if (loader!=null)
                                        loader.onInfo(WinTools.getString(R.string.load_subscribe));
                                    // Stored in the static field read by getBase, getBases and the
                                    // other subscription lookups.
                                    subscriptions = all_subs;
                                    loaderCount[0]--;
                                    if(loaderCount[0] == 0) {
                                        if (loader!=null)
                                            loader.onLoad();
                                        loadMetaData = true;
                                    }
                                }

                                @Override
                                public void onError(int code, Message error) {
                                    if (loader!=null)
                                        loader.onError(code, error);
                                    loaderCount[0]--;
                                    if(loaderCount[0] == 0) {
                                        loader.onLoad();
                                        loadMetaData = true;
                                    }
                                }
                            });
    }

    public void loadSettings(Loader loader) {

        // Settings loading uses the same flow as loadOld.
        loadOld(loader);
    }

    /**
     * загрузка важных данных для формирования платежа
     */
    public void loadPaymentData(Loader loader){
        // Subscriptions and packets are requested here but aren't counted; a packet error goes to
        // the global error handler.
        Users.subscriptions(null);
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] packets) {
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error,2);
            }
        });
        // Local counter for video sources, user sources and user channels; it shadows the static
        // one, so isLoading is unaffected.
        int[] loaderCount = {3};

        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] sources) {
                loader.onInfo(WinTools.getString(R.string.load_channels_source));
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                // Errors from sources and channels don't decrement, so onLoad fires only after
                // both succeed; a user-source error still counts.
                loader.onError(code, error);
            }
        });
        Video.userSources(new Video.Source.Loader(){
            @Override
            public void onLoad(Video.Source[] userSources) {
                loader.onInfo(WinTools.getString(R.string.load_video_source));
                loaderCount[0]--;
                Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                loaderCount[0]--;
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }});

        Users.channels(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                accessChannels = channels;
                loader.onInfo(WinTools.getString(R.string.load_channels));
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
    }

    public void loadLightData(Loader loader){
        Users.renew();
        // Subscriptions are refetched without the cache and, like packets, aren't counted.
        Users.subscriptionsNoCache(null);
        Packet.packets(new Packet.Loader() {
            @Override
            public void onLoad(Packet[] packets) {
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error,2);
            }
        });
        // 5 counts categories, favorites, video sources, user sources and channels. Favorites are
        // requested only after categories arrive, so the count can't reach zero before favorites
        // return: with the other three done, categories leave it at 1.
        int[] loaderCount = {5};

        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] categories) {
                setCatalog(categories);
                loader.onInfo(WinTools.getString(R.string.load_categories));

                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
                // Requested only after categories are stored, since it writes into mCatalogs[0].
                Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] channels) {
                        mCatalogs[0].channels = channels;
                        loader.onInfo(WinTools.getString(R.string.load_favorite_channels));
                        loaderCount[0]--;
                        if(loaderCount[0] == 0) {
                            loader.onLoad();
                            loadMetaData = true;
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        loader.onError(code, error);
                    }
                });
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
        Video.sources(new Video.Source.Loader() {
            @Override
            public void onLoad(Video.Source[] sources) {
                loader.onInfo(WinTools.getString(R.string.load_channels_source));
                loaderCount[0]--;
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                // Only user-source errors decrement here; the other errors leave the count above
                // zero, so onLoad then never fires.
                loader.onError(code, error);
            }
        });
        Video.userSources(new Video.Source.Loader(){
            @Override
            public void onLoad(Video.Source[] userSources) {
                loader.onInfo(WinTools.getString(R.string.load_video_source));
                loaderCount[0]--;
                Log.i(TAG, "loaderCount ok "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
                loaderCount[0]--;
                Log.i(TAG, "loaderCount err "+ loaderCount[0]);
                if(loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }});

        Users.channels(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                accessChannels = channels;
                loader.onInfo(WinTools.getString(R.string.load_channels));
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
    }

    public void loadFakeData(Loader loader){
        Users.renew();
        // Local counter for categories and channels; since errors don't decrement, onLoad needs
        // both requests to succeed.
        int[] loaderCount = {2};

        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] categories) {
                setCatalog(categories);
                loader.onInfo(WinTools.getString(R.string.load_categories));
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }

            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
        Users.channels(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                accessChannels = channels;
                loader.onInfo(WinTools.getString(R.string.load_channels));
                loaderCount[0]--;
                if (loaderCount[0] == 0) {
                    loader.onLoad();
                    loadMetaData = true;
                }
            }
            @Override
            public void onError(int code, Message error) {
                loader.onError(code, error);
            }
        });
    }
    /**
     * Only stores the schedule; nothing here fetches it.
     */
    public void setGuide(Schedule guide) {
        mGuide = guide;
    }
    public Schedule getGuide() {
        return mGuide;
    }

    public int getSeekMode() {
        return nSeekMode;
    }
    /**
     * Stores the mode and broadcasts "seekFocus" with 0L for mode 0 and 1L for any other mode.
     */
    public void setSeekMode(int mode) {
        nSeekMode = mode;
        GlobalVar.GlobalVars().action("seekFocus", nSeekMode == 0? 0L:1L);
    }

    /**
     * Null-safe variant of getCategorie: returns null when categories aren't loaded.
     */
    public Categorie getCatalog(long id) {
        if (mCatalogs != null) {
            for (Categorie categorie : mCatalogs) {
                if (categorie.getId() == id)
                    return categorie;
            }
        }
        return null;
    }


    /**
     * Below 60 it shows seconds with the sec word forms; otherwise whole minutes, dropping the
     * remainder, so 125 gives "2 " plus the min3 form for 2.
     */
    public static String getHumanMin(long seconds) {
        if (seconds < 60) {
            return str_correct_endings((int) seconds, WinTools.getContext().getResources().getStringArray(R.array.sec));
        }
        return str_correct_endings((int) seconds / 60, WinTools.getContext().getResources().getStringArray(R.array.min3));
    }

    /**
     * Formats a minute count with the min2 word forms.
     */
    public static String getMin(int min) {
        return str_correct_endings(min, WinTools.getContext().getResources().getStringArray(R.array.min2));
    }

    /**
     * Picks one of three forms by the number's ending and returns the number, a space and that
     * form. Negative input stays negative and takes the third form.
     */
    private static String str_correct_endings(int i, String[] min) {
        int m = i;
        String mm = i + " ";
        // Keeps the last two digits; for non-negative input this gives the same result as one
        // modulo.
        while (m>=100){
            m = m % 100;
        }
        // Numbers above the number_decline_len resource fall back to their last digit. If 21 is
        // above it, 121 becomes 1 and takes form 0; numbers at or below it are used as they are.
        if ( m>WinTools.getContext().getResources().getInteger(R.integer.number_decline_len))
            m = m % 10;
        // Ending 1 takes form 0, endings 2 to 4 take form 1, and everything else, including 0,
        // takes form 2.
        switch (m) {
            case 1:
                return mm + min[0];
            case 2:
            case 3:
            case 4:
                return mm + min[1];
            default:
                return mm + min[2];
        }
    }

    /**
     * Callbacks for a loading run: onInfo carries progress messages, onLoad signals completion,
     * and onError comes from LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad();
        void onInfo(String msg);
    }
}
