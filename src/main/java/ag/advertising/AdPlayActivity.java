/*
 * Hosts one ad session. It reads the channel, stream and position from its intent and hands them,
 * with the preloaded ads, to AdManager. It then shows the player fragment that matches each media
 * file arriving through call("play_file"). A one-thread scheduler sends a message every second to
 * a static handler, which emits update_timer_action. The result returned to the caller starts as
 * ad_return_empty and later events move it to ad_return or ad_return_skip; once finish() sets
 * isFinish, setActivityResult ignores further changes.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.advertising.models.XMLVastModels;
import ag.advertising.player.AdMraidFragment;
import ag.advertising.player.AdPlayerFragment;
import ag.advertising.player.AdVideoFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdPlayActivity extends EventsActivity {

    protected static final String TAG = "AdPlayActivity";
    private ScheduledExecutorService myScheduledExecutorService;
    private Channel.QuickPackets[] quickPackets;
    /**
     * Latest created instance; the static monitorHandler reaches updateTimer through it.
     */
    private static AdPlayActivity self;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_ad_play);
        Metrics.page("advertising", 0);
        Log.i(TAG, "onCreate");

        // Default result, kept if the session ends before any event changes it.
        setActivityResult(ActivityResult.ad_return_empty.index());

        // Ticks start immediately and repeat every second. They stop in finish() and on
        // adv_cancel, ad_cancel or adv_complete.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 1, TimeUnit.SECONDS);
        // Playback starts 50 ms after creation.
        new Handler().postDelayed(this::startPlay, 50);
    }

    /**
     * Forwards every message to whichever instance last ran onCreate.
     */
    private static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(
                final Message msg
        ) {
            self.updateTimer();
        }
    };

    /**
     * Once isFinish is set, the result can no longer change.
     */
    public void setActivityResult(int result) {
        if (!isFinish) {
            Log.i(TAG, "ActivityResult:" + result);
            setResult(result);
        }
    }

    /**
     * Leaving the screen before finishing counts as a skip and closes the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinish) {
            setResult(ActivityResult.ad_return_skip.index());
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    protected AdPlayerFragment adPlayerFragment;

    /**
     * Position 0 is played as "live" and any other value as "archive". Without a stream the
     * activity closes at once. allowDisable stays false unless the stream carries adLinks, and the
     * AdManager callback closes the activity when the session ends.
     */
    private void startPlay() {

        final long channel_id = getIntent().getLongExtra("channel_id", 0);
        Log.i(TAG, "channel_id: " + channel_id);

        final Channel channel = DataMain.instance().get(channel_id);
        final long position = getIntent().getLongExtra("position", 0);
        final XMLVastModels.Ad[] ads = AdStarter.preoladsAds;

        Channel.Stream stream = (Channel.Stream) getIntent().getSerializableExtra("stream");
        if (stream == null) {
            finishAdvertising();
        } else {
            if (stream.adLinks != null) {
                allowDisable = stream.adLinks.allow_disable;
            }
            Log.i(TAG, "this.allowDisable:" + allowDisable);
            AdManager.instance(this).play(
                    channel,
                    stream,
                    position == 0 ? "live" : "archive",
                    ads,
                    (b) -> finishAdvertising()
            );
        }
    }

    private boolean allowDisable;

    /**
     * mp4 files get an AdVideoFragment and html files an AdMraidFragment. If the current fragment
     * is already of that kind, it just plays the new file and no transaction is made. For any
     * other type, an existing fragment is committed again unchanged, and with none nothing
     * happens. commitAllowingStateLoss lets the replace go through even after the state has been
     * saved.
     */
    private void play() {
        String type = mediaFile.getType();
        Log.i(TAG, "play .allowDisable: " + allowDisable);

        if (type.equalsIgnoreCase("video/mp4")) {
            if (adPlayerFragment == null || !(adPlayerFragment instanceof AdVideoFragment)) {
                adPlayerFragment = AdVideoFragment.newInstance(mediaFile, quickPackets, allowDisable);
            } else {
                adPlayerFragment.play(mediaFile);
                return;
            }

        }
        if (type.equalsIgnoreCase("text/html")) {
            if (adPlayerFragment == null || !(adPlayerFragment instanceof AdMraidFragment)) {
                adPlayerFragment = AdMraidFragment.newInstance(mediaFile, quickPackets, allowDisable);
            } else {
                adPlayerFragment.play(mediaFile);
                return;
            }

        }
        if (adPlayerFragment == null) {
            return;
        }
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.videoHolder, adPlayerFragment);
        transaction.commitAllowingStateLoss();
    }

    protected XMLVastModels.MediaFile mediaFile;

    @Override
    public void call(
            final String method,
            final long id,
            final JObject data
    ) {
        super.call(method, id, data);
        switch (method) {
            case "play_file":
                if (data instanceof XMLVastModels.MediaFile) {
                    this.mediaFile = (XMLVastModels.MediaFile) data;
                    play();
                }
                break;
            case "ad_play_complete":
                Log.i(TAG, "ad_play_complete");
                setActivityResult(ActivityResult.ad_return.index());
                break;

            // Stops the ticks, records a skip and closes the activity.
            case "adv_cancel":
                Log.i(TAG, "adv_cancel");
                myScheduledExecutorService.shutdown();
                setActivityResult(ActivityResult.ad_return_skip.index());
                finish();
                break;

            // Only stops the ticks; the result and the activity are left as they are.
            case "ad_cancel":
                Log.i(TAG, "ad_cancel");
                myScheduledExecutorService.shutdown();
                break;
            // Records a completed ad but leaves the activity open.
            case "adv_complete":

                myScheduledExecutorService.shutdown();
                setActivityResult(ActivityResult.ad_return.index());
                break;
            case "allow_disable":
                // Here id carries the flag: 1 means skipping is allowed.
                setAllowDisable(id == 1);
                break;
            case "play_quick_packets":
                if (data instanceof Channel.QuickPackets) {
                    // A single packet is wrapped in a one-element array.
                    final Channel.QuickPackets quickPackets = (Channel.QuickPackets) data;
                    setPackets(new Channel.QuickPackets[]{quickPackets});
                }
                break;

        }

    }

    /**
     * Unlike play(), it never creates a fragment; without one it only stores the file.
     */
    void setMediaFile(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "setMediaFile:" + mediaFile.value);
        this.mediaFile = mediaFile;
        if (adPlayerFragment != null) {
            adPlayerFragment.play(mediaFile);
        }
    }

    public void setPackets(final Channel.QuickPackets[] packets) {
        this.quickPackets = packets;
        if (adPlayerFragment != null) {
            adPlayerFragment.setPackets(packets);
        }
    }

    public void setAllowDisable(boolean allowDisable) {
        Log.i(TAG, "setAllowDisable allowDisable:" + allowDisable);
        this.allowDisable = allowDisable;
        if (adPlayerFragment != null) {
            Log.i(TAG, "allow_disable:" + allowDisable);
            adPlayerFragment.setAllowDisable(allowDisable);
        }
    }

    /**
     * Ticks already queued can still arrive after destruction.
     */
    protected void updateTimer() {
        if (isDestroyed()) {
            return;
        }
        action("update_timer_action", 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(TAG, ">>>onBackPressed");
    }


    /**
     * The fragment sees each key first. A back key-down it did not consume is reported as a skip
     * metric, emits ad_skip_coll_start and is consumed; anything else unconsumed goes to the
     * default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = false;
        if (adPlayerFragment != null) {
            dispatch = adPlayerFragment.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && !dispatch) {
            Log.i(TAG, ">>>dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isBack(event)) {
                Metrics.event("skip", 0);
                action("ad_skip_coll_start", 0);

                return true;
            }
        }
        return dispatch || super.dispatchKeyEvent(event);
    }

    boolean isFinish = false;

    /**
     * Runs once: it stops the ticks and freezes the result before closing.
     */
    @Override
    public void finish() {
        if (!isFinish) {
            myScheduledExecutorService.shutdown();

            isFinish = true;
            Log.i(TAG, "dismiss");
            super.finish();
        }
    }

    /**
     * Calls the base finish directly, so isFinish stays false and the scheduler is not shut down
     * here.
     */
    public void finishAdvertising() {
        Log.i(TAG, "finishAdvertising");
        super.finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Any return from a child activity records a skip and closes this one.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Log.i(TAG, "onActivityResult:" + request);
        setActivityResult(ActivityResult.ad_return_skip.index());
        finish();

    }
}
