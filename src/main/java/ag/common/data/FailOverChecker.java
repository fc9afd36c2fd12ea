/*
 * Polls a separate fail-over endpoint and moves the app between its normal API transport and this
 * checker's own transport. testState asks the endpoint through testColl; when the answer is
 * enabled and the app is not yet in fail-over, startFakeMode installs this transport into
 * DataSource, loads fake data and opens PlayActivity for a result. A later error with a non-zero
 * code while in fail-over restores the base transport, sets a restart result, reloads light data
 * and finishes the activity. Other outcomes reschedule the caller's restart callback, and the last
 * parsed answer is kept for the entry and exit messages.
 */
package ag.common.data;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.ResponseObject.LoaderAll;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class FailOverChecker {
    protected static final String TAG = "FailOverChecker";
    /**
     * Singleton created by init and reused by every static call.
     */
    private static FailOverChecker fileOverChecker;

    public interface RestartTest {
        void restart();
    }


    private static FailOver lastFailOver;
    /**
     * Defaults of 300000 ms and 1000 ms apply only until the first instance overwrites both from
     * resources.
     */
    private static int timeOut = 300000;
    private static int timeOutError = 1000;
    private final HTTPTransport mTransport = new HTTPTransport();

    /**
     * Points the private transport at the fail-over API from a string resource; the timeouts are
     * static, so each construction overwrites them.
     */
    public FailOverChecker() {
            mTransport.setApi(WinTools.getString(R.string.use_fail_over_api));
            timeOut = a24hApplication.getSelf().getResources().getInteger(R.integer.use_fail_over_timeout);
            timeOutError = a24hApplication.getSelf().getResources().getInteger(R.integer.use_fail_over_error);

    }


    protected static void init() {
        if (fileOverChecker == null) {
            fileOverChecker = new FailOverChecker();
        }
    }

    public static void test(FailOver.Loader loader) {
        init();
        Log.i(TAG, "FailOverChecker:start");
        fileOverChecker.testColl(loader);
    }

    public static void testState(final RestartTest restartTest, final Activity activity) {
        FailOverChecker.test(new FailOver.Loader() {
            @Override
            public void onLoad(FailOver data) {

                // Switching happens once; while isFailOver is already true, further enabled
                // answers only reschedule.
                if (data != null && data.enabled && !a24hApplication.isFailOver) {
                    a24hApplication.isFailOver = true;
                    startFakeMode(activity);
                }
                // Enabled or not, the next check is scheduled after timeOut; new Handler() uses
                // the current thread's Looper.
                new Handler().postDelayed(restartTest::restart, timeOut);
            }

            @Override
            public void onError(int errorCode, Message message) {
                // Code 0 retries soon after timeOutError; any other code, including the -1 that
                // testColl reports for a parse failure, takes the branch below.
                if (errorCode == 0)
                    new Handler().postDelayed(restartTest::restart, timeOutError);
                else {

                    if (a24hApplication.isFailOver) {
                        Log.i(TAG, "startFakeMode stop");
                        Intent it = new Intent();
                        // The exit message is attached only when the last answer has a non-empty
                        // one.
                        if (getLastFailOver()!= null && (getLastFailOver().exitMessage != null && !getLastFailOver().exitMessage.isEmpty()))
                            it.putExtra("message", getLastFailOver().exitMessage);
                        a24hApplication.isFailOver = false;
                        // The base transport is restored before loadLightData runs, so requests
                        // going through DataSource afterwards use the normal API.
                        DataSource.restoreTransport();
                        activity.setResult(ActivityResult.restart_app.index(), it);

                        DataMain.instance().loadLightData(new DataMain.Loader() {
                            @Override
                            public void onLoad() {
                                // Clears the error shown with the same id 4 that the onError below
                                // uses.
                                GlobalVar.GlobalVars().hideError(4);
                                // Finishes after 300 ms, once light data has loaded.
                                new Handler().postDelayed(activity::finish, 300);
                            }

                            @Override
                            public void onError(int errorCode, Message message) {
                                GlobalVar.GlobalVars().error(message, 4);
                            }

                            @Override
                            public void onInfo(String message) {

                            }
                        });
                    } else {

                        // Not in fail-over, so the error is treated like a normal failed check and
                        // retried after timeOut.
                        new Handler().postDelayed(restartTest::restart, timeOut);
                    }
                }


            }
        });
    }


    /**
     * Installs the fail-over transport before loadFakeData, so requests through DataSource from
     * then on go to the fail-over API.
     */
    protected static void startFakeMode(final Activity activity) {
        Log.i(TAG, "startFakeMode start");
        final Intent myIntent = new Intent(activity, PlayActivity.class);
        DataSource.setTransport(FailOverChecker.getTransport());
        if (FailOverChecker.getLastFailOver() != null && (FailOverChecker.getLastFailOver().entranceMessage != null &&
                !FailOverChecker.getLastFailOver().entranceMessage.isEmpty())) {
            myIntent.putExtra("message", getLastFailOver().entranceMessage);
            Log.i(TAG, "Show1: " + FailOverChecker.getLastFailOver().entranceMessage);
        }
        myIntent.putExtra("FirstStart", true);
        myIntent.setAction("FailOver");

        DataMain.instance().loadFakeData(new DataMain.Loader() {
            @Override
            public void onLoad() {
                // PlayActivity starts only after fake data loaded, with request code 500.
                activity.startActivityForResult(myIntent, 500);
            }

            @Override
            public void onError(int errorCode, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }

            @Override
            public void onInfo(String message) {

            }
        });
    }


    public HTTPTransport getmTransport() {
        return mTransport;
    }

    public static HTTPTransport getTransport() {
        init();
        return fileOverChecker.getmTransport();
    }

    public static FailOver getLastFailOver() {
        return lastFailOver;
    }

    /**
     * Requests the failover resource without cancelling earlier requests and with null params. A
     * null parse result, as Gson gives for empty input, keeps the previous lastFailOver but is
     * still passed to the loader; IllegalStateException or JsonSyntaxException from parsing is
     * reported as error code -1.
     */
    public void testColl(final FailOver.Loader  loader) {

        mTransport.api(new String[]{"failover"}, false, new LoaderAll() {
            @Override
            public void onLoad(String json) {

                try {
                    Gson gson = new Gson();
                    FailOver data = gson.fromJson(json, FailOver.class);
                    if (data != null)
                        lastFailOver = data;
                    if (loader != null)
                        loader.onLoad(data);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }

            }

            @Override
            public void onError(int errorCode, Message error) {
                if (loader != null)
                    loader.onError(errorCode, error);
            }
        }, null);
    }


}
