/*
 * Shows an age rating badge for the playing channel, a VOD video or the current schedule entry,
 * and slides the badge off screen after six seconds. A single-thread scheduler posts a message to
 * monitorHandler every 500 ms. updateTimer then runs on the thread that created the Handler and
 * moves the view out once more than 6000 ms have passed since mShowTime. Each showAge call, and
 * the seek_bar_state and clearIdle events, call initTime, which resets mShowTime and slides the
 * view back in. onDestroyView stops the scheduler and drops any queued messages.
 */
package ag.a24h.v4.player.controls;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Функция показа возрастного рейтинга
 */
public class PlayerAgeFragment extends Base24hFragment {
    private TextView mAgeValue;

    private Channel mChannel;
    private Schedule mSchedule;

    private ScheduledExecutorService scheduler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_player_age, container, false);
        init();

        mAgeValue = mMainView.findViewById(R.id.age_value);

        // следим за таймером по скрытию информации , чтобы не забивать экран
        scheduler = Executors.newScheduledThreadPool(1);
        // An initial delay of 0 makes the first tick immediate. Each tick only posts a message, so
        // the view work runs on the Handler's thread, not on the executor's thread.
        scheduler.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 500, TimeUnit.MILLISECONDS);

        return mMainView;
    }

    @Override
    public void onDestroyView() {
        if (scheduler != null) {
            // Stopping the executor and clearing the Handler queue keeps ticks from touching
            // mMainView after the view is gone.
            scheduler.shutdownNow();
            scheduler = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Time in ms when the badge was last shown. It starts at 0, so the first tick after creation
     * already counts as expired unless initTime has run by then.
     */
    private long mShowTime;

    @Override
    protected void onEvent(String event, long value, Intent obj) {
        super.onEvent(event, value, obj);

        switch (event) {
            case "channel": {
                // The playing channel id is read from the "channel" preference, defaulting to 1;
                // value is not used.
                long id = GlobalVar.GlobalVars().getPrefInt("channel", 1);
                Channel channel = DataMain.instance().get(id);

                    if (channel == null) return;
                    showAge(channel);
            } ; break;

            case "vodVideo":
                // The video arrives as a Serializable extra under the key "obj".
                Video video = (Video) obj.getSerializableExtra("obj");
                showAge(video);
                break;
            case "guideUpdate":
                showAge(DataMain.instance().getGuide());
                break;
            case "seek_bar_state":
            case "clearIdle":
                initTime();
                break;
        }
    }


    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    private void updateTimer() { // таймер выключения индикации
        // Example: shown at 10,000 ms, a tick at 16,400 ms sees 6,400 ms elapsed. If the view
        // still sits at translation 0, it is animated right by its own width over 100 ms. The
        // translation check keeps the animation from restarting on every tick.
        if (System.currentTimeMillis()- mShowTime > 6000 &&  // 6 секунд видим
                mMainView.getTranslationX() == 0) {
            mMainView.animate().translationX(
                    mMainView.getWidth()).setDuration(100).start();
        }
    }

    private void initTime() {
        mShowTime = System.currentTimeMillis();
        // Animates back only while the view is shifted, so frequent events do not restart the
        // animation.
        if( mMainView.getTranslationX() != 0)
            mMainView.animate().translationX(
                    GlobalVar.scaleVal(0)).setDuration(100).start();
    }

    private void showAge(Channel channel) {

        // The text changes only when the channel id changes, but the timer is reset on every call,
        // so the badge reappears.
        if( mChannel == null || mChannel.getId() != channel.getId()) {
            mChannel = channel;
            mAgeValue.setText(getString(R.string.age_title, String.valueOf(mChannel.age)));
        }
        initTime();
    }

    private void showAge(Video video) {
        mAgeValue.setText(getString(
                R.string.age_title, String.valueOf(video.age)));
        initTime();
    }

    private void showAge(Schedule guide) {
        if( guide == null) return;
        // Entries are compared by id. An entry without a program is still remembered, and the
        // previous text stays in place.
        if( mSchedule == null || mSchedule.getId() != guide.getId()) {
            mSchedule = guide;
            if( mSchedule.program != null ) {
                mAgeValue.setText(getString(R.string.age_title,
                        String.valueOf(mSchedule.program.age)));
            }
        }
        initTime();
    }
}
