/*
 * Full-screen TV player screen that picks a video player fragment, starts the channel or archive
 * playback requested by the launching intent, and routes remote-control keys and named actions to
 * dialogs, guides and the player. Named actions from other components arrive in call(), which
 * updates progress, shows dialogs or restarts the player. A scheduled executor started in onResume
 * and shut down in onPause posts to monitorHandler every 500 ms (1000 ms before Lollipop). Each
 * tick drives the idle logic: applying a pending seek, hiding controls and pausing on the sleep
 * timeout. The shared idleStart timestamp ties these together, and every key press, seek or
 * control display resets it.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.MoreDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.PlayManDialog;
import ag.a24h.dialog.PlayScheduleDialog;
import ag.a24h.dialog.ScheduleDialog;
import ag.a24h.dialog.VodPlayerSettingsDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.Video;
import ag.a24h.v4.player.VideoEXO;
import ag.a24h.v4.player.VideoIJK;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.KeyWrapper;
import ag.common.wrapper.MiBoxWrapper;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.service.WAMPClient;
import ag.system.ActivityManager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds the playback screen state; idleStart, controlsVisible and timeoutPause are read by the
 * timer tick and written by key handling, dialogs and call() on the UI thread.
 */
public class PlayActivity extends EventsActivity {
    private static final String TAG = PlayActivity.class.getSimpleName();
    private TextView currentTimeView;

    private View seekBar;
    private View channelNumber;
    private View playControls;

    /**
     * Channel last started by playChannel; onActivityResult replays it when a dialog result asks
     * for it.
     */
    protected Channel mChannel;
    /**
     * Current player fragment; createPlayer keeps it while its class still matches the
     * preferences, and reCreatePlayer clears it to force a fresh instance.
     */
    private Base24hFragment nVideoHolder;
    private long nProgress; // milliseconds
    private long nProgressSeek; // seconds
    protected ScheduledExecutorService myScheduledExecutorService;
    // Время последнего возобновления активности.
    private long timeResume = 0;
    private EpgDialog epgDialog;
    private MoreDialog moreDialog;
    private PlayManDialog playManDialog;

    /**
     * Last text written to the clock view, so showDate only touches the view when the formatted
     * time changes.
     */
    private String LastStr = "";
    private boolean controlsVisible = true;
    private long epg_show = 0;
    private boolean epgIsShow = false;
    /**
     * Set once the player info dialog has been shown, so playUrl does not offer it again during
     * this activity's life.
     */
    private boolean save_show_epg_local = false;

    /**
     * Schedule loaded for a PLAYBACK intent; while it is set, playUrl counts play starts through
     * checkStart.
     */
    private Schedule startSchedule;
    private int checkStart = 0;
    /**
     * Time of the last user activity in milliseconds; the timer compares against it for the 1.5 s
     * seek commit, the 7 s control hide and the sleep timeout.
     */
    private long idleStart = 0;
    private boolean timeoutPause = false;
    long advTime = 0; // Время первого срабатывания таймера.


    public EpgDialog getEpgDialog() {
        return this.epgDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any OutOfMemoryError or RuntimeException during setup closes the screen instead of
        // leaving a half-built player.
        try {
            super.onCreate(savedInstanceState);

            Metrics.page("play", String.valueOf(init_count++));

            // Clears the globally playing channel so later checks such as the EPG dismiss handler
            // see nothing playing until this screen starts a channel.
            Channel.current = null;
            timeResume = System.currentTimeMillis();
            idleStart = System.currentTimeMillis();

            setContentView(R.layout.activity_play);

            seekBar = findViewById(R.id.SeekBarFragment2);
            // Receive start failures, including a missing native library, are only logged so the
            // player can still open.
            try {
                Receive.startMainThread();
            } catch (UnsatisfiedLinkError | Exception e) {
                e.printStackTrace();
            }
            channelNumber = findViewById(R.id.Number_fragment);
            playControls = findViewById(R.id.playControls);

            epgDialog = new EpgDialog(this);

            findViewById(R.id.drawer_layout).setOnLongClickListener(v -> {
                action("seek_bar_long", 0L); // Вызвать диалог на CANCEL
                return true;
            });
            // Default result; playUrl or the PLAYBACK loader may later replace it before finish.
            setResult(ActivityResult.none.index());

        } catch (OutOfMemoryError | RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG, "FinishPlayer");
            finish();
        }

    }

    /**
     * Picks the time to show: the wall clock for live playback without seek mode, otherwise
     * nProgress (already milliseconds) or nProgressSeek converted from seconds, e.g. seek position
     * 1,700,000,000 s becomes 1,700,000,000,000 ms.
     */
    private void showDate() {
        try {
            if (currentTimeView == null)
                return;

            String str = "";
            if (Channel.bPlaybackLive && DataMain.instance().getSeekMode() == 0) {
                str = TimeFunc.timeShort().format(Long.valueOf((System.currentTimeMillis())));
            } else {
                long ts = (DataMain.instance().getSeekMode() == 0) ? nProgress : nProgressSeek * 1000;
                str = TimeFunc.timeShort().format(Long.valueOf(ts));
            }
            if (!LastStr.equals(str)) {
                currentTimeView.setText(str);
                LastStr = str;
            }
        } catch (NullPointerException | OutOfMemoryError | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides both control bars back to their resting position, reports state 1 to listeners and
     * resets the idle timer so the 7 s auto-hide starts over; does nothing while the EPG dialog is
     * open.
     */
    private void showControls() {
        if (epgDialog.isShowing()) return;

        seekBar.setVisibility(View.VISIBLE);

        playControls.findViewById(R.id.controls_up).animate().translationY(0).setDuration(100).start();
        playControls.findViewById(R.id.controls_down).animate().translationY(0).setDuration(100).start();
        if (playControls != null)
            playControls.setVisibility(View.VISIBLE);

        controlsVisible = true;
        action("seek_bar_state", 1L);
        idleStart = System.currentTimeMillis(); // сбросить счетчик бездействия
    }

    /**
     * Slides the bottom bar down by 300 scaled units and the top bar up by 230, and reports state
     * 0. The seek bar is hidden and focus returned to the drawer layout only after 100 ms,
     * matching the animation length.
     */
    private void hideControls() {
        Log.i(TAG, "hideControls");
        playControls.findViewById(R.id.controls_down).animate().translationY(GlobalVar.scaleVal(300)).setDuration(100).start();
        playControls.findViewById(R.id.controls_up).animate().translationY(-GlobalVar.scaleVal(230)).setDuration(100).start();

        controlsVisible = false;
        action("seek_bar_state", 0L);
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.drawer_layout) != null)
                findViewById(R.id.drawer_layout).requestFocus();
            seekBar.setVisibility(View.GONE);
        }, 100);
    }

    /**
     * Shows the schedule dialog for the current guide entry unless the EPG is marked open; with no
     * guide entry loaded nothing happens.
     */
    private void scheduleDialog() {
        if (epgIsShow) return;

        if (DataMain.instance().getGuide() != null) {
            hideControls();
            action("show_schedule_dialog", 1L);
            try {
                new PlayScheduleDialog(this).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same guard as scheduleDialog but opens ScheduleDialog and sends no show_schedule_dialog
     * action.
     */
    private void scheduleDialog1() {
        if (epgIsShow) return;

        if (DataMain.instance().getGuide() != null) {
            hideControls();
            try {
                new ScheduleDialog(this).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the EPG open right away so schedule dialogs are refused, then shows it after 500 ms so
     * the control hide animation can finish; an out-of-memory error while showing frees memory
     * instead.
     */
    private void showEpg() {
        epgIsShow = true;
        hideControls();
        new Handler().postDelayed(() -> {
            try {
                epgDialog.show();
                Metrics.event("epg_show", epg_show++);
            } catch (OutOfMemoryError err) {
                freeMemory();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        // On dismiss, if no channel ended up playing, a first-start launch asks whether to exit
        // and any other launch closes the player.
        epgDialog.setOnDismissListener(dialog -> {
            restoreView();
            if (Channel.current == null) {
                if (this.getIntent().getBooleanExtra("FirstStart", false))
                    action("seek_bar_long", 0L); // Вызвать диалог спроса на выход
                else
                    finish();
            }

            Metrics.back("play", String.valueOf(init_count++));
        });
    }

    // Вызов с объекта кода.
    @Override
    public void call(String method, long n, JObject obj) {
        // The base class handles the call first; the cases below add player-specific handling, and
        // unknown names are ignored here.
        super.call(method, n, obj);

        switch (method) {
            case "hide_epg":
                epgIsShow = false;
                break;
            //region "showPlayerControls", "mooreGuide"
            case "mooreGuide":
            case "showPlayerControls":
                if (epgDialog.isShowing())
                    epgDialog.dismiss();
                showControls();
                break;
            // Rebuilds the player if needed and resumes from the last progress in seconds, e.g.
            // nProgress 1,700,000,123,456 ms gives 1,700,000,123; live playback restarts from 0
            // instead.
            case "restartPlayback":
                if (Channel.current != null) {
                    long prog = nProgress / 1000;
                    createPlayer();
                    Log.i(TAG, "restartPlayback:" + nProgress + " live:" + Channel.bPlaybackLive);
                    Channel.current.playBack(Channel.bPlaybackLive ? 0 : prog, Channel.bPlaybackLive, true, false, null);
                }
                break;
            //endregion
            case "seek_bar_long": // исполняем долгое нажатие , вызов диалога
                exitActionDialog();
                break;

            // Any seek resets the idle timer; n == 0 stops here, so a zero seek position is never
            // stored.
            case "seekChanged":
                idleStart = System.currentTimeMillis(); // сбросить счетчик бездействия
                if (n == 0) return;
                nProgressSeek = n;
                if (DataMain.instance().getSeekMode() != 0)
                    showDate();
                break;

            // Progress arrives in milliseconds; it feeds the history notifier and the clock.
            case "progress":
                nProgress = n;
                saveHistory(n);
                showDate();
                break;

            case "clear_idle":
                idleStart = System.currentTimeMillis(); // сбросить счетчик бездействия
                break;

            case "playUrl":
                playUrl();
                break;

            //region "showMain", "showEPG", "showSettings"
            case "showMain":
                showHome();
                break;
            case "scheduleDialog":
                scheduleDialog();
                break;
            // Falls through on purpose: the up key also makes the EPG preference sticky before
            // showing it.
            case "showEPG_UP":
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
            case "showEPG":
                showEpg();
                break;

            case "showSettings":
                showSettings();
                break;

            // Shows a one-time info message when the resource flag and vendor check are on and the
            // chosen channel is known and listed in catalog 25.
            case "channel":

                if (getResources().getBoolean(R.bool.show4kNotify) && DataMain.instance().get((int) n) != null && Vendor.isWildRed()) {
                    Categorie mainCat = DataMain.instance().getCatalog(25L);
                    if (mainCat != null) {
                        if (mainCat.existChannel(n)) {
                            GlobalVar.GlobalVars().info(new ag.a24h.api.Message(new ag.a24h.api.Message.Error(getString(R.string.for4KNotify))), 0);
                        }
                    }
                }
                break;

            case "re_create_player":
                reCreatePlayer();
                break;

            case "player_settings":
                VodPlayerSettingsDialog dialog = new VodPlayerSettingsDialog(this);
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        action("player_settings_hide", 0L);
                    }
                });
                break;

            //endregion
        }
    }

    /**
     * Runs for each new URL: resets the history throttle so the first progress after the switch is
     * saved, then decides whether to show the player info dialog.
     */
    private void playUrl() {
        saveHistory = 0;

        // The saved preference defaults to true, so the dialog path is only reachable when that
        // preference was turned off and the dialog has not been shown here yet.
        boolean show_epg = GlobalVar.GlobalVars().getPrefBoolean("save_show_epg", true) || save_show_epg_local;
        Log.i(TAG, "check save_show_epg:" + show_epg);

        if (!show_epg) {
            // In that case a random draw in [0, 100) above 30 still skips the dialog, so roughly
            // 30 % of such plays show it; e.g. a draw of 12.5 shows it and 45.0 does not.
            double key = Math.random() * 100;
            if (key > 30) {
                show_epg = true;
            }
            Log.i(TAG, "key:" + key);
        }

        if (!show_epg) {
            save_show_epg_local = true;
            if (playManDialog == null) {
                try {
                    Metrics.event("play_info", 0);
                    playManDialog = new PlayManDialog(this);
                    playManDialog.show();
                    playManDialog.setOnDismissListener(dialog -> {
                        playManDialog = null;
                        action("showPlayerControls", 0L);

                    });

                    // Controls are hidden after 100 ms so the dialog is not covered; its dismiss
                    // listener brings them back.
                    new Handler().postDelayed(this::hideControls, 100);
                } catch (OutOfMemoryError | InflateException e) {
                    e.printStackTrace();
                }
            }
        }

        // For a PLAYBACK start the first URL only arms checkStart; the second URL, meaning
        // playback moved past the requested item, sets the result to exit_to_play.
        if (startSchedule != null) {
            if (checkStart == 0) {
                checkStart = 1;
            } else if (checkStart == 1) {
                setResult(ActivityResult.exit_to_play.index());
            }
        }
    }

    /**
     * Keeps a single exit/more dialog; it is not created while the activity is finishing,
     * destroyed or has started another activity.
     */
    private void exitActionDialog() {
        if (moreDialog == null) {
            if (isFinish) return;

            if (isDestroyed()) return;

            if (isFinishing()) return;

            moreDialog = new MoreDialog(this);
            moreDialog.show();

            moreDialog.setProgress(nProgress);

            moreDialog.setOnDismissListener(dialog -> {
                Metrics.back("play", String.valueOf(init_count++));
                moreDialog = null;
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "MoreDialog:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the storage permission request with code 11111, rechecks the permission 100 ms
        // later and starts screen capture only if write access is now granted.
        if (requestCode == 11111) {
            new Handler().postDelayed(() -> {
                int perm = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "MoreDialog: storage" + perm);
                if (perm == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "MoreDialog:screen_start");
                    action("screen_start", 0L);
                }
            }, 100);
        }
    }

    /**
     * Stops video and returns to the main activity when a profile is selected, otherwise to the
     * profile chooser, then closes this screen.
     */
    private void showHome() {
        try {
            action("stopVideo", 0L);

            Intent myIntent = new Intent(this, (Profiles.current != null) ? Login2Activity.mainActivity : ProfileActivity.class);

            myIntent.setAction("start");
            startActivityForResult(myIntent, 1);
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops video and opens settings with request code 101, which onActivityResult uses to rebuild
     * the player.
     */
    private void showSettings() {
        action("stopVideo", 0L);

        // Asks for the parental code first only when both parental restriction and settings access
        // preferences are on.
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(this, getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String str) {
                    // A wrong code shows both an error message and a toast and returns false.
                    boolean access = str.equals(Users.user.parental_code);
                    if (!access) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getString(R.string.settings_password_error)), 4);
                        Toasty.error(getBaseContext(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return access;
                }

                @Override
                public void onHide() {
                    Intent inSettings = new Intent(getBaseContext(), ActivityManager.settingsActivity);
                    startActivityForResult(inSettings, 101);
                }
            });
        } else {
            Intent inSettings = new Intent(this, ActivityManager.settingsActivity);
            startActivityForResult(inSettings, 101);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The player fragment is created before initHandler so it already exists when the intent's
        // playback starts.
        createPlayer();
        initHandler();
        findViewById(R.id.drawer_layout).requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");

    }

    private void selfFocus() {
        Log.i(TAG, "selfFocus");

        findViewById(R.id.drawer_layout).requestFocus();
    }

    /**
     * Reads the launching intent: an optional message extra is shown after 1.5 s, and the action
     * selects which channel or archive item to play; a missing action behaves like the default
     * case.
     */
    private void initHandler() {
        Intent inintent = getIntent();

        String action = (inintent.getAction() != null) ? inintent.getAction() : "none";

        Log.i(TAG, "initHandler:" + action);

        String stringExtra = inintent.getStringExtra("message");
        if (stringExtra != null) {
            String finalStringExtra = stringExtra;
            Log.i(TAG, "Show1:" + stringExtra);
            new Handler().postDelayed(() -> {
                Log.i(TAG, "Show:" + finalStringExtra);
                GlobalVar.GlobalVars().info(new ag.a24h.api.Message(new ag.a24h.api.Message.Error(finalStringExtra)), 4);
            }, 1500);
        }

        switch (action) {
            case "CHANNEL":
                action("pbLoading", 1L);

                // A CHANNEL intent without data closes the screen.
                Uri data = inintent.getData();
                if (data == null) {
                    finish();
                    return;
                }

                String lastPathSegment = data.getLastPathSegment();
                // The last path segment is the channel number; it is parsed, narrowed to int and
                // mapped through ChannelsLink.fix. If the channel is not available, its entry from
                // the full list is used, else the first accessible channel.
                long ch = Channel.ChannelsLink.fix((int) (lastPathSegment != null ? Long.parseLong(lastPathSegment) : 0));
                if (DataMain.instance().get(ch) == null) {
                    Channel allCh = DataMain.instance().getAll(ch);
                    if (allCh == null) {
                        Channel[] chID = DataMain.accessChannels();
                        if (chID != null && chID.length > 0)
                            ch = chID[0].id;
                    } else
                        ch = allCh.id;
                }

                playChannel(ch, 0, true);

                break;

            case "CATALOG":
                showEpg();
                // Показать телегид
                break;

            case "ClickVideo":
                selfFocus();
                break;

            case "PLAYBACK_CHANNEL":

                action("pbLoading", 1L);

                checkStart = 0;
                Log.i(TAG, "FirstStart:" + inintent.getBooleanExtra("FirstStart", false));

                // Timestamps here are in seconds.
                long channel_id = inintent.getIntExtra("channel_id", 0);
                long ts = inintent.getLongExtra("timestamp", 0);

                Channel ch1 = DataMain.instance().get(channel_id);
                if (ch1 != null) {
                    // Oldest playable time is now minus archived_days + 1 full days; e.g.
                    // archived_days 3 allows 4 × 86,400 = 345,600 s back. An older nonzero
                    // timestamp shows an error and jumps to now.
                    long archive_time = System.currentTimeMillis() / 1000 - (((long) ch1.archived_days + 1) * 60 * 60 * 24);
                    Log.i(TAG, "archive_time:" + archive_time + " date" + TimeFunc.fullDate().format(archive_time * 1000));
                    if (ts != 0 && ts < System.currentTimeMillis() / 1000 - (((long) ch1.archived_days + 1) * 60 * 60 * 24)) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4);
                        ts = System.currentTimeMillis() / 1000;
                    }
                }

                Log.i(TAG, "timestamp:" + ts + " date" + TimeFunc.fullDate().format(ts * 1000));


                // A start less than one minute in the past, or in the future, is moved to exactly
                // one minute ago; ts 0 is far in the past and passes through unchanged.
                long new_ts = (System.currentTimeMillis() - ts * 1000) < 60 * 1000 ? (System.currentTimeMillis() - 60 * 1000) / 1000 : ts;

                Log.i(TAG, "Auth.currentToken: timestamp:" + new_ts + " date" + TimeFunc.fullDate().format(new_ts * 1000));


                Log.i(TAG, "channel_id:" + channel_id + " timestamp:" + new_ts + "date:" + TimeFunc.fullDate().format(new_ts * 1000));

                // Progress and guide lookup get milliseconds before the channel starts, so the
                // clock and schedule match the requested point.
                action("progress", new_ts * 1000);
                action("search_guide", new_ts * 1000);

                playChannel(channel_id, new_ts, true);

                break;

            case "PLAYBACK":
                checkStart = 0;
                action("pbLoading", 1L);

                // The schedule extra is loaded asynchronously; any load error reports an expired
                // archive.
                Schedule.load(inintent.getStringExtra("schedule"), new Schedule.LoaderOne() {
                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                        Log.i(TAG, "code:" + code + " error:" + error);
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4);
                    }

                    @Override
                    public void onLoad(Schedule schedule) {
                        // Clears the action so later reads of this intent no longer see PLAYBACK.
                        inintent.setAction("none");

                        startSchedule = schedule;
                        schedule.playBack(null);

                        // Resets the result one second later.
                        new Handler().postDelayed(() -> setResult(ActivityResult.none.index()), 1000);
                    }
                });

                break;

            default:
                // Plays the last channel saved for the current profile (default 1), or the
                // globally current one; if neither is available, the first channel is used, and
                // with no channels at all nothing plays.
                int ch_id = (Profiles.current != null) ? GlobalVar.GlobalVars().getPrefInt("last_channel_" + Profiles.current.id, 1) : 1;
                if (Channel.current != null) ch_id = Channel.current.id;
                if (DataMain.instance().get(ch_id) == null) {
                    Channel all = DataMain.instance().getFirst();
                    if (all != null)
                        ch_id = (int) all.getId();
                    else
                        break;
                }
                playChannel(ch_id, 0, true);

                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        ApiViewAdapter.activeAdapter = null;

        // With no channel data loaded, the app is asked to restart instead of playing.
        if (DataMain.isNullChannel()) {
            setResult(ActivityResult.restart_app.index());
            finish();
            return;
        }

        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();

        // чтобы экран не засыпал когда работает приложение.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Starts a new timer each resume; onPause shuts it down, so the two calls must stay
        // paired.
        initActiveVal();

        long ts = System.currentTimeMillis();
        idleStart = ts;

        // onCreate also sets timeResume, so the server refresh runs only when more than a second
        // has passed, e.g. returning after minutes, not a resume 300 ms after creation.
        if (ts - timeResume > 1000) {
            timeResume = ts;
            Log.i(TAG, "onResume");
            resume(true);
        }

        findViewById(R.id.drawer_layout).requestFocus();

        showControls();
        MiBoxWrapper.initMiBox();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MiBoxWrapper.restoreMiBox();

        // Stops the ticks while in the background; a new executor is made on the next resume.
        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        freeMemory();

        // Request 101 is the settings screen; the player type may have changed, so the fragment is
        // re-checked and data reloaded.
        if (requestCode == 101) {
            createPlayer();
            action("restart", 0L); //Перечитать с сервера
        }

        findViewById(R.id.drawer_layout).requestFocus();

        ActivityResult result = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult:" + result);
        switch (result) {
            case hide_dialog:
                // Replays the last channel from position 0.
                if (mChannel != null)
                    mChannel.playBack(0, true, true, true, null);
                break;

            case update_language:
                ((TextView) findViewById(R.id.tele)).setText(R.string.teleprogram);
                ((TextView) findViewById(R.id.actions)).setText(R.string.action);
                break;

            case exit_to_play:
                finish();
                break;

            default:
                break;
        }

        // init_count is decremented on return, mirroring the increments made when this screen or
        // its dialogs are opened.
        if (epgDialog != null && epgDialog.isShowing()) {
            Metrics.back("play_epg", String.valueOf(init_count--));
        } else
            Metrics.back("play", String.valueOf(init_count--));
    }

    /**
     * Refreshes the user from the server before restarting playback; only runs when a channel is
     * playing.
     */
    private void resume(final boolean user_active) {
        action("pbLoading", 1L);

        try {
            if (Channel.current != null) {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users users) {
                        Log.i(TAG, "Users.subscriptions");

                        // A pending sleep-timeout dialog is dismissed once the refresh succeeds.
                        if (alertDialog != null && timeoutPause) {
                            Log.i(TAG, "onResume alertDialog");
                            alertDialog.dismiss();
                        }

                        new Handler().postDelayed(() -> action("restart", user_active ? 1L : 0L), 1); //Перечитать с сервера
                    }

                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                        Log.i(TAG, "Users.subscriptions -error");
                        // 401 sends the user back to the start activity; any other error retries
                        // after 500 ms with no limit.
                        if (code == 401) {
                            Intent myIntent = new Intent(PlayActivity.this, ActivityManager.startActivity);
                            startActivity(myIntent);
                            finish();
                        } else
                            new Handler().postDelayed(() -> resume(user_active), 500);
                    }
                });
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    /**
     * Created on the main thread, so updateTimer runs on the UI thread even though the executor
     * posts from a worker thread.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };
    private boolean bTimerWork = false;

    private boolean timeoutPauseMessage = false;

    /**
     * One timer tick; skipped once the screen is finishing or destroyed, and bTimerWork stops
     * overlapping runs.
     */
    private void updateTimer() {
        if (isDestroyed())
            return;

        if (isFinish)
            return;

        if (bTimerWork)
            return;

        if (advTime == 0)
            advTime = System.currentTimeMillis();

        bTimerWork = true;

        networkErrorChecking();

        // Применить перемотку после паузы в управлении
        if ((System.currentTimeMillis() - idleStart) > 1500 && DataMain.instance().getSeekMode() != 0) {
            Log.i(TAG, "PlayNow: " + (System.currentTimeMillis() - idleStart));
            idleStart = System.currentTimeMillis();
            action("play_now", 0L);
        }

        // Скрыть контролы
        if ((System.currentTimeMillis() - idleStart) > 7000 && controlsVisible) {
            Log.i(TAG, "timer: hide" + (System.currentTimeMillis() - idleStart));
            hideControls();
        }

        bTimerWork = false;

    }

    private int confirm_pause = 0;

    // Проверка засыпания
    private void networkErrorChecking() {
        // TimeOut.current() is in hours; e.g. 2 gives 7,200,000 ms. A value of 0 turns the check
        // off.
        long timeout = 60 * 60 * TimeOut.current() * 1000;

        // The sleep check runs only while controls are hidden, because showing them resets idle
        // anyway.
        if (!controlsVisible) {
            if (TimeOut.current() > 0 && !isFinish) {

                // During the last three minutes a countdown is shown: second = 180 − overtime past
                // (timeout − 180,000 ms), e.g. timeout 7,200,000 and idle 7,050,000 gives 30 s
                // over, so 150 s remain.
                if (System.currentTimeMillis() - idleStart > (timeout - 3 * 60 * 1000)) {
                    timeoutPauseMessage = true;
                    int second = 60 * 3 - Math.round((System.currentTimeMillis() - idleStart - (timeout - 3 * 60 * 1000)) / 1000f);
                    if (second > 0)
                        GlobalVar.GlobalVars().info(new ag.a24h.api.Message(getResources().getString(R.string.settings_video_timeout_message_lost, GlobalVar.decline(second, "sec2"))), 4);
                    else
                        GlobalVar.GlobalVars().hideError(4);

                }

                // At the timeout, playback pauses once; timeoutPause blocks repeats until the
                // dialog answers or controls appear.
                if (System.currentTimeMillis() - idleStart > timeout && !timeoutPause) {
                    timeoutPause = true;
                    if (timeoutPauseMessage)
                        GlobalVar.GlobalVars().hideError(4);

                    action("pause", 0L);

                    try {
                        Metrics.page("confirm_pause", ++confirm_pause);
                        DialogTools.confirm(getString(R.string.settings_video_timeout_title),
                                getString(R.string.settings_video_timeout_message),
                                getString(R.string.label_settings),
                                getString(R.string.settings_video_timeout_button),
                                (di, type) -> {
                                    timeoutPause = false;
                                    idleStart = System.currentTimeMillis(); // сбросить счетчик бездействия
                                    if (type == DialogInterface.BUTTON_NEGATIVE) {
                                        Metrics.event("confirm_pause_settings", confirm_pause);
                                        action("showSettings", 0L);
                                    } else {
                                        Metrics.event("confirm_pause_resume", confirm_pause);
                                        action("resume", 0L);
                                        Metrics.backPage(confirm_pause);

                                    }
                                });
                    } catch (InflateException | VerifyError e) {
                        e.printStackTrace();
                    }
                }

            } else if (timeoutPauseMessage) {
                runOnUiThread(() -> {
                    GlobalVar.GlobalVars().hideError(4);
                });
            }
        } else {
            // Visible controls cancel the pause state and clear any countdown message.
            timeoutPause = false;
            if (timeoutPauseMessage) {
                runOnUiThread(() -> {
                    GlobalVar.GlobalVars().hideError(4);
                });
            }

        }

    }

    /**
     * Запуск таймера контроля бездействия пользователя.
     */
    private void initActiveVal() {
        // Delay between ticks in milliseconds; scheduleWithFixedDelay counts it from the end of
        // each post.
        int timer = 500;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            timer = 1000;

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
            Message m = monitorHandler.obtainMessage();
            monitorHandler.sendMessage(m);
        }, 0, timer, TimeUnit.MILLISECONDS);

    }

    /**
     * Remote keys mapped to action names; the first entry whose key code matches wins and the key
     * is consumed.
     */
    private final keyAction[] kayActions = {
            new keyAction(KeyEvent.KEYCODE_SEARCH, "search"), //84
            new keyAction(KeyEvent.KEYCODE_F12, "showSettings"), //142
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"), //86
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "nextGuide"), //87

            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prevGuide"), //88
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"), //126

            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "togglePlay"), //85

            new keyAction(KeyEvent.KEYCODE_INFO, "showEPG"), //165
            new keyAction(KeyEvent.KEYCODE_TV, "showEPG"), //170


            new keyAction(KeyEvent.KEYCODE_MENU, "showEPG"), //82
            new keyAction(KeyEvent.KEYCODE_DPAD_UP, "showEPG_UP"), //19
            new keyAction(KeyEvent.KEYCODE_DPAD_DOWN, "scheduleDialog"), //20

    };

    private long saveHistory = 0;

    /**
     * Throttles live-position notifications: pos in milliseconds is cut to seconds rounded down to
     * 10, e.g. 1,234,567 ms gives 1230 s, and it is sent only when at least 60 s past the last
     * sent value.
     */
    private void saveHistory(long pos) {

        long delta = 10 * (pos / 10000);

        if ((delta - saveHistory) < 60) return;

        try {
            saveHistory = delta;

            Schedule history = DataMain.instance().getGuide();
            if (history != null) {
                Log.i(TAG, "Save history:" + delta + " pos:" + TimeFunc.fullDate().format((delta * 1000)));
                // Fills in the channel object from the guide entry's channel id before notifying.
                history.channel = DataMain.instance().get(history.channel_id);
                AndroidTVWrapper.NotifyLive(history, delta);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Clearing the holder makes createPlayer build and attach a new fragment even when the player
     * class is unchanged.
     */
    public void reCreatePlayer() {
        nVideoHolder = null;
        Log.i(TAG, "reCreatePlayer");
        createPlayer();
    }

    /**
     * Chooses the player: with the player_type preference on, stream type 1 uses VideoEXO and
     * other types use VideoIJK below the max_ijk_sdk level, VideoEXO otherwise; with it off, Video
     * is used. If the current fragment already has that class, the method returns without
     * replacing it.
     */
    private void createPlayer() {
        Log.i(TAG, "createPlayer()");

        if (Channel.Stream.streamType().getId() == 1) { //HLS
            Log.i(TAG, "createPlayer:HLS");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                Log.i(TAG, "createPlayer:VideoEXO");
                if (nVideoHolder != null && nVideoHolder instanceof VideoEXO) return;
                nVideoHolder = new VideoEXO();
            } else {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder != null && nVideoHolder instanceof Video) return;
                nVideoHolder = new Video();
            }
        } else {
            Log.i(TAG, "createPlayer:UDP");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                Log.i(TAG, "createPlayer:SDK:" + getResources().getInteger(R.integer.max_ijk_sdk));
                if (android.os.Build.VERSION.SDK_INT < getResources().getInteger(R.integer.max_ijk_sdk)) {
                    Log.i(TAG, "createPlayer:VideoIJK");
                    if (nVideoHolder != null && nVideoHolder instanceof VideoIJK) return;
                    nVideoHolder = new VideoIJK();
                } else {
                    Log.i(TAG, "createPlayer:VideoEXO");
                    if (nVideoHolder != null && nVideoHolder instanceof VideoEXO) return;
                    nVideoHolder = new VideoEXO();
                }
            } else {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder != null && nVideoHolder instanceof Video) return;
                nVideoHolder = new Video();
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.videoHolder, nVideoHolder);
        // Allows committing after state save, as happens when called from onActivityResult.
        fragmentTransaction.commitAllowingStateLoss();

        action("showFirstView", 0L);
    }

    /**
     * Показать канал по его номеру
     *
     * @param channel_id номер канала
     */
    private void playChannel(long channel_id, long timestamp, boolean probe_time) {
        // Uses the cached channel when present, otherwise loads it from the server.
        Channel ch = DataMain.instance().get(channel_id);
        if (ch == null) {
            Channel.one((int) channel_id, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel mChannel) {
                    playChannel(mChannel, timestamp, probe_time);
                }

                @Override
                public void onError(int status, ag.a24h.api.Message error) {
                    // On 502 retries after a second, starting from timestamp 0; other errors show
                    // an alert that closes the screen.
                    if (status == 502) {
                        new Handler().postDelayed(() -> {
                            playChannel(channel_id, 0, probe_time);
                        }, 1000);
                    } else
                        WinTools.alert2("Ошибка", "Канал не доступен", (dialog, which) -> finish());
                }
            });
        } else
            playChannel(ch, timestamp, probe_time);
    }

    private void playChannel(Channel ch, long timestamp, boolean probe_time) {
        // After playback starts, the catalog is hidden and the player and controls shown 100 ms
        // later.
        this.mChannel = ch;
        this.mChannel.playBack(timestamp, false, true, probe_time, () -> {
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(() -> {
                action("hideCatalog", 0L);
                action("showPlayer", 0L);
                action("showPlayerControls", 0L);
            }, 100);

        });


    }

    /**
     * Обработчик клавиш плеера.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, down or up, counts as activity.
        idleStart = System.currentTimeMillis();

        try {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return super.dispatchKeyEvent(event);

            // While blocked, down events are swallowed.
            if (getIsBlocked()) return true;

            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

            int key = event.getKeyCode();

            if (KeyWrapper.isSysKey(key))
                return super.dispatchKeyEvent(event);

            // When the resource flag is on, channel-step media keys skip the table so the number
            // panel or focused views can handle them.
            if (getResources().getBoolean(R.bool.using_play_button_forChannels) && (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_MEDIA_REWIND)) {
                Log.i(TAG, "media buttons");
            } else {
                for (keyAction action : kayActions) {
                    if (action.isAction(key)) {
                        Metrics.event("press_" + action.getAction(), key);
                        action(action.getAction(), 0L);
                        return true;
                    }
                }
            }

            boolean res = false;
            // The channel number panel gets the key next; if it consumes it, controls are shown.
            if (channelNumber != null) {
                res = channelNumber.dispatchKeyEvent(event);
                if (res) {
                    showControls();
                    return true;
                }
            }

            // Walks from the focused view up its parents; each Common view is offered the key only
            // if none of its ancestors is GONE, and the walk stops at the first view that consumes
            // it.
            View cFocus = getCurrentFocus();
            if (cFocus != null) {
                do {
                    if (cFocus instanceof Common) {
                        View t = cFocus;
                        boolean display = true;

                        do {
                            t = (View) t.getParent();
                            if (t == null) break;
                            if (t.getVisibility() == View.GONE) {
                                display = false;
                                break;
                            }
                            if (!(t.getParent() instanceof View))
                                break;

                        } while (t != null);

                        if (display) {
                            res = cFocus.dispatchKeyEvent(event);
                            if (res) {
                                Log.i(TAG, "res:" + cFocus);
                                break;
                            }
                        }
                    }
                    if (!(cFocus.getParent() instanceof View)) break;
                    cFocus = (View) cFocus.getParent();
                } while (cFocus != null);
            }

            if (!res) {
                // Unhandled back: first hides controls; with controls hidden, a first start or
                // TV-only mode asks about exit, else the screen closes.
                if (GlobalVar.isBack(event)) {
                    // Пустышка на кнопку Back для выхода
                    if (controlsVisible)
                        hideControls();
                    else if (getIntent().getBooleanExtra("FirstStart", false) || GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false)) // Если первый запуск
                        action("seek_bar_long", 0L); // Вызвать диалог спроса на выход
                    else {
                        finish();
                        return super.dispatchKeyEvent(event);
                    }
                    return true;
                } else
                    showControls();
            }

            return res || super.dispatchKeyEvent(event);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Marks the screen as leaving so the timer, sleep check and exit dialog stop; launch
        // failures are only logged.
        this.isFinish = true;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void wamp(WAMPClient.WAMPObject data) {
        // A player pause message from the server pauses playback; other player values are ignored
        // and other types go to the base handler.
        if ("player".equals(data.type)) {
            if ("pause".equals(data.value)) {
                action("pause", 0L);
            }
        } else
            super.wamp(data);

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Pairs one key code with an action name; matching is by exact key code.
     */
    static class keyAction {
        private final int key;
        private final String action;

        keyAction(int key, String action) {
            this.key = key;
            this.action = action;
        }

        boolean isAction(int key) {
            return (key == this.key);
        }

        String getAction() {
            return action;
        }
    }

    @Override
    public boolean isPlayActivity() {
        return true;
    }
}
