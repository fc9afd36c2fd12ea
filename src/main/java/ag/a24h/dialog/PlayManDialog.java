package ag.a24h.dialog;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.common.wrapper.KeyWrapper;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Hint over the starting live player: which remote keys open the guide and the schedule.
 * Up opens the guide (and so stops further hints), Down the schedule, any other key just closes it.
 */
public class PlayManDialog extends EventDialog {

    public PlayManDialog(PlayActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_play_man);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        init();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (KeyWrapper.isSysKey(event.getKeyCode())) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        dismiss();
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
            action("showEPG_UP", 0L);
        else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
            action("scheduleDialog", 0L);
        return true;
    }
}
