package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;

import android.view.View;
import android.widget.TextView;

/**
 * Payment with the saved card (page 304 for the balance, 305 for a packet): after the user
 * agrees, the amount is charged to the card and followed like a phone payment.
 */
public class PaymentLinkedCardFragment extends PaymentProcessFragment {

    public PaymentLinkedCardFragment() {
    }

    @Override
    protected void prepare() {
        if (Users.cardCount() == 0) {
            getActivity().finish();
            return;
        }
        Users.Card card = Users.cards[0];
        mMessage.setText(getString(R.string.payment_linked_card_message, PropertyWrapper.amount(price),
                GlobalVar.maskedText2("0000 0000 0000 0000", card.number)));
        TextView pay = mMainView.findViewById(R.id.btnNext);
        pay.setText(R.string.bt_next);
        pay.setVisibility(View.VISIBLE);
        pay.requestFocus();
        pay.setOnClickListener(v -> {
            pay.setVisibility(View.GONE);
            mMainView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            Users.user.accounts[0].loadPayInfoLink(card.id, price, payLoader());
        });
    }
}
