package ag.a24h.v4.login.fragment;

import ag.a24h.R;
import ag.a24h.v4.login.LoginPhoneFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Login entry of the login/password flow (net1 LoginActivity): the phone keypad screen, whose
 * getPhone() is the login. Next sends "EnterCode", where the host shows the agreement and then
 * the password entry.
 */
public class AuthorizationFragment extends LoginPhoneFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.mainTitle)).setText(R.string.auth_login_title);
        // Next is enabled only once the login has its full length.
        view.findViewById(R.id.nextButton).setOnClickListener(v -> action("EnterCode", 0));
        return view;
    }
}
