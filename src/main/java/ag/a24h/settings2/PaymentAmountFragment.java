/*
 * Reads an amount on a payment screen and, on pay, opens the settings activity on a page picked
 * from the payment forms passed to this screen, forwarding the amount, recurring flag, forms and
 * packet. When the view is built, forms without a phone show an access notice; otherwise the
 * button block gets a scaled top margin.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PaymentAmountFragment extends PaymentInputFragment {
    private Users.Account.PayForms payForms;

    /**
     * Page choice: no forms gives 304, forms with a phone give 302, any other forms give 303.
     */
    @Override
    protected void pay(boolean recurring) {
        super.pay(recurring);

        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);

        if (payForms == null)
            intent.putExtra("page", 304);
        else if (payForms.hasPhone())
            intent.putExtra("page", 302);
        else
            intent.putExtra("page", 303);

        // The typed text replaces value only when the input view is an EditText; otherwise the
        // superclass value is kept.
        if (valueShow instanceof EditText)
            value = ((EditText) valueShow).getText().toString();

        // An empty amount becomes "0" so Float.valueOf yields 0.0 rather than failing on "".
        if (value.isEmpty()) value = "0";
        Log.i(TAG, "value: "+value);

        intent.putExtra("payForms", payForms);
        intent.putExtra("payment_subscribe", recurring);
        intent.putExtra("price", Float.valueOf(value));
        intent.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));

        startActivityForResult(intent, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() != null) {
            // Stored here from the launching intent's "payment" extra; pay() uses it to pick the
            // page and forwards it.
            payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payment");
            if (payForms != null && (!payForms.hasPhone())) {
                // settings_payment_access
                this.paymentAccess.setVisibility(View.VISIBLE);
                this.paymentAccess.setText(Html.fromHtml(getString(R.string.settings_payment_access)));
            } else {
                View buttons = mMainView.findViewById(R.id.buttons);

                // The top margin of 120, scaled by GlobalVar.scaleVal, is set only when the
                // buttons sit in a LinearLayout.
                if (buttons.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) buttons.getLayoutParams()).setMargins(0, GlobalVar.scaleVal(120), 0, 0);
                }
            }
        }

        return mMainView;
    }
}
