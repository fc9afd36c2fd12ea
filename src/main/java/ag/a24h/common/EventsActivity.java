/*
 * Base activity that keeps a registry of named Common receivers, sends string actions out to them,
 * and turns WAMP remote commands into navigation, playback, injected keys and data reloads. On
 * each resume it points GlobalVar, WinTools and DialogTools at itself and adds itself to the
 * registry. It also schedules a repeating user-message check and, when the resource flag is on, a
 * fail-over check. onPause and onDestroy set isFinish, which those repeating checks read before
 * they go on. Screens started for result report back with ActivityResult codes, which drive locale
 * updates, restart messages, the payment flow and exit. A Destination saved when access is missing
 * runs after a successful payment.
 */
package ag.a24h.common;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.UserMessage;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.general.ContentDialog;
import ag.a24h.general.GeneralActivity;
import ag.a24h.general.GridActivity;
import ag.a24h.home.HomeActivity;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.search.SearchActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.a24h.views.vod.FilmActivity;
import ag.a24h.views.vod.SeriesActivity;
import ag.common.data.FailOverChecker;
import ag.common.data.HTTPTransport;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.service.UpdateRecommendationsService;
import ag.service.WAMPClient;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.R;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import es.dmoral.toasty.Toasty;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventsActivity extends FragmentActivity implements EventsHandler, Common {

    protected final static String TAG = EventsActivity.class.getSimpleName();

    /**
     * Holds the last locale code read or applied by updateLocale. It is assigned as a side effect
     * of the comparison there, so it can hold the configuration's tags even when no change is
     * applied.
     */
    protected String currentLocale = "";
    /**
     * Receivers of broadcast actions, keyed by name. initActively adds this activity under its
     * simple class name. A second put with the same key replaces the earlier receiver, so each key
     * has at most one receiver.
     */
    private final HashMap<String, Common> eventsFrames = new HashMap<>();

    /**
     * Base interval in milliseconds. setIsBlocked uses a twentieth of it, 1000 / 20 = 50 ms, as
     * the delay before keys are unblocked.
     */
    private static final int KEY_EVENT_INTERVAL = 1000;
    /**
     * While true, superDispatchKeyEvent consumes every key event.
     */
    private boolean isBlocked = false;
    /**
     * The single connection-error dialog. It stays non-null while it exists and its dismiss
     * listener resets it to null, so a new dialog is created only after the previous one is gone.
     */
    private NetworkConnectionErrorDialog networkConnectionErrorDialog;

    /**
     * отложенный переход, выполняемый после успешного платежа
     */
    private Destination destination;

    /**
     * Если значение true значит начался процец finish, и не надо запускать новый activity, handle и т.д.
     */
    protected boolean isFinish = false;

    /**
     * Dialog that onResume hands to DialogTools as the global alert dialog for this screen. It may
     * be null.
     */
    public Dialog alertDialog;
    /**
     * View that held focus when the activity paused. focus() asks it for focus again on resume.
     */
    private View focusItem;

    protected static long init_count = 1;

    /**
     * Kept so onDestroy can unregister the same callback instance that onCreate registers.
     */
    protected FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate, so resources loaded during creation already
        // use the chosen language.
        updateLocale();
        super.onCreate(savedInstanceState);
        // All three global holders are pointed at this activity. initActively repeats this on
        // every resume and result, so they follow the screen currently in front.
        GlobalVar.GlobalVars().setActivity(this);
        DialogTools.setActivity(this);
        WinTools.setActivity(this);

        // When a started fragment is a vertical grid, the focus-search listener on its grid frame
        // is removed, leaving focus moves out of the grid to the default search. The true flag
        // below makes this apply to child fragments too.
        fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks(){
            @Override
            public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {
                super.onFragmentStarted(fm, f);
                Log.i(TAG, "onFragmentStarted: "+f.getClass());

                if (f instanceof VerticalGridSupportFragment)
                {
                    // Expects the fragment view and its grid_frame to exist once the fragment has
                    // started, and casts that frame to BrowseFrameLayout.
                    BrowseFrameLayout frame = ((BrowseFrameLayout)((VerticalGridSupportFragment) f).getView().findViewById(R.id.grid_frame));
                    frame.setOnFocusSearchListener(null);
                    Log.i(TAG, "setOnFocusSearchListener:clear");
                }
            }
        };
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
    }

    /**
     * On API 24 and later this returns the configuration's full language-tag list, for example
     * "ru-RU"; on older versions it returns only the language code, such as "ru". It returns an
     * empty string when the use_language_interface flag is off.
     */
    protected String getCurrentLocale()
    {
        if (getResources().getBoolean(ag.a24h.R.bool.use_language_interface))
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?
                getResources().getConfiguration().getLocales().toLanguageTags():
                getResources().getConfiguration().locale.getLanguage();
        else
            return "";
    }

    /**
     * Applies the language code reported by Users.Network when it differs from the lowercased
     * current locale. Example: server code "lv-lv" against tags "ru-RU" (lowercased to "ru-ru")
     * differs, so setLocale("lv-lv") runs and currentLocale becomes "lv-lv". Server code "ru-ru"
     * would match and change nothing. An empty server code leaves the locale as it is.
     */
    protected void updateLocale()
    {
        if (!getResources().getBoolean(ag.a24h.R.bool.use_language_interface))
            return;

        String locale = Users.Network.availableLanguagesCode();
        if (!locale.isEmpty())
        {
            if (!locale.equals((currentLocale = getCurrentLocale()).toLowerCase())) {
                setLocale(locale);
                currentLocale = locale;
            }
        }
        // Runs whenever the language flag is on, whether or not the locale changed.
        WinTools.setActivity(this);
    }

    /**
     * The full code, such as "en-us", goes to the HTTP Accept-Language header before it is
     * shortened for the Android Locale. Codes other than the three listed below are used as they
     * are, lowercased.
     */
    public void setLocale(String localeName) {
        HTTPTransport.setAcceptLanguage(localeName);

        switch (localeName)
        {
            case "ru-ru":
                localeName = "ru";
                break;
            case "lv-lv":
                localeName = "lv";
                break;
            case "en-us":
                localeName = "en";
                break;
        }

        // The locale is written twice, once through the deprecated locale field and once through
        // setLocale, each time followed by updateConfiguration. This way both the old field and
        // the newer locale list carry the new language.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(localeName.toLowerCase());
        res.updateConfiguration(conf, dm);
        // Reads a localized string after the first update and logs it, showing which language the
        // resources now resolve to.
        String str = res.getString(ag.a24h.R.string.settings_main_language);
        Log.i(TAG, "title:"+str);

        conf.setLocale(new Locale(localeName.toLowerCase()));
        res.updateConfiguration(conf, dm);

        // Notifies PropertyWrapper once the resources have switched language.
        PropertyWrapper.updateLocale();
    }

    /**
     * Registers a receiver for callMain broadcasts. The key decides identity: adding under an
     * existing key replaces the old receiver.
     */
    public void addFrame(String key, Common h) {
        synchronized (eventsFrames) { eventsFrames.put(key, h); }
    }

    /**
     * Digit key-down events are consumed here and never reach views. Their up events, and all
     * other key-down events, go on to normal dispatch. A back press also broadcasts "show_menu"
     * through GlobalVar, and normal dispatch still runs after that.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return super.dispatchKeyEvent(event);

            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getKeyCode() >= KeyEvent.KEYCODE_0)
                    && (event.getKeyCode() <= KeyEvent.KEYCODE_9)) {
                return true;
            }
            Log.i(TAG, "dispatchKeyEvent keyCode: "+event.getKeyCode());

            if (GlobalVar.isBack(event))
                action("show_menu", 0);

            return super.dispatchKeyEvent(event);
        }catch (IllegalStateException e)
        {
            Metrics.event("key_event_crash", event.getKeyCode());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides the status and navigation bars and keeps the screen on. The keep-screen-on window flag
     * is added through runOnUiThread.
     */
    @SuppressWarnings("deprecation")
    public void restoreView() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        runOnUiThread(new Runnable() {
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public boolean getIsBlocked() {
        return isBlocked;
    }

    /**
     * Blocking takes effect at once, but unblocking waits KEY_EVENT_INTERVAL / 20 = 50 ms, so keys
     * arriving right after the block ends are still consumed. The no-argument Handler binds to the
     * calling thread's Looper, so unblocking must be requested from a thread that has one.
     */
    public void setIsBlocked(boolean isBlocked) {
        if (isBlocked)
            this.isBlocked = isBlocked;
        else {
            Handler handler = new Handler();
            handler.postDelayed(() -> this.isBlocked = isBlocked, KEY_EVENT_INTERVAL / 20);
        }
    }

    /**
     * Starts the recommendations service unless the device model name contains the listed string.
     * A RuntimeException from startService is only logged.
     */
    private void updateRecommendations() {
        if (Build.MODEL.contains("Vermax")) return;
        Log.i(TAG, "updateRecommendations");
        try {
            final Intent recommendationIntent = new Intent(this, UpdateRecommendationsService.class);
            startService(recommendationIntent);
        }catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideUI();
    }

    /**
     * Makes this activity the current one for the global holders and registers it as a broadcast
     * receiver under its simple class name, so callMain also reaches this activity's own call
     * method. onResume and onActivityResult both call it.
     */
    protected void initActively()
    {
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        DialogTools.setActivity(this);
        addFrame(this.getClass().getSimpleName(), this);
        hideUI();
    }

    /**
     * Applies only when the use_scale resource flag is set. On KitKat and later the immersive flag
     * is added, so the bars stay hidden while the user interacts with the screen. Earlier versions
     * get the same layout and hide flags without it.
     */
    protected void hideUI() {
        if (this.getResources().getBoolean(ag.a24h.R.bool.use_scale)){
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * The order of steps matters. Globals and the registry are restored first, then memory is
     * freed and the shared alert dialog is swapped. Next isFinish is cleared so the repeating
     * checks may run again, and the message check is scheduled one minute later through
     * checkMessageStart(1). Last, focus returns to the view saved in onPause.
     */
    public void onResume() {
        // An IllegalArgumentException or IncompatibleClassChangeError from super.onResume or the
        // metrics wrapper's resume is logged, and resume continues.
        try {
            super.onResume();
            YandexWrapper.Resume(this);
        }
        catch (IllegalArgumentException | IncompatibleClassChangeError e) {
            e.printStackTrace();
        }
        Log.i(TAG, "start:" + isFinish);

        initActively();

        freeMemory();

        try {
            // A dialog left showing by the previous screen is dismissed, unless it is an
            // EpgDialog, which stays open. Then this activity's own alertDialog, possibly null,
            // becomes the global one.
            if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing() && !(DialogTools.getAlertDialog() instanceof EpgDialog))
            {
                DialogTools.getAlertDialog().dismiss();
            }
            DialogTools.setAlertDialog(alertDialog);
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        isFinish = false;
        checkMessageStart(1);
        focus();
        // The fail-over check runs only when the use_fail_over resource flag is set.
        if (this.getResources().getBoolean(ag.a24h.R.bool.use_fail_over))
        testFake();
    }

    /**
     * Passes itself to FailOverChecker.testState as the callback, so each check can start the next
     * one. The chain stops at the first call after onPause or onDestroy has set isFinish.
     */
    protected void testFake()
    {
        if (isFinish)
            return;
        Log.i(TAG, "testFake run");
        FailOverChecker.testState(this::testFake, this);
    }

    /**
     * Requests finalization and garbage collection and logs memory before and after. It does
     * nothing while GlobalVar has no application object, and any exception is only logged.
     */
    public void freeMemory() {
        try {
            if (GlobalVar.GlobalVars().app() != null)
            {
                MemoryChecker.memory("start freeMemory");
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
                MemoryChecker.memory("stop freeMemory");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the fragment callbacks, removes this activity from the broadcast registry, and
     * sets isFinish before super.onDestroy, so pending message and fail-over checks stop.
     */
    public void onDestroy() {
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        deleteFrame(this.getClass().getSimpleName());
        isFinish = true;
        try {
            System.gc();
            // A NoSuchFieldError or NullPointerException from super.onDestroy is logged and
            // swallowed.
            super.onDestroy();
        }catch (NoSuchFieldError | NullPointerException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        // Saves the focused view for focus() on the next resume. The isFinish flag set below stops
        // the message and fail-over loops while the screen is not in front.
        this.focusItem = this.getCurrentFocus();

        try {
            super.onPause();
        }catch (OutOfMemoryError e)
        {
            freeMemory();
            e.printStackTrace();
            new Handler().postDelayed(()->{super.onPause();}, 10);
        }
        YandexWrapper.Pause(this);
        isFinish = true;
    }

    /**
     * Before Lollipop, callMain4 calls the receivers synchronously on the calling thread. From
     * Lollipop on, callMainThread delivers them later on the UI thread, so callers must not expect
     * the receivers to have run when callMain returns.
     */
    public void callMain(final String action, final long keyCode, final JObject data)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            callMain4(action, keyCode, data);
        else
            callMainThread(action, keyCode, data);
    }

    /**
     * call all fragmens to receive UI actions
     * @param action command to fragments
     */
    public void callMainThread(final String action, final long keyCode,final JObject data)
    {
        try {
            // The worker thread walks a snapshot of eventsFrames taken before it starts, so
            // addFrame or deleteFrame may change the map meanwhile without disturbing the loop.
            final Map<String, Common> frames;
            synchronized (eventsFrames) { frames = new HashMap<>(eventsFrames); }
            // The worker thread only posts work. Each receiver's call runs on the UI thread as its
            // own posted task, so receivers may touch views. An exception from one receiver is
            // logged and does not stop the others.
            new Thread(() -> {
                try {
                    for(Map.Entry<String, Common> h : frames.entrySet()) {
                        try {
                            // The Handler is created inside the UI-thread lambda, so it binds to
                            // the main looper and queues the actual call as a further message.
                            runOnUiThread(() -> new Handler().post(() -> {
                                try {
                                    h.getValue().call(action, keyCode, data);
                                } catch (OutOfMemoryError | RuntimeException e) {
                                    e.printStackTrace();
                                }
                            }));
                        }catch (ConcurrentModificationException e)
                        {
                            e.printStackTrace();
                        }catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            if (WinTools.getActivity() != null)
                                WinTools.getActivity().freeMemory();
                        }
                    }
                }catch (ConcurrentModificationException|OutOfMemoryError e)
                {
                    freeMemory();
                    e.printStackTrace();
                }catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }).start();
        }catch (OutOfMemoryError | RuntimeException e)
        {
            freeMemory();
            Log.i(TAG, "eventsFrames: "+eventsFrames.size());
            e.printStackTrace();
            // If copying the map or starting the thread fails, memory is freed and the whole
            // broadcast is retried 100 ms later through callMain; only "update_timer_action" is
            // never retried. The retry needs a Looper on the calling thread, because of the
            // no-argument Handler.
            if (!"update_timer_action".equals(action))
            {
                // все равно надо выполнить action поэтому в след попытку
                new Handler().postDelayed(() -> {
                    callMain(action, keyCode, data);
                    }, 100);
            }
        }
    }

    /**
     * call all fragmens to receive UI actions
     * @param action command to fragments
     */
    public synchronized void callMain4(final String action, final long keyCode, final JObject data) {
        // Works on a clone of the registry, so receivers that add or remove frames during the loop
        // do not disturb the iteration. Receivers run in HashMap order, which is unspecified.
        try {
            try
            {
                Map<String, Common> tmp = (Map<String, Common>) eventsFrames.clone();
                for(Map.Entry<String, Common> h : tmp.entrySet()) {
                    try {
                        try {
                            h.getValue().call(action, keyCode, data);
                        } catch (OutOfMemoryError | RuntimeException e) {
                            e.printStackTrace();
                        }
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        if (WinTools.getActivity() != null)
                            WinTools.getActivity().freeMemory();
                    }
                }
            }catch (ConcurrentModificationException | OutOfMemoryError e)
            {
                e.printStackTrace();
            }catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        catch (OutOfMemoryError | RuntimeException e)
        {
            freeMemory();
            Log.i(TAG, "eventsFrames: "+eventsFrames.size());
            e.printStackTrace();
            if (!"update_timer_action".equals(action))
            {
                // все равно надо выполнить action поэтому в след попытку
                new Handler().postDelayed(() -> {
                    callMain(action, keyCode, data);
                }, 100);
            }
        }
    }

    /**
     * Removes a receiver. onDestroy calls it with the same simple class name that initActively
     * used.
     */
    public void deleteFrame(String key) {
        synchronized (eventsFrames) { eventsFrames.remove(key); }
    }

    /**
     * Returns false when onPause saved no view; otherwise it returns the result of requestFocus on
     * the saved view.
     */
    public boolean focus() {
        if (focusItem==null)
            return false;

        return focusItem.requestFocus();
    }


    /**
     * Maps a remote key name to a key code and injects a down event and an up event. An unknown
     * name leaves the code at 0, and nothing is sent. Instrumentation's synchronous send cannot
     * run on the main thread, so it happens on a new thread.
     */
    private void keyPress(String key)
    {
        int keyCode = 0;
        switch (key)
        {
            case "back": keyCode = KeyEvent.KEYCODE_BACK; break;
            case "enter": keyCode = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "right": keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "left": keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "up": keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
        }

        if (keyCode != 0)
        {
            int finalKeyCode = keyCode;
            new Thread(()->{
                Instrumentation ex = new Instrumentation();
                ex.sendKeyDownUpSync(finalKeyCode);
            }).start();
        }
    }

    /**
     * Works like keyPress but holds the key: a down event, a one-second sleep, then an up event,
     * so the focused view sees a long press.
     */
    private void keyLongPress(String key)
    {
        int keyCode = 0;
        switch (key)
        {
            case "back": keyCode = KeyEvent.KEYCODE_BACK; break;
            case "enter": keyCode = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "right": keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "left": keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "up": keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
        }

        if (keyCode != 0)
        {
            int finalKeyCode = keyCode;
            new Thread(()->{
                Instrumentation ex = new Instrumentation();
                ex.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, finalKeyCode));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ex.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, finalKeyCode));
            }).start();
        }
    }

    /**
     * Inside PlayActivity the schedule item plays in place. Elsewhere, PlayActivity starts with
     * action PLAYBACK and the schedule id, but only if the channel is known and accessible and
     * base data is loaded. Otherwise a channel Destination with the item's timestamp is stored on
     * the current activity for paymentOk, and the access message is shown.
     */
    protected void playGuide(Schedule item) {
        if (this instanceof PlayActivity)
            item.playBack(null);
        else
        {
            Channel channel = DataMain.instance().get(item.channel_id);
            if (channel != null && channel.access() &&  DataMain.instance().getBase() != null) {
                Intent intent = new Intent(this, PlayActivity.class);
                intent.setAction("PLAYBACK");
                intent.putExtra("schedule", item.id);
                startActivityForResult(intent, 100);
            }
            else
            {
                EventsActivity activity = (EventsActivity)WinTools.getActivity();
                if (activity != null)
                    activity.setDestination(new Destination(item.channel_id, "channel", item.timestamp));
                Channel.accessMessage(item.channel_id, item.timestamp);
            }
        }
    }


    /**
     * Dispatches a remote command by its type. Several cases parse the string value as a number,
     * so a non-numeric value throws NumberFormatException. The play_channel and play_video cases
     * cast the object to the subclass that carries the position or the episode.
     */
    protected void wamp(WAMPClient.WAMPObject obj) {
        Log.i(TAG, "wamp: "+obj.type+" value:"+obj.value);
        switch (obj.type)
        {
            case "key_press": keyPress(obj.value); break;
            case "key_long_press": keyLongPress(obj.value); break;
            case "open_page": openPage(obj); break;
            case "reload_data": reloadData(obj); break;
            case "update": wampUpdate(obj); break;
            case "open_program": showProgram(Long.parseLong(obj.value)); break;
            case "open_video": showVideo(Long.parseLong(obj.value)); break;

            case "play_channel":
                Channel channel = DataMain.instance().get(Integer.parseInt(obj.value));
                Log.i(TAG, "playback:"+obj.value);
                playChannel(channel, ((WAMPClient.WAMPPlaybackPositionObject)obj).position); break;
            case "play_video":
                WAMPClient.WAMPVideoPlaybackObject playbackObject = (WAMPClient.WAMPVideoPlaybackObject)obj;
                playVideo(Long.parseLong(playbackObject.value), playbackObject.episode, playbackObject.position); break;
            case "open_filter": showFilter(Long.parseLong(obj.value)); break;
            case "search": search(obj); break;
            case "open_content": showContent(obj.value); break;
            case "set_profile": {
                // Switching is skipped when the requested profile is already current, so a
                // repeated command does not reload data.
                if (Profiles.current == null || !Profiles.current.id.equals(obj.value)) {
                    Log.i(TAG, "wamp profile:" + obj.value);
                    profile(obj.value);
                }
                break;
            }
            case "checkLive": {
                // проверка онлайн, онлайн-нет узнать определит сайт
                Log.i(TAG, "wamp postDelayed callWAMP: "+obj.source.id);
                // The isOnline reply to the sending device goes out only on API 24 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    WAMPClient.callDevice(obj.source.id, new WAMPClient.WAMPObject("isOnline"));
                break;
            }

            default: Log.i(TAG, "wamp ignore: "+obj.type); break;
        }
    }

    /**
     * Inside SearchActivity the text is passed on as a "searchText" action. Elsewhere
     * SearchActivity starts with the text, and this screen finishes.
     */
    private void search(WAMPClient.WAMPObject obj) {
        if (this instanceof SearchActivity)
        {
            action("searchText", 0, new Name(0, obj.value));
        }
        else
        {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("search_text", obj.value);
            startActivityForResult(intent, 100);
            finish();
        }
    }

    /**
     * Does nothing inside VodActivity. Otherwise it loads the video. When Video.notExist is true
     * for the video's source, a playVideo Destination with the episode is saved on the current
     * activity and the access message is shown. Otherwise VodActivity starts with the video,
     * episode and position. Load errors are ignored.
     */
    public void playVideo(long video_id, long episode_id, long position)
    {
        if (!(this instanceof VodActivity))
        {

            Video.one(video_id, new Video.LoaderOne() {
                @Override
                public void onLoad(Video video) {
                    if (Video.notExist(video.source.id))
                    {
                        WinTools.getActivity().setDestination(new Destination((int) video_id, "playVideo", episode_id));
                        video.accessMessage();
                    }
                    else
                    {
                        Intent intent = new Intent(getBaseContext(), VodActivity.class);
                        intent.putExtra("video", video);
                        intent.putExtra("episode_id", episode_id);
                        intent.putExtra("position", position);
                        startActivityForResult(intent, 1);
                    }
                }

                @Override
                public void onError(int status, Message message) {

                }
            });
        }
    }

    public void showContentDialog(String program_id) {
        // Loads the content by id and shows it in a ContentDialog. Load errors are ignored.
        Content.one(program_id, new Content.LoaderOne() {
            @Override
            public void onLoad(Content content) {
                showContent(content);
            }

            @Override
            public void onError(int status, Message message) {

            }
        });
    }

    public void showContent(Content content) {
        ContentDialog card = new ContentDialog(EventsActivity.this);
        card.setContent(content);
        card.show();
    }

    /**
     * The timestamp is in seconds, and 0 means live. Without channel access, or when a timestamp
     * is given but base data is not loaded, a channel Destination is stored and the access message
     * is shown. Otherwise the day's guide is loaded first, and playback starts whether or not that
     * load succeeds. A timestamp t is formatted as t * 1000 milliseconds; 0 uses the current time.
     */
    public void playChannel(Channel channel, long timestamp)
    {
        if (!channel.access())
        {
            EventsActivity activity = (EventsActivity)WinTools.getActivity();
            if (activity != null)
            activity.setDestination(new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage(channel.id, timestamp);
        }
        else
        {
            if ((timestamp != 0) && DataMain.instance().getBase() == null)
            {
                this.setDestination(new Destination(channel.id, "channel", timestamp));
                Channel.accessMessage(channel.id, timestamp);
            }
            else
            {
                channel.guideList(TimeFunc.sysDayFormat().format(timestamp==0?System.currentTimeMillis():timestamp*1000), new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] schedule) {
                        internalPlayChannel(channel, timestamp);

                    }
                    @Override
                    public void onError(int status, Message message) {
                        // ошибка не важна, все равно открываем канал
                        internalPlayChannel(channel, timestamp);
                    }
                });
            }
        }
    }

    /**
     * Inside PlayActivity the channel plays in place, and the second argument is true only for
     * live playback (timestamp 0). Elsewhere PlayActivity starts with action PLAYBACK_CHANNEL, the
     * channel id and the timestamp.
     */
    private void internalPlayChannel(Channel channel, long timestamp){
        if (this instanceof PlayActivity)
            channel.playBack(timestamp, timestamp==0, true, true, null);
        else
        {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", timestamp);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Loads the video by id and opens its card. On error, the message goes to GlobalVar's error
     * display.
     */
    public void showVideo(long product_id) {
        Video.one(product_id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                showVideo(video);
            }

            @Override
            public void onError(int status, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * For content rated 18 or more, while the parental access time is not active, the parental
     * code is asked first. onHide re-enters showVideo, which opens the card once the access time
     * is set and otherwise asks again. Videos with at most one episode open FilmActivity, others
     * SeriesActivity. WinTools' current activity starts the screen with request code 1000.
     */
    private void showVideo(Video product) {
        if (product.age >= 18 && AgeTime.notAccess())
        {
            NumbersDialog.run(this, getResources().getString(ag.a24h.R.string.parent_control), new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String text) {
                            // A wrong code shows a password error and returns false. A correct
                            // code starts the parental access time.
                            boolean rc = text.equals(Users.user.parental_code);
                            if (rc)
                            {
                                AgeTime.setAccessTime();
                            }
                            else
                            {
                                GlobalVar.GlobalVars().error(new Message(getString(ag.a24h.R.string.settings_password_error)), 4);
                            }
                            return rc;
                        }

                        @Override
                        public void onHide() { showVideo(product); }
                    }
            );
        }
        else {
            Intent intent = new Intent(WinTools.CurrentActivity(), SeriesActivity.class);

            if (product.episodes.length <= 1)
                intent = new Intent(WinTools.CurrentActivity(), FilmActivity.class);

            intent.putExtra("video", product);
            intent.putExtra("episode_id", 0L);
            WinTools.CurrentActivity().startActivityForResult(intent, 1000);
        }
    }

    public void openContent(String program_id) {
        // Starts the content screen class held in Login2Activity.contentActivity, passing the id
        // as both program_id and content_id.
        Intent intent = new Intent(this, Login2Activity.contentActivity);
        intent.putExtra("program_id", program_id);
        intent.putExtra("content_id", program_id);
        startActivityForResult(intent, 100);
    }

    public void showContent(String program_id) {
        Intent intent = new Intent(this, ContentCardScheduleActivity.class);
        intent.putExtra("program_id", program_id);
        startActivityForResult(intent, 100);
    }

    public void showProgram(long program_id)
    {
        // Counts the view in metrics before ProgramActivity starts.
        Metrics.event("show_program", program_id);
        Intent intent = new Intent(this, ProgramActivity.class);
        intent.putExtra("program_id", program_id);
        startActivityForResult(intent, 100);
    }

    /**
     * Looks up the filter among program filters first, then among video filters. It opens
     * BrowserFilterActivity on the top-level parent and adds filter_sub_id only when the requested
     * id is a child. Example: child id 42 with parent 7 sends filter_id 7 and filter_sub_id 42,
     * while requesting 7 sends only filter_id 7. An id found in neither list opens nothing.
     */
    public void showFilter(long filter_id)
    {
        Filter parent = Filter.searchParent(filter_id);
        if (parent != null)
        {
            Intent intent = new Intent(this, BrowserFilterActivity.class);
            intent.putExtra("filter_id", parent.getId());
            if (parent.getId() != filter_id)
                intent.putExtra("filter_sub_id", filter_id);
            intent.putExtra("filter_type", "program");

            startActivityForResult(intent, 0);
        }
        else
        {
            Filter parentVideo = Filter.searchVideo(filter_id);
            if (parentVideo != null) {
                Intent intent = new Intent(this, BrowserFilterActivity.class);
                intent.putExtra("filter_id", parentVideo.getId());
                if (parentVideo.getId() != filter_id)
                    intent.putExtra("filter_sub_id", filter_id);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Starts cls for result with an optional action and finishes this screen, so the new screen
     * replaces it instead of stacking on top.
     */
    private void start(Class<?> cls, String action)
    {
        Intent intent = new Intent(EventsActivity.this, cls);
        if (action != null)
            intent.setAction(action);
        startActivityForResult(intent, 100);
        finish();
    }

    /**
     * Maps a page name to its screen and starts it only when a different screen is in front. When
     * that screen is already in front, air and grid send it an action instead.
     */
    protected void openPage(WAMPClient.WAMPObject obj) {
        if (obj.value.contains("general")) return;
        switch (obj.value)
        {
            case "general":
                if (!GeneralActivity.class.getName().equals(this.getClass().getName()))
                    start(GeneralActivity.class, "");
                break;

            case "air":
                if (!this.getClass().getName().equals(PlayActivity.class.getName()))
                    start(PlayActivity.class, "CATALOG");
                else
                    action("showEPG", 0);
                break;

            case "home":
                if (!HomeActivity.class.getName().equals(this.getClass().getName()))
                    start(HomeActivity.class, "");
                break;

            case "grid":
                if (!GridActivity.class.getName().equals(this.getClass().getName()))
                    start(GridActivity.class, obj.value);
                else
                    action("new_row", 0, new Name(0, obj.value));
                break;

            case "search":
               if (!SearchActivity.class.getName().equals(this.getClass().getName()))
                   start(SearchActivity.class, "");
        }
    }

    /**
     * Asks the home or grid screen to reload only when that screen is the one running. A search
     * value opens SearchActivity unless it is already in front.
     */
    protected void reloadData(WAMPClient.WAMPObject obj) {

        switch (obj.value)
        {

            case "home":
                if (this instanceof HomeActivity)
                    action("reload", 0);
                break;

            case "grid":
                if (this instanceof GridActivity)
                    action("reload", 0);

                break;

            case "search":
                if (!SearchActivity.class.getName().equals(this.getClass().getName()))
                    start(SearchActivity.class, "");
                break;
        }
    }

    /**
     * Refreshes user, channel or subscription data on a remote request and reports the outcome
     * with a toast.
     */
    protected void wampUpdate(WAMPClient.WAMPObject obj) {
        switch (obj.value)
        {
            case "user":
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users users) {
                        Toasty.info(getBaseContext(), ag.a24h.R.string.user_updated).show();
                    }

                    @Override
                    public void onError(int status, Message message) {
                        Toasty.error(getBaseContext(), ag.a24h.R.string.user_updated).show();
                    }
                });
                break;

            case "channels":
                reloadChannels();
                break;

            case "subscriptions":
                Users.subscriptions(new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] subscriptions) {
                        Toasty.info(getBaseContext(), ag.a24h.R.string.subscriptions_updated).show();
                    }

                    @Override
                    public void onError(int status, Message message) {
                        Toasty.error(getBaseContext(), ag.a24h.R.string.subscriptions_updated).show();
                    }
                });
                break;
        }
    }

    /**
     * Runs two loads in parallel: categories followed by favorites, and the accessible channel
     * list. The counter starts at 2 and each successful load decrements it, so the success toast
     * shows only after both finish, in either order. A failed load leaves the counter above zero,
     * and no success toast appears.
     */
    protected void reloadChannels() {
        final int[] counter = {2};
        Channel.categories(new Categorie.Loader() {
            @Override
            public void onLoad(Categorie[] catalog) {
                Channel.favorites(new Channel.Loader() {
                    @Override
                    public void onLoad(Channel[] channels) {
                        // Favorites become the channels of the first category before the catalog
                        // is stored, so the catalog is expected to have at least one entry.
                        catalog[0].channels = channels;
                        DataMain.instance().setCatalog(catalog);
                        counter[0]--;
                        if (counter[0] == 0)
                            Toasty.info(getBaseContext(), ag.a24h.R.string.channels_updated).show();
                    }

                    @Override
                    public void onError(int status, Message message) {

                    }
                });
            }

            @Override
            public void onError(int status, Message message) {

            }
        });

        Users.channels(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channels) {
                DataMain.accessChannels = channels;
                counter[0]--;
                if (counter[0] == 0)
                    Toasty.info(getBaseContext(), ag.a24h.R.string.channels_updated).show();
            }

            @Override
            public void onError(int status, Message message) {
                Toasty.error(getBaseContext(), ag.a24h.R.string.channels_updated).show();
            }
        });

    }

    /**
     * Switches profile in a chain: load the profile, apply it, set Profiles.current, reload
     * DataMain, then broadcast "change_profile" with the profile to every registered receiver. A
     * failure at any step silently stops the chain.
     */
    protected void profile(String profile_id) {
        Profiles.load(profile_id, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profiles) {
                profiles.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profiles) {
                        Profiles.current = profiles;
                        DataMain.instance().load(new DataMain.Loader() {
                            @Override
                            public void onLoad() {
                                callMain("change_profile", 0, profiles);
                            }

                            @Override
                            public void onError(int status, Message message) {

                            }

                            @Override
                            public void onInfo(String message) {

                            }
                        });

                    }

                    @Override
                    public void onError(int status, Message message) {

                    }
                });
            }

            @Override
            public void onError(int status, Message message) {

            }
        });
    }

    /**
     * Receives broadcasts because initActively registers this activity as a frame. Unknown actions
     * are ignored.
     */
    public void call(String action, final long keyCode, JObject data) {
        switch (action) {
            case "wamp": wamp((WAMPClient.WAMPObject) data); break;

            case "update_locale": {
                updateLocale();
                // After the locale is applied, "updating_locale" is sent through GlobalVar and the
                // global holders are pointed back at this activity.
                action("updating_locale", 0);
                GlobalVar.GlobalVars().setActivity(this);
                DialogTools.setActivity(this);
                WinTools.setActivity(this);
                break;
            }
            case "showAlertError":
                // ошибку перемещаем на передний канал
                if (findViewById(ag.a24h.R.id.messageFragment) != null)
                    findViewById(ag.a24h.R.id.messageFragment).bringToFront();
                break;

            case "network_connection_error":
                try
                {
                    network_connection_error();
                }catch (NoClassDefFoundError e)
                {
                    e.printStackTrace();
                }
                break;

            case "network_connection_ok":
                network_connection_ok();
                break;
        }
    }

    /**
     * Dismisses the connection-error dialog if it is showing. Its dismiss listener then clears the
     * field and starts an online check.
     */
    private void network_connection_ok() {
        if (networkConnectionErrorDialog != null && networkConnectionErrorDialog.isShowing())
        {
            networkConnectionErrorDialog.dismiss();
        }
    }

    /**
     * Any other global alert dialog is dismissed first, so the connection error stays in front.
     * The dialog is created only when none exists. On dismiss the field is cleared and
     * OnlineChecker.checksOnline(-1) runs, so a later error can open a fresh dialog.
     */
    private void network_connection_error() {
        if (DialogTools.getAlertDialog() != null &&
                !(DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog))
            DialogTools.getAlertDialog().dismiss();
        if (networkConnectionErrorDialog == null)
        {
            networkConnectionErrorDialog = new NetworkConnectionErrorDialog(this);
            networkConnectionErrorDialog.showConnectError();
            networkConnectionErrorDialog.setOnDismissListener(dialog -> {
                networkConnectionErrorDialog = null;
                OnlineChecker.checksOnline(-1);
            });
            DialogTools.setAlertDialog(networkConnectionErrorDialog);
        }
    }

    /**
     * Dismisses the global alert dialog 10 ms later rather than at once.
     */
    private void hideDialog()
    {
        new Handler().postDelayed(()->{
            if ((DialogTools.getAlertDialog() != null) && DialogTools.getAlertDialog().isShowing())
                DialogTools.getAlertDialog().dismiss();
        }, 10);
    }

    /**
     * Forwards the action to GlobalVar, which decides how it reaches receivers.
     */
    protected void action(String action, long code)
    {
        GlobalVar.GlobalVars().action(action, code);
    }

    protected void action(String action, long code, JObject data)
    {
        GlobalVar.GlobalVars().action(action, code, data);
    }

    /**
     * запускаем быстрый платеж
     * @param intent - параметры платежа
     */
    private void quick_payment(Intent intent)
    {
        Log.i(TAG, "Pay "+ intent.getFloatExtra("price", 0));

        // Does nothing unless Users.allowPayment allows paying. The chooser opens 10 ms later. A
        // which of -10 opens settings page 304 without a pay form. A non-negative index opens page
        // 331 for pay forms with a phone, or page 330 for pay forms with a URL, saving the card
        // only when use_save_card is set. Other negative values do nothing.
        if (Users.allowPayment())
        {
            Metrics.getCurrentPage();
            new Handler().postDelayed(() -> DialogTools.selectPayment(intent, (dialog, which) ->
            {
                if (which == - 10)
                {
                    startPay(intent, 304, false, null);
                }
                else if (which >= 0) {
                    Log.i(TAG, "Pay:"+Users.payForms[which].id);
                    if (Users.payForms[which].hasPhone())
                    {
                        startPay(intent, 331, false, Users.payForms[which]);
                    } else if (Users.payForms[which].hasUrl())
                    {
                         if (getResources().getBoolean(ag.a24h.R.bool.use_save_card))
                        {
                            startPay(intent, 330, true, Users.payForms[which]);
                        }
                        else
                            startPay(intent, 330, false, Users.payForms[which]);
                    }
                }
            }), 10);
        }
    }

    /**
     * Opens the settings activity from ActivityManager at the given page, with the price and
     * packet copied from the result intent and the chosen pay form. Request code 101 returns
     * through onActivityResult.
     */
    private void startPay(Intent intent, int page, boolean enableSaveCard, Users.Account.PayForms payForm)
    {
        Intent quickPay = new Intent(getBaseContext(), ActivityManager.settingsActivity);
        quickPay.putExtra("page", page);
        quickPay.putExtra("payForms", payForm);
        quickPay.putExtra("price", intent.getFloatExtra("price", 0));
        quickPay.putExtra("packet", intent.getSerializableExtra("packet"));
        quickPay.putExtra("payment_subscribe", enableSaveCard);
        quickPay.putExtra("quickPay", true);

        startActivityForResult(quickPay, 101);
        Log.i(TAG, "payment_subscribe:"+enableSaveCard);
    }

    /**
     * Runs the deferred Destination against Destination.baseFragment and shows a success toast.
     * With no destination set, nothing happens.
     */
    private void paymentOk()
    {
        if (destination != null)
        {
            destination.run(Destination.baseFragment);
            Toasty.info(this, "Платеж успешен").show();
        }
    }

    /**
     * Stores the transition to run after a successful payment. A later call replaces an earlier
     * one.
     */
    public void setDestination(Destination destination)
    {
        this.destination = destination;
    }

    /**
     * Every result first re-registers this activity and broadcasts "on_activity_result" with the
     * raw code, and only then maps the code to an ActivityResult. update_language and exit_app are
     * passed on with setResult, so the parent screen handles them too and a language change or an
     * exit travels down the back stack.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initActively();


        ActivityResult action = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult: "+this+" result: "+resultCode);
        action("on_activity_result", resultCode);
        switch (action) {
            case update_language:
                setResult(ActivityResult.update_language.index());
                action("update_locale", 0);
                break;

            case restart_app:
                // Hides the current error and, when the returned message is non-empty, shows it
                // 300 ms later.
                if (data != null) {
                    final String msg = data.getStringExtra("message");
                    GlobalVar.GlobalVars().hideError(4);
                    if (msg != null && !msg.isEmpty())
                        new Handler().postDelayed(() ->
                                GlobalVar.GlobalVars().info(new Message(new Message.Error(msg)), 4), 300);
                }
                break;

            case hide_dialog:
                if (data != null) {

                    // pay_state 2 shows a failure toast and pay_state 1 runs the stored
                    // destination. Any other value only hides the dialog.
                    int pay_state = data.getIntExtra("pay_state", 0);
                    if (pay_state == 2)
                        Toasty.error(this, "Платеж не прошел").show();
                    if (pay_state == 1)
                        paymentOk();

                    hideDialog();
                }
                break;

            case start_payment:
                // The dialog is hidden first, and the payment chooser opens 100 ms later using
                // this result intent for the price and packet.
                hideDialog();
                new Handler().postDelayed(() -> {
                    quick_payment(data);
                }, 100);
                break;

            case exit_app:
                Log.i(TAG, "exit_app: "+ActivityResult.exit_app.index()+" parent:"+getIntent());
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
        }
    }

    public boolean isFinish() {
        return isFinish;
    }

    /**
     * Schedules checkMessage after wait minutes: 1 gives 60,000 ms, 30 gives 1,800,000 ms, and 0
     * takes the message_timeout resource as the number of minutes. Nothing is scheduled once
     * isFinish is set, after destruction, or inside InitAppActivity.
     */
    private void checkMessageStart(long wait) {
        try
        {
            if (isFinish)
               return;

            if (isDestroyed())
                return;

            if (this instanceof InitAppActivity)
                return;

            if (getResources() == null)
                return;

            if (wait == 0)
            wait = getResources().getInteger(ag.a24h.R.integer.message_timeout);

            Log.i(TAG, "checkMessageStart:" + isFinish);
            Handler handler = new Handler();
            handler.postDelayed(this::checkMessage, wait * 60 * 1000);
        }catch (NoSuchMethodError | NoSuchFieldError e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only logs the new intent's action and data. getIntent() keeps returning the original
        // intent, because setIntent is not called.
        super.onNewIntent(intent);
        Log.i(TAG, "intent:"+intent.getAction());
        Log.i(TAG, "intent data:"+intent.getDataString());
    }

    /**
     * Set while a message load is running or a shown message is still open.
     */
    private boolean checkingMessage = false;

    /**
     * метод активный при каждом возврате или запуске activity (всеx)
     * после запуска интервал - приходит ответ или ошибкем, следующий раз если сообщение не закрыто то можно закрыть
     * нельзя нажимать если открыт диалог
     */
    private void checkMessage()
    {
        // This flag keeps two message loads from overlapping. It is cleared only when a shown
        // message is dismissed, when the server returns no messages, when the load fails, or
        // when starting the load throws.
        if (checkingMessage)
            return;

        if (this.isFinishing() || this.isDestroyed())
            return;

        if (isFinish) // вышли из активити ничего не делаем
            return;

        // Users who are not authenticated get no check and no rescheduling, so the loop ends until
        // the next resume. While any dialog is showing, no load happens, and the check is
        // rescheduled with the default timeout.
        if (!Auth.isAuth())
            return;

        // если уже открыт диалог, перезапуск таймера
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing())
            checkMessageStart(0);
        else
            try {
                // Only the first message is shown. When the user closes it, message.delete is
                // called and the next check is scheduled, so at most one message appears per
                // round.
                checkingMessage = true;
                UserMessage.loadAll(new UserMessage.Loader() {
                    @Override
                    public void onLoad(UserMessage[] messages) {

                        // берем первое и выводим окно с сообщением
                        if (messages.length > 0) {
                            UserMessage message = messages[0];
                            Metrics.page("user_message", 0);
                            DialogTools.alertBig(message.title, message.text, (dialog, which) -> {
                                message.delete(null);
                                checkingMessage = false;
                                Metrics.backPage(0);
                                checkMessageStart(0);
                            });
                        }

                        // An empty result ends this round and reschedules with the default
                        // timeout.
                        if (messages.length == 0) {
                            checkingMessage = false;
                            checkMessageStart(0);
                        }
                    }

                    @Override
                    public void onError(int status, Message message) {
                        checkingMessage = false;
                        checkMessageStart(0);
                    }
                });
            }catch (Exception | OutOfMemoryError e)
            {
                // If starting the load throws, the next attempt comes 30 minutes later.
                checkingMessage = false;
                checkMessageStart(30);
            }
    }

    /**
     * Every launch from these screens runs without window or activity animations. An
     * IllegalStateException from the start is logged, and that launch does not happen.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            getWindow().getAttributes().windowAnimations = 0;
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            super.startActivityForResult(intent, requestCode);
        }catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * While blocked, every key is consumed before the window sees it. Escape is rewritten to Back
     * with the same action. The new event keeps only the action and the code.
     */
    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (getIsBlocked())
        {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            keyCode = KeyEvent.KEYCODE_BACK;
            event = new KeyEvent(event.getAction(), keyCode);
        }

        return super.superDispatchKeyEvent(event);
    }

    /**
     * Clears WinTools' current activity only when it still points at this one, so a screen that
     * has already taken over stays set.
     */
    @Override
    public void finish() {
        if (WinTools.CurrentActivity() == this)
            WinTools.setActivity(null);
        Log.i(TAG, "finish:"+this);
        super.finish();
    }

    @Override
    public boolean isPlayActivity() {
        return false;
    }

    /**
     * Gives code that holds the Common interface the underlying Activity.
     */
    public Activity getActivity() {
        return this;
    }
}
