/*
 * Runs a fixed batch of startup data requests and tells one listener when every request has
 * finished. The constructor fills a list of DataTask objects; each task's run() starts one API
 * load and reports through the DataLoader that start() attaches just before calling it. start()
 * counts completions in shared one-element arrays and forwards each finished task's message as
 * progress. It calls Loader.onLoad when the count reaches the number of tasks, counting both loads
 * and failures with codes other than 0 and 504. Those two codes make the same task run again
 * instead of being counted.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.tools.DataMain;
import ag.common.data.ResponseObject;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class GlobalDataLoader {
    private static final String TAG = GlobalDataLoader.class.getSimpleName();
    /**
     * Created lazily by getInstance(); the same instance is also the lock that start()
     * synchronizes success callbacks on.
     */
    private static GlobalDataLoader globalDataLoader;

    /**
     * start() compares its completion count against this list's current size, so the size at
     * callback time decides when loading counts as finished.
     */
    protected ArrayList<DataTask> tasks = new ArrayList<>();

    /**
     * The first call builds the instance, and its constructor queues all eight default tasks, so
     * the list is filled once per instance.
     */
    public static GlobalDataLoader getInstance(){
        if( globalDataLoader == null ) {
            globalDataLoader = new GlobalDataLoader();
        }
        return globalDataLoader;
    }

    GlobalDataLoader(){
        initTasks();
    }

    /**
     * Each task wires its API callback to dataLoader; the null checks let run() be called before
     * start() has attached a loader, and the result is then dropped. Tasks without setMessage send
     * no progress text when they finish. The method is protected, so a subclass can supply a
     * different set.
     */
    protected void initTasks(){

        this.Add( new DataTask() {
            @Override
            protected void run() {
                Packet.packets(new Packet.Loader() {
                    @Override
                    public void onLoad(Packet[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }
                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        }.setMessage( WinTools.getString(R.string.load_subscribe) ));

        // The program and video filter tasks have no message, so finishing them advances the count
        // without an onInfo call.
        this.Add( new DataTask() {
            @Override
            protected void run() {
                Program.filters25(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }
                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        });
        this.Add( new DataTask() {
            @Override
            protected void run() {
                Video.filters(new Filter.Loader() {
                    @Override
                    public void onLoad(Filter[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }
                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        });
        this.Add( new DataTask() {
            @Override
            protected void run() {
                Video.sources(new Video.Source.Loader() {
                    @Override
                    public void onLoad(Video.Source[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }
                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        }.setMessage( WinTools.getString(R.string.load_video_source) ));

        this.Add( new DataTask() {
            @Override
            protected void run() {
                Video.userSources(new Video.Source.Loader() {
                    @Override
                    public void onLoad(Video.Source[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }
                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        }.setMessage( WinTools.getString(R.string.load_video_users_source) ));

        this.Add( new DataTask() {
            @Override
            protected void run() {
                Users.subscriptionsNoCache(new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] list) {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        }.setMessage( WinTools.getString(R.string.load_subscribe)));

        // This task has two steps: it reports completion only after the favorites request nested
        // in its callback returns, so an error in either step is this task's one outcome.
        this.Add( new DataTask() {
            @Override
            protected void run() {
                Channel.categories(new Categorie.Loader() {
                    @Override
                    public void onLoad(Categorie[] list) {
                        Log.i(TAG,"cache:" + list.length);
                        // The catalog is stored before favorites load, so DataMain keeps the
                        // categories even if the favorites request fails.
                        DataMain.instance().setCatalog( list);
                        Channel.favorites(new Channel.Loader() {
                            @Override
                            public void onLoad(Channel[] list2) {
                                // Favorites become the channel list of the first category; this
                                // needs at least one category, since an empty array makes list[0]
                                // throw.
                                list[0].channels = list2;
                                if( dataLoader != null )
                                    dataLoader.onLoad();
                            }

                            @Override
                            public void onError(int error, Message  text){
                                if( dataLoader != null )
                                    dataLoader.onError(error, text);
                            }
                        });
                    }

                    @Override
                    public void onError(int error, Message  text){
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }
                });
            }
        }.setMessage( WinTools.getString(R.string.load_categories)));

        this.Add( new DataTask() {
            @Override
            protected void run() {
                // Informational callbacks from DataMain are ignored here; only onLoad and onError
                // count for this task.
                DataMain.instance().loadUsersChannels( new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        if( dataLoader != null )
                            dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int error, Message text) {
                        if( dataLoader != null )
                            dataLoader.onError(error, text);
                    }

                    @Override
                    public void onInfo(String text) {}
                });
            }
        }.setMessage( WinTools.getString(R.string.load_channels)));
    }

    /**
     * Appends without checking for duplicates; the same task added twice is run twice by start()
     * and counted twice.
     */
    public void Add( final DataTask dataTask ){
        Log.i(TAG, "Add:" + dataTask + " size: " + tasks.size());
        tasks.add( dataTask );
    }

    /**
     * Every task's DataLoader shares counter, starApp and totalTime through one-element arrays,
     * because anonymous classes can only capture effectively final locals. run() is called for
     * each task in list order without waiting for earlier tasks to report, so completions can
     * arrive in any order.
     */
    public void start( final Loader loader ){
        Log.i(TAG, "Start Load");
        // Holds the start timestamp until the last completion, when it is replaced by the total
        // elapsed milliseconds for the log.
        final long[] totalTime = {System.currentTimeMillis()};
        final int[] counter = {0};
        // Guard flag so that the success path and the error path do not both call loader.onLoad
        // once the count is reached.
        final boolean[] starApp = {true};
        for( final DataTask task : tasks )
        {
            // Per-task start time, used only for the per-task duration in the log.
            final long[] start = {System.currentTimeMillis()};
            task.setDataLoader( new DataLoader(){
                @Override
                public void onLoad() {
                    // Serializes success callbacks on the singleton so that incrementing the count
                    // and checking the flag happen as one step.
                    synchronized (GlobalDataLoader.globalDataLoader ){
                        counter[0]++;
                        final long stop = System.currentTimeMillis();
                        Log.i(TAG, "onLoad:" + counter[0] + " from: " + tasks.size() + " message:" + task.message + " load: " + (stop - start[0]));
                        // Example with the eight default tasks and no errors: the first seven
                        // successes each send their task's message to onInfo when it has one, and
                        // the eighth calls loader.onLoad instead.
                        if( counter[0] >= tasks.size() ) {
                            if( starApp[0] ) {
                                Log.i(TAG, "Start app");
                                starApp[0] = false;
                                totalTime[0] = System.currentTimeMillis() - totalTime[0];
                                Log.i(TAG, "totalTime: " + totalTime[0]);
                                loader.onLoad();
                            }
                        } else if( task.getMessage() != null )
                            loader.onInfo( task.getMessage());
                    }
                }

                @Override
                public void onError(int error, Message  text){
                    Log.i(TAG, "onError: " + error + " message:" + (text == null ? "null" : text.toString()));
                    // Network failure or gateway timeout: retry the task shortly
                    if( error == 0 || error == 504) {
                        // Re-runs the same task after 100 ms with this same DataLoader and without
                        // advancing the counter, so the task still counts once when it finally
                        // loads or fails with another code.
                        new Handler().postDelayed(task::run, 100);
                        return;
                    }
                    // Any other code counts as a finished task, so a failure does not stop
                    // startup: the listener gets onError and, if this was the last outstanding
                    // task, onLoad as well.
                    counter[0]++;
                    if( loader != null ) {
                        loader.onError(error, text);
                        if ((counter[0] >= tasks.size()) && starApp[0]) {
                            Log.i(TAG, "Start app");
                            starApp[0] = false;
                            loader.onLoad();
                        }
                    }
                }
            }).run();
        }
    }


    /**
     * Unit of startup loading: message is the progress text passed to Loader.onInfo when the task
     * finishes, and dataLoader is the completion sink that start() installs before calling run().
     */
    public static abstract class DataTask {
        protected String message;
        protected DataLoader dataLoader;

        public String getMessage() {
            return message;
        }

        public DataTask setMessage(String message) {
            this.message = message;
            return this;
        }

        public DataTask setDataLoader(DataLoader loader) {
            this.dataLoader = loader;
            return this;
        }

        public DataTask(String _message ){
            this.message = _message;
        }

        public DataTask() {
        }

        public DataTask(final DataLoader _dataLoader ){
            dataLoader = null;
        }

        /**
         * Should start one load and end with one call to dataLoader.onLoad or onError per attempt;
         * start() counts each success call as one finished task.
         */
        protected abstract void run();
    }

    /**
     * Listener for the whole batch: onInfo receives progress messages, onLoad marks that all tasks
     * are done, and onError, declared in LoaderResult, receives each failure that is not retried.
     */
    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad();
        void onInfo(String message);
    }

    /**
     * Per-task callback installed by start(); onError comes from LoaderResult.
     */
    public interface DataLoader extends ResponseObject.LoaderResult{
        void onLoad();
    }
}
