/*
 * Drives the phone-and-code sign-in screens on top of Login2Activity by overriding its step hooks.
 * startEnter or showEnter places an AuthorizationFragment in MainView. enterCode shows a one-time
 * agreement dialog, then moves through EnterPhoneMain and EnterPhone3 to a LoginCodeFragment.
 * login() sends the phone and code to Auth.login, registers the device and calls auth(). The phone
 * number is carried between steps in authorizationFragment and in the phone24h preference, which
 * is read back whenever the fragment is null.
 */
package ag.net1;

import ag.a24h.Login2Activity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.dialog.AgreementLoginDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.fragment.AuthorizationFragment;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

public class LoginActivity extends Login2Activity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private AuthorizationFragment authorizationFragment;
    private boolean showAgreement = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = HomeActivity.class;
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);
    }

    @Override
    protected void loadLogo(String url){
        // The logo is not loaded; the view keeps its layout image
        int w = GlobalVar.scaleVal(240);
        int h = GlobalVar.scaleVal(240);
        if ( findViewById(R.id.logoShow1) instanceof ImageView) {
            ImageView view = (ImageView) findViewById(R.id.logoShow1);
        }
    }


    @Override
    protected void startEnter(int time){
        Log.i(TAG, "startEnter");
        // A time of 1 only calls checkUpdate(2) and returns without building the sign-in view; any
        // other value shows it.
        if ( time == 1 )
        {
            checkUpdate(2);
            return;
        }

        authorizationFragment = new AuthorizationFragment();
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View view = findViewById(R.id.MainView);
        // The scaled 300-unit left margin is applied only when MainView's layout params support
        // margins, and requestLayout makes the new margin take effect.
        if ( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams )
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            view.requestLayout();
        }
        findViewById(R.id.splash).setVisibility(View.GONE);
        // commitAllowingStateLoss lets this run even after the activity state was saved, where
        // plain commit() would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.MainView, authorizationFragment)
                .commitAllowingStateLoss();
        // Fragment transactions run asynchronously, so focus is requested 100 ms later, once the
        // fragment's views should exist.
        new Handler().postDelayed(() -> {
            authorizationFragment.focus();
        }, 100);
    }

    @Override
    protected void enterCode(){
        // showAgreement belongs to this activity instance. The first call only shows
        // AgreementLoginDialog, and enterCode must be triggered again to reach EnterPhoneMain.
        if(showAgreement) {
            new AgreementLoginDialog(this).show();
            showAgreement = false;
            return;
        }
        action("EnterPhoneMain", 0L, null);
    }

    @Override
    protected void EnterPhoneMain(){
        new Handler().postDelayed(()->{
            this.EnterPhone3();
        }, 100);
    }
    @Override
    protected void EnterPhone3(){
        // Saving to phone24h lets login() and EnterPhone2 read the phone when
        // authorizationFragment is null; with no fragment, row text is stored empty.
        String phone = authorizationFragment == null ? "" : authorizationFragment.getPhone();
        GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        // Creates a fresh LoginCodeFragment; login() later reads the entered code from this field.
        loginCodeFragment = LoginCodeFragment.instance();
        setMainFragment(loginCodeFragment);
    }

    @Override
    protected void EnterPhone2(){
        String phone = GlobalVar.GlobalVars().getPrefStr("phone24h");
        if ( authorizationFragment != null)  {
            phone = authorizationFragment.getPhone();
            GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);
        // Requires loginCodeFragment to be set already, by EnterPhone3 or showEnter. Plain
        // commit() throws if the activity state is already saved.
        transaction.replace(R.id.MainView, loginCodeFragment).commit();
    }

    @Override
    protected void showEnter() {
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View view = findViewById(R.id.MainView);
        if ( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams )
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            view.requestLayout();
        }
        if ( splash != null )
            splash.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Made here when startEnter has not run: auth() with enter_phone (a guest sent to sign in).
        if (authorizationFragment == null)
            authorizationFragment = new AuthorizationFragment();
        // Created up front so that a later EnterPhone2 or login() has a code fragment to use.
        loginCodeFragment = LoginCodeFragment.instance();
        transaction.replace(R.id.MainView, authorizationFragment).commitAllowingStateLoss();
        new Handler().postDelayed(()->{
            authorizationFragment.focus();
        }, 100);
    }

    @Override
    public void login()
    {
        // The fragment's phone wins over the saved phone24h value, which is used only when
        // authorizationFragment is null.
        String phoneNum = GlobalVar.GlobalVars().getPrefStr("phone24h");
        if ( authorizationFragment != null )
            phoneNum = authorizationFragment.getPhone();
        // Chains two calls. After Auth.login returns a token, the device is registered with
        // device_serials_id, its id is stored as device_id_24h, and auth() continues the flow. A
        // failure at either step goes to showError, and nothing further runs here.
        Auth.login(phoneNum, loginCodeFragment.getCode(), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token){
                Device.add(device_serials_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device device){
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                        auth();
                    }
                    @Override
                    public void onError(int code, Message error            ) {
                        showError(error);
                    }
                });
            }
            @Override
            public void onError(int code, Message error) {
                showError(error);
            }
        });
    }

}
