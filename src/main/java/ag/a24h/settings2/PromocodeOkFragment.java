/*
 * Confirms an activated promo code. It records a metric for the key id and shows the server's HTML
 * description, or a standard text if there is none. It sets update_view as the result and starts a
 * reload of the payment data; only OK remains, and it closes the page.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.counters.Metrics;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Activated promo code: shows what it gave ("obj" description) and reloads the payment data so
 * the new subscriptions apply.
 */
public class PromocodeOkFragment extends Base24hFragment {

    public PromocodeOkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_result, container, false);
        init();
        ((TextView) mMainView.findViewById(R.id.btnNext)).setText(R.string.OK);
        ((TextView) mMainView.findViewById(R.id.btnExit)).setText(R.string.bt_cancel);
        if (getActivity() == null) return mMainView;
        // key_id comes from PromocodeConfirmFragment; 0 is recorded when it is missing.
        Metrics.event("promo_key_ok", getActivity().getIntent().getIntExtra("key_id", 0));
        PromoKeys.PromoKeysResult result = (PromoKeys.PromoKeysResult) getActivity().getIntent().getSerializableExtra("obj");
        TextView description = mMainView.findViewById(R.id.description);
        description.setText(result != null && result.description != null ? Html.fromHtml(result.description) : getString(R.string.ok_promo_code));
        // Set at once, so the caller refreshes however this page is closed.
        getActivity().setResult(ActivityResult.update_view.index());
        // The reload runs in the background with empty callbacks, so its outcome is not shown.
        DataMain.instance().loadPaymentData(new DataMain.Loader() {
            @Override
            public void onLoad() {
            }

            @Override
            public void onInfo(String msg) {
            }

            @Override
            public void onError(int code, Message message) {
            }
        });
        // Cancel is hidden because the code is already active and cannot be undone here.
        mMainView.findViewById(R.id.btnExit).setVisibility(View.GONE);
        mMainView.findViewById(R.id.btnNext).setOnClickListener(v -> getActivity().finish());
        mMainView.findViewById(R.id.btnNext).requestFocus();
        return mMainView;
    }
}
