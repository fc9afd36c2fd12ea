/*
 * Hosts the home screen. onCreate places HomeAtvFragment in the main container, and a
 * MainMenuDialog opens from the back key, the left key, two on-screen views, or events received
 * through call. mMainMenuDialog is the only record of the open menu: showMenu creates it only when
 * it is null, and hideMenu dismisses and clears it. dispatchKeyEvent records the times of the last
 * two key presses, which the "passLeft" event compares to ignore quick repeats. onResume leaves
 * the screen when the profile or login is gone, and results from child activities trigger updates
 * and back metrics.
 */
package ag.a24h.home;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.MainMenuDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.NotificationWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HomeActivity  extends EventsActivity {
    private static final String TAG = "HomeActivity";
    private HomeAtvFragment atvFragment;

    private MainMenuDialog mMainMenuDialog;
    /**
     * Time in ms of the latest key-down; nPrevClick holds the one before it.
     */
    private long nLastClick = 0;
    private long nPrevClick = 0;
    /**
     * Set by the "select_left" event. While true, a left key-down opens the menu and is consumed.
     */
    private boolean select_left = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Metrics.page("home", init_count++);

        super.onCreate(savedInstanceState);

        Login2Activity.bFirstStart = false;
        setContentView(R.layout.activity_home);


        FragmentManager fragmentManager = getSupportFragmentManager();

        // The field is null in a new instance, so each onCreate adds a fresh fragment.
        if (atvFragment == null) {
            atvFragment = new HomeAtvFragment();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.main_container, atvFragment)
                    .commitAllowingStateLoss();
        }

        NotificationWrapper.clearNotificationTime();
        findViewById(R.id.closeState).setOnClickListener(v -> showMenu());
        findViewById(R.id.closeState2).setOnClickListener(v -> showMenu());
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean b = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // While blocked, every key-down is consumed and the press times stay unchanged.
            if (getIsBlocked())
                return true;

            Log.i(TAG, "ShowMenu: click" + nLastClick);
            nPrevClick = nLastClick;
            nLastClick = System.currentTimeMillis();

            if (GlobalVar.isBack(event)) {
                b = true;
                showMenu();
            }

            if (select_left && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                b = true;
                showMenu();
            }
        }

        // Only key-downs are consumed here; the matching key-ups still reach super.
        return b || super.dispatchKeyEvent(event);
    }



    protected void metricsBack(){
        if (  mMainMenuDialog != null && mMainMenuDialog.isShowing() ) {
            // With the menu open, the back is reported for "main_menu" after 50 ms; otherwise it
            // is reported for "home" at once. init_count drops by one in both cases, in the menu
            // case only when the handler runs.
            new Handler().postDelayed(()->
                    Metrics.back("main_menu", String.valueOf(init_count--)), 50);
        } else {
            Metrics.back("home", String.valueOf(init_count--));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        action("partUpdate", 0);
        // Every result except start_payment reports a back after 10 ms. update_language also
        // triggers "reload".
        if (resultCode != ActivityResult.start_payment.index()) {

            Handler handler = new Handler();
            handler.postDelayed(this::metricsBack, 10);
        }
        if (resultCode == ActivityResult.update_language.index()) {
            action("reload", 0);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Without a current profile, the activity from getActivity() is finished with restart_app
        // as its result. With a profile but no login, Login2Activity opens instead, using the
        // class of Login2Activity.self when that is set.
        if (Profiles.current == null) {
            if( getActivity() != null ){
                getActivity().setResult(ActivityResult.restart_app.index());
                getActivity().finish();
            }
        } else if(!Auth.isAuth()) {
            Log.i(TAG, "onResume:null");
            startActivity(new Intent(this, Login2Activity.self == null ? Login2Activity.class : Login2Activity.self.getClass()));
            finish();
        }
    }

    @Override
    public void call(String event, long pId, JObject pValue) {
        super.call( event, pId, pValue);
        switch (event){
            case "hideMenu" :
                hideMenu();
                break;
            case "showMenu" :
                showMenu();
                break;
            case "select_left" :
                // Any nonzero pId turns left-key handling on, and 0 turns it off.
                select_left = pId != 0;
                break;
            case "passLeft" :
                // Key-downs at 1000 and 1150 ms give a gap of 150, so the menu stays shut. At 1000
                // and 1300 ms the gap is 300, so "showMenu" is sent after 10 ms.
                if (  nLastClick - nPrevClick > 200 ){
                    Log.i(TAG, "ShowMenu:" + (nLastClick - nPrevClick));
                    Handler handler = new Handler();
                    handler.postDelayed(() -> action("showMenu", 0), 10);
                } else {
                    Log.i(TAG, "ShowMenu: block" + (nLastClick - nPrevClick));
                    // Zeroing nPrevClick makes the gap large, so a second passLeft before the next
                    // key-down opens the menu.
                    nPrevClick = 0;
                }
                break;
        }

    }


    /**
     * Opens at most one dialog, because mMainMenuDialog stays set until hideMenu. If show()
     * throws, the field is cleared so later calls can try again.
     */
    private void showMenu(){
        if(isDestroyed() ) return;
        if (  mMainMenuDialog != null ) return;
        try {
            mMainMenuDialog = new MainMenuDialog(this);
            if ( !mMainMenuDialog.isShowing()) mMainMenuDialog.show();

        } catch (Exception e) {
            // If creating or showing the dialog fails, any MainMenuFragment2 left in the activity
            // is removed before the field is cleared.
            FragmentManager fragmentManager = this.getSupportFragmentManager();

            if (fragmentManager.findFragmentById(R.id.MainMenuFragment2 ) != null) {
                Fragment fragment = fragmentManager.findFragmentById(R.id.MainMenuFragment2);
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }

            e.printStackTrace();
            mMainMenuDialog = null;
        }
    }

    private void hideMenu(){
        if( mMainMenuDialog != null && mMainMenuDialog.isShowing() ) {
            mMainMenuDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next showMenu builds a new one.
        mMainMenuDialog = null;
    }

}
