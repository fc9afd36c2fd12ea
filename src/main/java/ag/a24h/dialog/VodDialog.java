/*
 * Full-screen overlay on video playback, with rewind, next and settings buttons above an episode
 * list held by the activity's EpisodeFragment. select stores the episode before show, and show
 * focuses rewind and hides next when there is no episode. D-pad keys move between the buttons and
 * the list by fading the buttons and animating the scroll view's top padding between 0 and minus
 * the scaled 244. dismiss resets both, so the next show starts from the buttons.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsHandler;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public class VodDialog extends EventDialog {
    private static final String TAG = "VodDialog";
    /**
     * Found by id in the activity's fragment manager in onCreate; the click and key handlers
     * assume it exists.
     */
    private EpisodeFragment atvFragment;
    private Video.Episode episode;

    public VodDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_vod);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        atvFragment = (EpisodeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.productList);
        // Restarts the selected episode, or id 0 when none is selected.
        findViewById(R.id.bt_rewind).setOnClickListener((view) -> atvFragment.restartPlayVideo(episode == null ? 0 : episode.id));
        findViewById(R.id.bt_next).setOnClickListener((view) -> {
            // Next and settings both also send "hide_mode_video"; when that event reaches this
            // dialog, its onEvent cancels it.
            GlobalVar.GlobalVars().action("next", 0);
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
        });

        findViewById(R.id.bt_settings).setOnClickListener((view) -> {
            GlobalVar.GlobalVars().action("vod_settings", 0);
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
        });
        // Dialog runs onCreate inside the first show, so this matches what show does on later
        // shows.
        if (episode == null)
            findViewById(R.id.bt_next).setVisibility(View.INVISIBLE);
        else
            atvFragment.select(episode);
    }

    /**
     * Restores full button opacity and zero padding, undoing any slide to the episode list.
     */
    public void dismiss() {
        super.dismiss();
        findViewById(R.id.buttons).setAlpha(1.0f);
        findViewById(R.id.menuScroll).setPadding(0, 0, 0, 0);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                // Up from the first row of the list, with no button focused, returns focus to
                // settings, fades the buttons in and slides the list down from minus the scaled
                // 244 to 0.
                if (!findViewById(R.id.bt_rewind).isFocused() && !findViewById(R.id.bt_next).isFocused() && !findViewById(R.id.bt_settings).isFocused() && atvFragment.getVerticalGridView().getSelectedPosition() == 0) {
                    findViewById(R.id.bt_settings).requestFocus();
                    findViewById(R.id.buttons).animate().alpha(1).setDuration(300).start();
                    showEpisode(-GlobalVar.scaleVal(244), 0);
                    return true;
                } else if (findViewById(R.id.bt_rewind).isFocused() || findViewById(R.id.bt_next).isFocused() || findViewById(R.id.bt_settings).isFocused()) {
                    cancel();
                    GlobalVar.GlobalVars().action("showSeekLine", 0);
                    return true;
                }
            }

            // Down from a button, only when an episode is set, fades the buttons out and slides
            // the list up by the scaled 244; focus moves to the list when the animation ends.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && episode != null && (findViewById(R.id.bt_rewind).isFocused() || findViewById(R.id.bt_next).isFocused() || findViewById(R.id.bt_settings).isFocused())) {
                findViewById(R.id.buttons).animate().alpha(0).setDuration(300).start();
                showEpisode(0, -GlobalVar.scaleVal(244));
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Animates the top padding of menuScroll from start to stop over 500 ms. Only an upward slide,
     * where stop is nonzero, gives focus to the episode grid at the end.
     */
    private void showEpisode(int start, int stop) {
        ValueAnimator animator = ValueAnimator.ofInt(start, stop);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stop != 0)
                    atvFragment.getVerticalGridView().requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(animation1 -> findViewById(R.id.menuScroll).setPadding(0, (Integer) animation1.getAnimatedValue(), 0, 0));
        animator.setDuration(500);
        animator.start();
    }


    /**
     * Takes effect on the next onCreate or show; it does not refresh a dialog that is already
     * showing.
     */
    public void select(Video.Episode episode) {
        this.episode = episode;
    }

    protected void onEvent(String action, long param, final Intent intent) {
        super.onEvent(action, param, intent);
        if ("hide_mode_video".equals(action))
            cancel();
    }

    public void show() {
        super.show();
        findViewById(R.id.bt_rewind).requestFocus();
        if (episode == null)
            findViewById(R.id.bt_next).setVisibility(View.INVISIBLE);
        else {
            findViewById(R.id.bt_next).setVisibility(View.VISIBLE);
            atvFragment.select(episode);
        }
    }

}
