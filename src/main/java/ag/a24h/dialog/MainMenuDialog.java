package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.home.HomeActivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Main menu of the home screen. Its layout declares the side menu (dialog.menu.MenuFragment3) as
 * fragment MainMenuFragment2, which the layout adds to the home activity's fragment manager. The
 * menu closes itself through the activity's "hideMenu".
 */
public class MainMenuDialog extends EventDialog {

    public MainMenuDialog(HomeActivity activity) {
        super(activity);
        // Any other way of closing also goes through hideMenu, so HomeActivity drops this dialog.
        setOnCancelListener(dialog -> action("hideMenu", 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main_menu);
        init();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
    }

    private Fragment menu() {
        return ((HomeActivity) activity).getSupportFragmentManager().findFragmentById(R.id.MainMenuFragment2);
    }

    /**
     * Key presses go to the menu fragment first (Right and Back close the menu there).
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment menu = menu();
        if (event.getAction() == KeyEvent.ACTION_DOWN && menu instanceof Base24hFragment
                && ((Base24hFragment) menu).dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * The fragment declared in the layout is removed, so the next menu can add it again.
     */
    @Override
    public void dismiss() {
        Fragment menu = menu();
        if (menu != null) {
            FragmentManager fm = ((HomeActivity) activity).getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.remove(menu);
            tx.commitAllowingStateLoss();
        }
        super.dismiss();
    }
}
