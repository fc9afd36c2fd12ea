/*
 * Plays a video-on-demand item in an Android activity. It takes a Video from the launching intent,
 * picks an episode, and shows its title, subtitle and source logo. Playback is driven through
 * named actions: action sends them through GlobalVar, and call reacts to them, for example
 * switching episodes, showing or hiding controls and ending playback. dispatchKeyEvent maps remote
 * keys to those actions or hands them to Common views in the focus chain. A one-thread scheduler
 * started in onResume ticks every 200 ms into a main-thread Handler, which hides the controls once
 * the shared time field is 7 seconds old.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AutoPlayback;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.VodDialog;
import ag.a24h.dialog.VodPlayerSettingsDialog;
import ag.a24h.system.MediaState;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.Metrics;
import ag.service.WAMPClient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VodActivity extends EventsActivity {

    private static final String TAG = "VodActivity";

    /**
     * Replaced by a freshly loaded copy each time loadVideo succeeds, so episode lookups use the
     * latest data.
     */
    private Video mVideo;
    protected Video.Source source;
    /**
     * Current episode; stays null when the video has no episodes or the requested id is not in the
     * list.
     */
    private Video.Episode mEpisode;
    private VodDialog moreVideoDialog;
    /**
     * Episode to start with, passed to "vodVideo" by loadVideo; 0 means the first episode is used.
     */
    private long episodeId;
    private boolean bInit = false;
    /**
     * True while the control bars are on screen; decides whether keys go to the controls or only
     * reveal them.
     */
    private boolean bShowPlayControls = true;
    private boolean bNeedSelectList = false;
    /**
     * Makes a repeated "finish" action act only once per playback; reset by "vodVideo".
     */
    private boolean isFinish = false;
    /**
     * Running counters sent as metric values; post-increment means the first event reports 0.
     */
    private long show_seek = 0;
    private long show_episode = 0;
    /**
     * Last position, in milliseconds, reported to AndroidTVWrapper; reset to 0 whenever an episode
     * starts.
     */
    private long saveProgress = 0;

    /**
     * Runs the hide timer on the main thread each time the scheduler fires
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    /**
     * Replaced on every onResume and shut down in onDestroy.
     */
    ScheduledExecutorService myScheduledExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v4_vod);

        // If no video arrives, the activity closes with result 4; otherwise result 1 is set
        // further down.
        setResult(4);
        moreVideoDialog = new VodDialog(this);

        Intent intent = getIntent();
        mVideo = (Video) intent.getSerializableExtra("video");
        if (mVideo == null) {
            finish();
            return;
        }
        this.source = Video.getSource(mVideo.source.id);

        Metrics.page("video_player", mVideo.id);
        episodeId = intent.getLongExtra("episode_id", 0);
        // With no episode id in the intent, the most recently viewed episode is chosen, if the
        // video has episodes.
        if ( episodeId == 0 )
            if (mVideo.episodes != null && mVideo.episodes.length != 0)
                episodeId = getLastEpisodeId(mVideo);
            else episodeId = 0;

        ((TextView) findViewById(R.id.title)).setText(mVideo.name);
        if (episodeId > 0) {
            // An id not found in the video leaves mEpisode null and the subtitle unset.
            mEpisode = mVideo.get(episodeId);
            if (mEpisode != null)
                ((TextView) findViewById(R.id.sub_title)).setText(mEpisode.name);
        }

        if (this.source != null) {
            String logoUrl = this.source.getImageType("player");
            if (logoUrl != null && !logoUrl.isEmpty()) {
                Log.i(TAG, "logo:" + logoUrl);
                Picasso.get().load(logoUrl).into((ImageView) findViewById(R.id.logo));
            }
        }

        restoreView();
        setResult(1);

        if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
            findViewById(R.id.info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.info).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the episode with the greatest viewed_at string, or the first episode if none has
     * history. Ordering is plain string comparison, so viewed_at values must sort as text in time
     * order. The comparison is strict, so on a tie the earlier episode in the array wins.
     */
    private long getLastEpisodeId(Video video) {
        long select = video.episodes[0].getId();
        String date = "";
        for (Video.Episode episode : video.episodes) {
            if (episode.history != null && episode.history.viewed_at != null && episode.history.viewed_at.compareTo(date) > 0) {
                date = episode.history.viewed_at;
                select = episode.getId();
            }
        }
        return select;
    }

    /**
     * Moves focus to the play fragment first, so keys do not land on controls that are sliding off
     * screen. The bottom bar moves down by a scaled 300 and the top bar up by a scaled 230, both
     * over 300 ms.
     */
    private void hideControls() {
        View v = findViewById(R.id.vod_play_fragment);
        v.requestFocus();
        bShowPlayControls = false;
        findViewById(R.id.controls_down).animate().translationY(GlobalVar.scaleVal(300)).setDuration(300).start();
        findViewById(R.id.controls_up).animate().translationY(-GlobalVar.scaleVal(230)).setDuration(300).start();

    }

    private void showControls() {
        bShowPlayControls = true;
        findViewById(R.id.controls_up).animate().translationY(0).setDuration(300).start();
        findViewById(R.id.controls_down).animate().translationY(0).setDuration(300).start();
    }

    /**
     * Hides the controls, then opens the episode dialog with the current episode preselected.
     */
    private void needSelectList() {
        action("hideSeek", 0);
        moreVideoDialog.select(mEpisode);
        moreVideoDialog.show();
    }

    private void hideVideoList() {
        bNeedSelectList = false;
    }

    /**
     * Time of the last handled key. updateTimer hides the controls 7000 ms after it, and
     * dispatchKeyEvent drops keys that arrive within 10 ms of it.
     */
    private long time;

    /**
     * Handles actions after the base class does. Several branches send further actions back
     * through action, which can arrive here again.
     */
    @Override
    public void call(final String action, long val, JObject obj) {
        super.call(action, val, obj);
        switch (action) {
            // Only updates the episode and subtitle when val matches an episode id; otherwise
            // nothing changes.
            case "initVideo":
                if (mVideo.episodes != null && mVideo.episodes.length > 0) {
                    for (Video.Episode episode : mVideo.episodes) {
                        if (episode.getId() == val) {
                            mEpisode = episode;
                            ((TextView) findViewById(R.id.sub_title)).setText(mEpisode.name);
                            break;
                        }
                    }
                }
                break;
            // Seeks to the start, then falls through so a restart also resets state and re-selects
            // the episode like "vodVideo".
            case "vodVideoRestart":
                action("seek", 0);
                //noinspection fallthrough
            case "vodVideo":
                saveProgress = 0;
                isFinish = false;
                // Defaults to the first episode, then overrides it if val names another. For
                // example, val 0 keeps episode [0].
                if (mVideo.episodes != null && mVideo.episodes.length > 0)
                    mEpisode = mVideo.episodes[0];
                if (val > 0 && mVideo.episodes != null) {
                    for (Video.Episode episode : mVideo.episodes) {
                        if (episode.getId() == val) {
                            mEpisode = episode;
                            break;
                        }
                    }
                }
                // Reports position 0 for the newly started episode.
                AndroidTVWrapper.NotifyVideo(mVideo, mEpisode != null ? mEpisode.id : 0, 0);
                if (mEpisode != null)
                    ((TextView) findViewById(R.id.sub_title)).setText(mEpisode.name);
                break;
            case "vodProgress":
                progress(val);
                break;
            case "update":
                // Fires "auto_play" only when seek mode is active and no key has been pressed for
                // more than 1.5 s. Resetting idleStart limits it to once per 1.5 s.
                if(System.currentTimeMillis() - idleStart > 1500 && DataMain.instance().getSeekMode() != 0) {
                    Log.i(TAG,"PlayNow: " + (System.currentTimeMillis() - idleStart) + " seek:"+DataMain.instance().getSeekMode());
                    idleStart = System.currentTimeMillis();
                    if (DataMain.instance().getSeekMode() != 0) {
                        action("auto_play", 0);
                    }
                }
                break;
            case "clear_idle":
                idleStart = System.currentTimeMillis();
                break;
            case "vod_settings":
                action("hideSeek", 0);
                new VodPlayerSettingsDialog(this).show();
                break;
            case "show_video_info":
                Name info = (Name) obj;
                ((TextView) findViewById(R.id.info)).setText(info.name);
                break;
            case "finish":
                if (isFinish)
                    break;
                isFinish = true;
                // A video with fewer than two episodes simply closes; otherwise the auto-playback
                // setting decides.
                if (mVideo.episodes == null || mVideo.episodes.length < 2) {
                    finish();
                    break;
                }
                finishPlayback();
                break;
            case "showSeekLine":
                Metrics.event("show_seek", show_seek++);
                Log.i(TAG, "run showSeekLine");
                bShowPlayControls = true;
                showControls();
                break;
            case "hideSeek":
                bShowPlayControls = false;
                Log.i(TAG, "run hideSeek");
                hideControls();
                break;
            case "needSelectList":
                Metrics.event("show_episode", show_episode++);
                needSelectList();
                break;
            case "hideList":
                // Backdates the timer so the next 200 ms tick hides the controls at once.
                time = System.currentTimeMillis() - 7000;
                break;
            case "widgetUP":
                action("showSeekLine", 0);
                break;
            // Picks the episode before the current one and wraps to the last when the current one
            // is first. With episodes [A, B, C], current A gives C and current C gives B. If the
            // current id is not in the list, the loop also ends on the last episode.
            case "prev":
                if (mVideo.episodes == null || mVideo.episodes.length == 0 || mEpisode == null) {
                    break;
                }
                Video.Episode find = null;
                for (Video.Episode episode : mVideo.episodes) {
                    if (episode.getId() == mEpisode.getId())
                        break;
                    find = episode;
                }
                if (find == null)
                    find = mVideo.episodes[mVideo.episodes.length - 1];

                action("vodVideo", find.getId(), mVideo);
                break;
            // Starts the episode after the current one and returns. If the current one is last,
            // the activity closes. If its id is not in the list, nothing happens.
            case "next":
                if (mVideo.episodes == null || mVideo.episodes.length == 0 || mEpisode == null) {
                    break;
                }
                boolean now = false;
                for (Video.Episode episode : mVideo.episodes) {
                    if (now) {
                        action("stop", 0);
                        action("vodVideo", episode.getId(), mVideo);
                        return;
                    }
                    if (episode.getId() == mEpisode.getId()) {
                        now = true;
                    } else now = false;
                }
                if (now) {
                    finish();
                }
                break;
            case "exit":
                finish();
        }
    }

    /**
     * Branches on the AutoPlayback setting id. 1 asks the user, 2 closes, and 0 goes straight to
     * the next episode. Any other id does nothing.
     */
    protected void finishPlayback() {
        Log.i(TAG, "VodPlayerEXOFragment next");
        switch ((int) AutoPlayback.currentObject().getId()) {
            case 1:
                Metrics.page("autostart", 0);
                DialogTools.confirm(
                        getString(R.string.autoplay_title),
                        getString(R.string.autoplay_desciption),
                        getString(R.string.dialog_ok),
                        getString(R.string.dialog_no),
                        (dialog, which) -> {
                            // The negative button plays the next episode, and any other button
                            // closes the activity.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                Metrics.event("select_next", 0);
                                action("next", 0);
                            } else {
                                Metrics.event("cancel_next", 0);
                                finish();
                            }
                            Metrics.backPage(0);
                        }
                );
                // Dismissing the dialog with back counts as cancelling and closes the activity.
                DialogTools.getAlertDialog().setOnCancelListener(dialog -> {
                    Metrics.event("cancel_next", 0);
                    Metrics.backPage(0);
                    finish();
                });
                break;
            case 2:
                finish();
                break;
            case 0:
                action("next", 0);
                break;
        }
    }

    /**
     * Reports progress only after at least 30 s of new position. From 0, position 20000 is
     * skipped, while 31000 is reported and saved, making 61000 the next threshold. Seeking
     * backwards gives a negative difference, so nothing is reported until the old mark is passed
     * by 30 s.
     */
    private void progress(long pos) {
        if (pos == 0)
            return;
        if (pos - saveProgress < 30_000)
            return;
        saveProgress = pos;
        AndroidTVWrapper.NotifyVideo(mVideo, mEpisode == null ? 0 : mEpisode.id, saveProgress);
    }

    /**
     * Set while the timer or a key is being handled, so a tick arriving in between does nothing.
     */
    private boolean bTimerWork = false;

    /**
     * Timer for hiding tools and progress bar
     */
    private void updateTimer() {
        if (bTimerWork)
            return;
        bTimerWork = true;

        // Keeps the controls up until 7000 ms have passed since the last key or resume.
        if (System.currentTimeMillis() - time < 7000) {
            bTimerWork = false;
            return;
        }
        if (bNeedSelectList) {
            hideVideoList();
        }
        if (bShowPlayControls) {
            bShowPlayControls = false;
            action("hideSeek", 0);
        }
        bTimerWork = false;
    }

    /**
     * Keys passed straight to the system without touching the hide timer or the controls.
     */
    private final int aSys[] = {
            KeyEvent.KEYCODE_UNKNOWN,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_MUTE,
            KeyEvent.KEYCODE_MENU
    };
    /**
     * Set on every key event; read by the "update" action to detect 1.5 s of idleness.
     */
    long idleStart = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        idleStart = System.currentTimeMillis();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        action("clearIdle", 0);
        int keyCode = event.getKeyCode();
        for (int systemCode : aSys) {
            if (systemCode == keyCode) {
                return super.dispatchKeyEvent(event);
            }
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        // Swallows a key arriving within 10 ms of the last handled one.
        if (System.currentTimeMillis() - time < 10) {
            return true;
        }
        // Blocks timer ticks until this method finishes; every return path below clears it again.
        bTimerWork = true;
        time = System.currentTimeMillis();
        boolean bFind = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                action("prev", 0);
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                action("next", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action("rewind", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action("forward", 0);
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                action("exit", 0);
                action("prev", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action("next", 0);
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action("prev", 0);
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action("togglePlay", 0);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action("resume", 0);
                break;

            case KeyEvent.KEYCODE_F11:
                action("seek", 46 * 10000);
                break;

            default:
                bFind = false;
                break;
        }

        // Walks up from the focused view and offers the key to each visible Common ancestor until
        // one consumes it. If no Common view is found, bFind keeps its value from the switch, so a
        // mapped key is consumed here. When controls are hidden, this block only runs for back and
        // down.
        if (bShowPlayControls || GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            View view = getCurrentFocus();
            if (view != null) {
                do {
                    view = (View) view.getParent();
                    if (view == null)
                        break;
                    if (view instanceof Common) {
                        View view1 = view;
                        boolean bCanShow = true;

                        // A candidate is skipped when any ancestor above it is GONE. The walk
                        // stops at the root, whose parent is not a View.
                        do {
                            view1 = (View) view1.getParent();
                            if (view1 == null) {
                                break;
                            } else if (view1.getVisibility() == View.GONE) {
                                bCanShow = false;
                                break;
                            } else if (!(view1.getParent() instanceof View)) {
                                break;
                            }
                        } while (true);
                        // continue jumps to the loop condition, so the walk goes on to the next
                        // ancestor.
                        if (!bCanShow)
                            continue;

                        Common oc = (Common) view;
                        bFind = oc.dispatchKeyEvent(event);
                        if (bFind) {
                            break;
                        }
                    }
                } while (view.getParent() instanceof View);
            }
            if (bFind) {
                bTimerWork = false;
                return true;
            }
        }

        // A down key no view consumed opens the episode list.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            action("needSelectList", 0);
            bTimerWork = false;
            return true;
        }

        // Back with the controls hidden closes the player.
        if (!bShowPlayControls && GlobalVar.isBack(event)) {
            finish();
            bTimerWork = false;
            return super.dispatchKeyEvent(event);
        }
        // Any other key while the controls are hidden only reveals them and is consumed, even if
        // the switch already sent an action.
        if (!bShowPlayControls) {
            bTimerWork = false;
            action("showSeekLine", 0);
            return true;
        }
        bTimerWork = false;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fetches the video by id. On success it replaces mVideo and starts episodeId through
     * "vodVideo". On error the activity closes.
     */
    private void loadVideo() {
        Video.one(this.mVideo.getId(), new Video.LoaderOne() {
            @Override
            public void onLoad(Video _video) {
                mVideo = _video;
                action("vodVideo", episodeId, mVideo);
            }

            @Override
            public void onError(int error, ag.a24h.api.Message message) {
                Log.i(TAG, "error load video:" + error);
                finish();
            }
        });
    }

    /**
     * Reloads the video on every resume and resets the timer so the controls stay up for 7 s. Any
     * earlier scheduler is shut down before the new one starts, so only one ticks at a time.
     */
    @Override
    public void onResume() {
        super.onResume();

        time = System.currentTimeMillis();
        GlobalVar.GlobalVars().setActivity(this);
        restoreView();

        if (bInit) {
            loadVideo();
        } else {
            bInit = true;
            loadVideo();
        }

        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Scheduling the task, initial delay 0, repeat interval 200ms
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
            // Hand the tick over to the main thread
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
        MediaState.restore();
    }

    /**
     * Sends the action through the GlobalVar bus instead of handling it locally.
     */
    @Override
    protected void action(final String action, long val) {
        Log.i(TAG, "send:" + action + " val" + val);
        GlobalVar.GlobalVars().action(action, val);
    }

    @Override
    protected void action(final String action, long val, JObject obj) {
        Log.i(TAG, "send:" + action + " val" + val);
        GlobalVar.GlobalVars().action(action, val, obj);
    }

    /**
     * Only a "pause" value of a "player" message is acted on. "play_video" is forwarded with its
     * object, and other types go to the base class.
     */
    @Override
    protected void wamp(WAMPClient.WAMPObject obj) {
        switch (obj.type) {
            case "player":
                if ("pause".equals(obj.value))
                    action("pause", 0);
                break;
            case "play_video":
                action("playWamp", 0, obj);
                break;
            default:
                super.wamp(obj);
                break;
        }


    }
}
