/*
 * Collects a phone number for payment with the input widget inherited from PaymentInputFragment.
 * On pay, it opens the settings activity on a page chosen by what is being bought, and passes
 * along the price, pay forms, packet and phone.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.settings2.widgets.PaymentInputFragment;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentPhoneFragment extends PaymentInputFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        // Without a loaded user the activity closes at once.
        if (Users.user != null) {
            value = Users.user.phone;
            if (value == null)
                value = "";
            // A stored number longer than 10 characters has its first character dropped, so an
            // 11-character value keeps its last 10, matching the mask's fixed +7 prefix.
            if (value.length() > 10) {
                showValue();
                value = value.substring(1);
                btnNext.requestFocus();
            }
            maxValue = 11;

            if (mMainView != null) {
                ((TextView) mMainView.findViewById(R.id.title)).setText(R.string.settings_payment_sbol);
                if (mMainView.findViewById(R.id.buttons).getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) mMainView.findViewById(R.id.buttons).getLayoutParams()).setMargins(0, GlobalVar.scaleVal(70), 0, 0);
                }
                showValue();
            }
            if (valueShow instanceof EditText) {
                valueShow.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        } else
            getActivity().finish();

        return mMainView;
    }

    @Override
    protected void showValue() {
        // Next is enabled and focusable only at 10 or more characters, and it takes focus as soon
        // as it qualifies.
        btnNext.setEnabled(value.length() >= 10);
        btnNext.setFocusable(value.length() >= 10);
        if (btnNext.isFocusable())
            btnNext.requestFocus();
        // Digits from value fill the zeros of the mask in order.
        String masked = GlobalVar.maskedText2("+7 (000) 000-00-00", value);
        valueShow.setText(masked);
    }

    @Override
    protected void pay(boolean check) {
        super.pay(check);
        if (getActivity() != null) {

            DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
            if (packet != null && packet instanceof Channel.QuickPackets) {
                Log.i(TAG, "Packet:" + ((Channel.QuickPackets) packet).getTitle());
            }

            float price = getActivity().getIntent().getFloatExtra("price", 0);
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            // Page 320 is used when there is no packet, 321 for QuickPackets, and 322 for any
            // other packet.
            if (packet == null)
                intent.putExtra("page", 320);
            else if (getActivity().getIntent().getSerializableExtra("packet") instanceof Channel.QuickPackets)
                intent.putExtra("page", 321);
            else intent.putExtra("page", 322);
            intent.putExtra("price", price);
            intent.putExtra("payForms", getActivity().getIntent().getSerializableExtra("payForms"));
            intent.putExtra("packet", getActivity().getIntent().getSerializableExtra("packet"));
            intent.putExtra("phone", value);
            // Request code 100 identifies this payment launch when its result comes back.
            startActivityForResult(intent, 100);
        }
    }
}
