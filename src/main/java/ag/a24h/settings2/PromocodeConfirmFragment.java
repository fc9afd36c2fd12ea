/*
 * Confirms a promo code before it is activated. onCreateView shows the confirmation text from the
 * "obj" check result and wires OK to active() and Cancel to finish. active() sends the code to the
 * server, and each outcome opens its result page through next(), which starts the page and closes
 * this one.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Promo code that needs confirmation: shows the server's confirmation text and activates the code
 * ("value") on OK, going on to the success (411) or failure (412) page.
 */
public class PromocodeConfirmFragment extends Base24hFragment {

    public PromocodeConfirmFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        ((TextView) mMainView.findViewById(R.id.btnNext)).setText(R.string.OK);
        ((TextView) mMainView.findViewById(R.id.btnExit)).setText(R.string.bt_cancel);
        // Without an activity, the buttons are left without handlers.
        if (getActivity() == null) return mMainView;
        Intent intent = getActivity().getIntent();
        String value = intent.getStringExtra("value");
        // The text is HTML from the server; without it, the layout's own description stays.
        PromoKeys.PromoKeysCheckResult check = (PromoKeys.PromoKeysCheckResult) intent.getSerializableExtra("obj");
        if (check != null && check.confirmation_text != null)
            ((TextView) mMainView.findViewById(R.id.description)).setText(Html.fromHtml(check.confirmation_text));
        mMainView.findViewById(R.id.btnExit).setOnClickListener(v -> getActivity().finish());
        mMainView.findViewById(R.id.btnNext).setOnClickListener(v -> {
            // OK does nothing when no code was passed.
            if (value != null) active(value);
        });
        mMainView.findViewById(R.id.btnNext).requestFocus();
        return mMainView;
    }

    /**
     * The code is sent in upper case; the "value" passed on keeps the original case.
     */
    private void active(String value) {
        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult obj) {
                if (getActivity() == null) return;
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                // key_id is read by PromocodeOkFragment for its metric.
                intent.putExtra("key_id", obj.promo_key.id);
                intent.putExtra("page", 411);
                intent.putExtra("obj", obj);
                intent.putExtra("value", value);
                next(intent);
            }

            @Override
            public void onError(int code, Message m) {
                // An error without a message, or one that arrives after the page is closed, leaves
                // this page as it is.
                if (m == null || getActivity() == null) return;
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 412);
                intent.putExtra("message", m);
                next(intent);
            }
        });
    }

    /**
     * Finishing after the start means that going back from the result page skips this page.
     */
    private void next(Intent intent) {
        if (getActivity() == null) return;
        getActivity().startActivityForResult(intent, 1);
        getActivity().finish();
    }
}
