/*
 * Runs a payment and follows it to the end. onCreateView reads the amount and calls prepare(),
 * which shows the message, starts the server request and passes it payLoader() as its callback. A
 * loaded transaction is then polled once a second by payStatus() until it is "complete" or
 * "error". On completion payOk() subscribes the packet from the "packet" extra, if there is one,
 * and sets the activity result. showResult() stops the progress view and shows the outcome.
 * Subclasses replace only prepare(); the polling and result handling are shared.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Payment by phone (pages 320-322, from PaymentPhoneFragment): asks the server to bill "phone"
 * for "price" with the pay form "payForms", then follows the transaction until the user confirms
 * it at the bank. A paid "packet" is subscribed at once, as in PaymentCardFragment.
 */
public class PaymentProcessFragment extends Base24hFragment {
    /**
     * Amount rounded to two decimals in onCreateView; subclasses use it both for the request and
     * for the shown message.
     */
    protected float price;
    protected TextView mMessage;
    /**
     * Set by payLoader's onLoad and read by every payStatus() poll; it is null until the server
     * answers.
     */
    private Users.Account.Transaction transaction;

    public PaymentProcessFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_process, container, false);
        init();
        mMessage = mMainView.findViewById(R.id.messageText);
        ((TextView) mMainView.findViewById(R.id.settings_cancel)).setText(R.string.bt_close);
        mMainView.findViewById(R.id.settings_cancel).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().finish();
        });
        // Without an account, prepare() is never called, because both it and the subclass request
        // use accounts[0]; only the close button works.
        if (getActivity() == null || Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0)
            return mMainView;
        // The result is set before paying, so closing at any point reports hide_dialog; payOk()
        // may later replace it with one that carries a pay_state extra.
        getActivity().setResult(ActivityResult.hide_dialog.index());
        // Rounds to cents, for example 150.456 gives 15045.6, which rounds to 15046 and then gives
        // 150.46; a missing extra gives 0.
        price = Math.round(getActivity().getIntent().getFloatExtra("price", 0f) * 100f) / 100f;
        prepare();
        return mMainView;
    }

    /**
     * Called once from onCreateView after price is set. An override must start its own request
     * with payLoader() for the status polling to run.
     */
    protected void prepare() {
        Intent intent = getActivity().getIntent();
        String phone = intent.getStringExtra("phone");
        Users.Account.PayForms form = (Users.Account.PayForms) intent.getSerializableExtra("payForms");
        mMessage.setText(getString(R.string.payment_process_message, PropertyWrapper.amount(price),
                GlobalVar.maskedText2("+7 (000) 000-00-00", phone == null ? "" : phone)));
        mMainView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.settings_cancel).requestFocus();
        // If the form or the phone is missing, no request is made and the progress view stays
        // visible.
        if (form != null && phone != null)
            Users.user.accounts[0].loadPayInfoPhone(form, phone, price, payLoader());
    }

    /**
     * Builds a fresh callback on each call; its onLoad and onError both write to this fragment's
     * transaction and views.
     */
    protected Users.Account.PayInfo.load payLoader() {
        return new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo item) {
                transaction = item.transaction;
                // A response without a transaction is shown as a failed payment and nothing is
                // polled.
                if (transaction == null) {
                    showResult(false);
                    return;
                }
                Metrics.event("transaction_start", transaction.id);
                payStatus();
            }

            @Override
            public void onError(int code, Message message) {
                showResult(false);
                GlobalVar.GlobalVars().error(message, 2);
            }
        };
    }

    /**
     * Polls the transaction every second while it is not finished and the page is open.
     */
    private void payStatus() {
        // Each poll asks the server for the transaction's current status and, unless it is final,
        // schedules the next poll one second later.
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                // Polling stops once the fragment has no activity, so a closed page stops asking.
                if (getActivity() == null) return;
                if ("complete".equals(one.status))
                    payOk();
                else if ("error".equals(one.status))
                    showResult(false);
                else
                    new Handler().postDelayed(() -> payStatus(), 1000);
            }

            @Override
            public void onError(int code, Message message) {
                // A failed status request does not end the payment; it is retried after a second
                // while the page is open.
                if (getActivity() != null)
                    new Handler().postDelayed(() -> payStatus(), 1000);
            }
        });
    }

    /**
     * Only reached from a poll that has already checked getActivity(), so the intent read below is
     * available.
     */
    private void payOk() {
        Metrics.event("pay_ok", 0);
        showResult(true);
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet == null) return;
        // A QuickPackets bundle subscribes all of its packets at once; any other DataObject is
        // treated as a single Packet.
        Packet[] packets = packet instanceof Channel.QuickPackets ? ((Channel.QuickPackets) packet).packets : new Packet[]{(Packet) packet};
        Intent result = new Intent();
        Users.subscribes(packets, new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                // pay_state 1 tells the caller the subscription succeeded and 2 that the payment
                // went through but subscribing failed.
                result.putExtra("pay_state", 1);
                if (getActivity() != null)
                    getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                // Refreshes the shared data after subscribing; its callbacks are empty, so the
                // outcome of the refresh is not shown.
                DataMain.instance().loadLightData(new DataMain.Loader() {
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
            }

            @Override
            public void onError(int code, Message message) {
                result.putExtra("pay_state", 2);
                if (getActivity() != null)
                    getActivity().setResult(ActivityResult.hide_dialog.index(), result);
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Ignored once the fragment is detached. Failure also records a pay_error metric, and focus
     * moves to the close button.
     */
    private void showResult(boolean ok) {
        if (getActivity() == null) return;
        if (!ok) Metrics.event("pay_error", 0);
        mMainView.findViewById(R.id.progress).setVisibility(View.GONE);
        String text = ok ? getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price))
                : getString(R.string.payment_phone_message_error);
        mMessage.setText(text);
        mMainView.findViewById(R.id.settings_cancel).requestFocus();
    }
}
