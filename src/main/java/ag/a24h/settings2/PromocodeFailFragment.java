/*
 * Shows why a promo code failed and offers the next step. The error text is taken from the
 * "message" extra. OK opens page 4 and closes this page, and Cancel only closes it.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.Base24hFragment;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rejected promo code: shows the server's message ("message") and offers to enter another code.
 * A guest is offered to sign in instead.
 */
public class PromocodeFailFragment extends Base24hFragment {

    public PromocodeFailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        ((TextView) mMainView.findViewById(R.id.btnNext)).setText(R.string.OK);
        ((TextView) mMainView.findViewById(R.id.btnExit)).setText(R.string.bt_cancel);
        if (getActivity() == null) return mMainView;
        Message message = (Message) getActivity().getIntent().getSerializableExtra("message");
        // Each part of the chain may be missing; then only the general promo-code error line is
        // shown.
        String text = message != null && message.error != null && message.error.message != null ? message.error.message : "";
        ((TextView) mMainView.findViewById(R.id.description)).setText(getString(R.string.error_promo_code) + "\n" + text);
        // For this one error code, the accessCode action is sent with id 4 while the page is
        // built.
        if (message != null && "Promo_key_for_guest_not_allowed".equals(message.error_code))
            action("accessCode", 4);
        mMainView.findViewById(R.id.btnExit).setOnClickListener(v -> getActivity().finish());
        // Starting page 4 before finishing replaces this page rather than stacking on it.
        mMainView.findViewById(R.id.btnNext).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 4);
            getActivity().startActivityForResult(intent, 1);
            getActivity().finish();
        });
        mMainView.findViewById(R.id.btnNext).requestFocus();
        return mMainView;
    }
}
