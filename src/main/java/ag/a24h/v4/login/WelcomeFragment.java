package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First screen of the login flow. Sign-in (btnNext, focused by Login2Activity.welcome) opens the
 * phone entry; the guest button, shown only when the network allows guests, signs in as a guest
 * through "skip_register".
 */
public class WelcomeFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_welcome, container, false);
        init();
        // "backCode" is the host's way to the phone entry (showEnter).
        mMainView.findViewById(R.id.btnNext).setOnClickListener(v -> action("backCode", 0));

        View guest = mMainView.findViewById(R.id.btnGuest);
        guest.setVisibility(Users.network != null && Users.network.is_guest_allowed ? View.VISIBLE : View.GONE);
        guest.setOnClickListener(v -> action("skip_register", 0));
        return mMainView;
    }
}
