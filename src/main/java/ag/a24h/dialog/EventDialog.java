/*
 * Base dialog that registers itself as a frame with its EventsHandler when shown and removes that
 * frame on dismiss, under a per-instance key. action routes named actions either to the handler's
 * main callback or to the global action runner. call wraps data in an intent for the onEvent hook,
 * which subclasses may override. Digit key presses are swallowed.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.WindowManager;

public class EventDialog extends Dialog implements Common {
    /**
     * Process-wide constructor count that makes each key distinct, for example "class
     * ag.a24h.dialog.DebtDialog_3".
     */
    private static int nKey = 0;
    private final String key;
    protected final EventsHandler activity;
    /**
     * Setting this to false keeps the frame registered after dismiss.
     */
    protected boolean detachOnDismiss = true;

    public EventsHandler getActivity() {
        return activity;
    }

    public EventDialog(EventsHandler activity) {
        this(activity, R.style.full_screen_dialog);
    }

    protected EventDialog(EventsHandler activity, int themeResId) {
        // The handler is cast to Activity, so it must be one.
        super((Activity) activity, themeResId);
        nKey++;
        this.activity = activity;
        key = getClass() + "_" + nKey;
    }

    @Override
    public void show() {
        try {
            // Nothing is shown for a finishing or destroyed activity. Window errors are printed
            // rather than thrown, so the frame is added only after a successful show.
            if (!activity.getActivity().isDestroyed() && !activity.getActivity().isFinishing()) {
                super.show();
                activity.addFrame(getClass().getSimpleName() + "_" + key, this);
            }
        }catch (WindowManager.BadTokenException | LinkageError e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }


    @Override
    public void dismiss() {
        try {
            if (detachOnDismiss)
                activity.deleteFrame(getClass().getSimpleName() + "_" + key);
            super.dismiss();
        }catch (RuntimeException e){
            e.printStackTrace();
        }


    }

    void init(){
        if(findViewById(R.id.main) != null && findViewById(R.id.main) instanceof FrameBaseLayout)
            ((FrameBaseLayout)findViewById(R.id.main)).owner = this;
    }


    /**
     * This two-argument form goes to the handler's callMain. The three-argument form goes to the
     * global runner and ignores the handler.
     */
    protected void action(String name, long id){
        if(activity != null)
            activity.callMain(name, id, null);
        return;
    }
    protected void action(String name, long id, JObject object){
        GlobalVar.GlobalVars().runAction(name, id, object);
    }
    /**
     * The data travels as the "obj" extra of a mainEvent intent, and onEvent does nothing unless
     * overridden.
     */
    public void call(String name, long id, JObject data){
        Intent intent = new Intent("mainEvent");
        if (data != null)
            intent.putExtra("obj", data);
        onEvent(name, id, intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if(action != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        // Digit keys are consumed by the dialog
        if(action == KeyEvent.ACTION_DOWN && event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) return true;
        return super.dispatchKeyEvent(event);
    }


    protected void onEvent(String name, long id, Intent it){
    }

    @Override
    public boolean focus() {
        return false;
    }
}
