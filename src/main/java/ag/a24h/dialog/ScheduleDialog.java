/*
 * Full-screen dialog that shows the schedule for the guide entry DataMain currently holds, using
 * the activity's schedule fragment and a progress bar. show fetches the guide entry and does not
 * open when there is none; loadData then fills the title and selects the program in the fragment.
 * Events hide the progress bar, close the dialog on a load error, or start playback of a chosen
 * schedule item. After playback starts, the dialog dismisses and its fragment is removed from the
 * activity.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.program.ScheduleFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ScheduleDialog extends EventDialog {
    private static final String TAG = "ScheduleDialog";
    /**
     * Set in show; loadData and show's metric assume it is non-null.
     */
    private Schedule liveGuide = null;

    public ScheduleDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    private ScheduleFragment scheduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule);
        findViewById(R.id.pbProductLoading).setVisibility(View.VISIBLE);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        // Removes the fragment on every dismissal. commitAllowingStateLoss avoids the exception a
        // normal commit throws after the activity has saved its state.
        setOnDismissListener(subDialog -> {
            if (scheduleFragment != null && activity instanceof EventsActivity) {
                ((EventsActivity) activity).getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = super.dispatchKeyEvent(event);
        // The key goes to the views first; a back or D-pad up press then closes the dialog whether
        // or not it was consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (GlobalVar.isBack(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP))
            dismiss();
        return result;
    }

    protected void onEvent(String action, long param, final Intent intent) {
        super.onEvent(action, param, intent);
        switch (action) {
            case "more_schedule_play":
            case "play_schedule":
                schedule_play((Schedule) intent.getSerializableExtra("obj"), () -> {
                    Log.i(TAG, "showPlayerControls");
                    GlobalVar.GlobalVars().action("showPlayer", 0);
                    GlobalVar.GlobalVars().action("showPlayerControls", 0);
                });
                break;
            case "loadDataError":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                ScheduleDialog.this.dismiss();
                break;
            case "loadData":
                findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Plays only a non-null, available item: it shows the loading state, closes the dialog,
     * restores the activity view and hands call to playBack.
     */
    private void schedule_play(Schedule schedule, Runnable call) {
        if (schedule != null && schedule.isAvailable()) {
            action("pbLoading", 1);
            dismiss();

            ((EventsActivity) activity).restoreView();
            schedule.playBack(call);
        }
    }

    private void loadData() {
        TextView titleView = findViewById(R.id.title);
        titleView.setText(liveGuide.program.name);

        scheduleFragment = (ScheduleFragment) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.schedule_fragment);
        if (scheduleFragment != null)
            scheduleFragment.select(liveGuide.program, liveGuide);
    }

    public void dismiss() {
        if (scheduleFragment != null)
            ((EventsActivity) activity).getSupportFragmentManager().beginTransaction().remove(scheduleFragment).commitAllowingStateLoss();
        super.dismiss();
    }

    public void show() {
        // With no current guide entry there is nothing to show, so the dialog is not opened.
        liveGuide = DataMain.instance().getGuide();
        if (liveGuide == null)
            return;
        Metrics.event("schedule_dialog", liveGuide.program.getId());
        super.show();
        loadData();
        // restoreView runs again 100 ms after showing, on the looper of the thread that called
        // show.
        new Handler().postDelayed(((EventsActivity) activity)::restoreView, 100);
    }

}
