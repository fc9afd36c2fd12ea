/*
 * Runs a card payment inside a WebView. startPayment loads a local payment.html page, asks the
 * first account for pay info, hands the returned URL to a JavaScript bridge and keeps calling the
 * page's startPayment() until the page reports that it has started. The page then reports back
 * through the bridge's submit, error, success and callReturn callbacks, and navigated URLs are
 * also matched against fixed success and failure paths. Both routes lead to confirmPayment, which
 * polls the transaction status when a transaction exists; payOk then subscribes any packet from
 * the intent and sets the activity result. Back key presses go through exit, which asks for
 * confirmation while a packet payment is unfinished.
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
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

public class PaymentCardFragment extends Base24hFragment implements PaymentJSInterface.PaymentCard {
    private static final String TAG = PaymentCardFragment.class.getSimpleName();
    private WebView wb;
    private PaymentJSInterface paymentJSInterface;
    /**
     * Reset to false each time new pay info loads; submit uses it to tell a repeated submission
     * from the first one.
     */
    private boolean transactionSubmit = false;

    public void setTransactionSubmit(boolean transactionSubmit) {
        this.transactionSubmit = transactionSubmit;
    }

    private Users.Account.PayForms payForms;

    private TextView mMessage;


    /**
     * Set by payOk; once true, exit closes the activity without asking for confirmation.
     */
    private boolean paymentComplete = false;

    /**
     * Rounded to two decimals in onCreateView, sent to loadPayInfo and shown in the success
     * message.
     */
    protected float price = 0.0f;

    private ProgressBar progressBar;
    /**
     * True while the exit confirmation dialog is open, so a further back press does not open a
     * second one; the dialog's click handler clears it.
     */
    private boolean showExit = false;
    /**
     * Makes transaction_add_char fire at most once per fragment, on the first key press after a
     * transaction exists.
     */
    private boolean addChar = false;
    private boolean isSavedCard;


    /**
     * Called from page JavaScript through the bridge, so view changes are posted to the UI thread;
     * the progress bar hides itself after 5 seconds even if no other callback arrives.
     */
    @Override
    public void submit() {
        if (transactionSubmit)
            Metrics.event("transaction_submit_double", transaction.id);
        else
            Metrics.event("transaction_submit", transaction.id);
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 5000);
            });
    }

    /**
     * Switches to the error state and offers a restart: a callback value of 0 runs startPayment
     * again, which requests a new transaction, and any other value only records a cancel metric.
     */
    @Override
    public void error() {
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
            });
        Metrics.event("transaction_error", transaction.id);
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                showError();
                progressBar.setVisibility(View.GONE);
                DialogTools.confirm(getString(R.string.payment_error_title),
                        getString(R.string.payment_error_message),
                        getString(R.string.payment_error_cancel), getString(R.string.payment_error_continue),
                        (dialog, which) -> {
                            if (which == 0) {
                                Metrics.event("transaction_restart", transaction.id);
                                startPayment();
                            } else Metrics.event("transaction_error_cancel", transaction.id);
                        });
                // The positive button is looked up after 100 ms and only focused if it exists by
                // then, so the remote's OK lands on it.
                Dialog dialog = DialogTools.getAlertDialog();
                if (dialog instanceof AlertDialog)
                    new Handler().postDelayed(() -> {
                        Button btn = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                        if (btn != null)
                            btn.requestFocus();
                    }, 100);
            });
    }

    /**
     * Closes the host activity, which returns whatever result was last set: hide_dialog from
     * onCreateView, or the intent set by payOk.
     */
    @Override
    public void callReturn() {
        Metrics.event("transaction_return", transaction.id);
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                getActivity().finish();
            });
    }

    /**
     * Same success handling as the URL checks in checkUrl, run on the UI thread because the bridge
     * call comes from JavaScript.
     */
    @Override
    public void success() {
        Metrics.event("transaction_success", transaction.id);
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.settings_cancel).requestFocus();
                confirmPayment();
            });
    }

    /**
     * Set from each pay info load. While it is null, confirmPayment skips status polling and calls
     * payOk directly.
     */
    protected Users.Account.Transaction transaction;

    /**
     * Keeps all navigation inside this WebView. Both overloads load the URL themselves and return
     * true, so no other app handles it, then pass the URL to checkUrl.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            Log.i(TAG, "load:" + url);
            checkUrl(url);
            return true;
        }

    }

    /**
     * The checks are independent, so a URL that contains several of these fragments triggers each
     * matching action. Combined with the success() callback, this means confirmPayment can run
     * more than once for one payment.
     */
    private void checkUrl(String url) {
        if (getActivity() == null)
            return;
        Log.i(TAG, "result:" + url);

        if (url.contains("/form/success.html")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            confirmPayment();
        }
        if (url.contains("/form/error.html")) {
            showError();
        }
        if (url.contains("/fail")) {
            showError();
        }

        if (url.contains("form24htv/ok/")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            confirmPayment();
        }
        if (url.contains("/result.cfm")) {
            mMainView.findViewById(R.id.paymentResult).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.settings_cancel).requestFocus();
            confirmPayment();
        }
    }

    /**
     * When a transaction exists, its server status decides the outcome; otherwise success is taken
     * from the page or URL alone.
     */
    private void confirmPayment() {
        if (transaction != null)
            payStatus();
        else payOk();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any RuntimeException during setup replaces the view with an empty one and finishes the
        // activity with the error_web_form result.
        try {
            mMainView = inflater.inflate(R.layout.fragment_payment_card, container, false);
            wb = mMainView.findViewById(R.id.wb);
            progressBar = mMainView.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            mMessage = mMainView.findViewById(R.id.messageText);
            wb.setWebViewClient(new MyWebViewClient());
            wb.getSettings().setJavaScriptEnabled(true);
            wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            init();

            if (getActivity() != null) {
                // The default result is hide_dialog, so leaving before payOk still reports that to
                // the caller.
                getActivity().setResult(ActivityResult.hide_dialog.index());
                price = getActivity().getIntent().getFloatExtra("price", 0f);
                // Rounds to cents: 199.999 gives Math.round(19999.9) = 20000, which becomes 200.0
                // after dividing by 100.
                price = Math.round(price * 100f) / 100f;
                Log.i(TAG, "price: " + price);
                isSavedCard = getActivity().getIntent().getBooleanExtra("payment_subscribe", false);
                isSavedCard = getResources().getBoolean(R.bool.save_bank_card);

                payForms = (Users.Account.PayForms) getActivity().getIntent().getSerializableExtra("payForms");

                // Payment starts only if the intent carries pay forms and a user with accounts is
                // loaded; otherwise only the initial progress bar is shown.
                if (payForms != null && Users.user != null && Users.user.accounts != null)
                    startPayment();

                mMainView.findViewById(R.id.settings_cancel).setOnClickListener(view -> {
                    Metrics.event("press_ok", 0);
                    exit();
                });
            }
        } catch (RuntimeException ex) {
            mMainView = new View(getContext());
            if (getActivity() != null) {
                getActivity().setResult(ActivityResult.error_web_form.index());
                getActivity().finish();
            }
        }
        return mMainView;
    }

    /**
     * Confirmation is asked only for a packet purchase that has not completed. In the dialog, the
     * negative button finishes the activity, and any other choice records a back-page metric.
     */
    private void exit() {
        if (getActivity() == null) return;
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (!paymentComplete && packet != null) {
            Metrics.page("exit_confirm", 0);
            DialogTools.confirm(getString(R.string.cancel_payment_tile),
                    getString(R.string.cancel_payment_message),
                    getString(R.string.cancel_payment_message_cancel), getString(R.string.cancel_payment_message_ok),
                    (dialog, which) -> {
                        showExit = false;
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (getActivity() != null)
                                getActivity().finish();
                        } else Metrics.backPage(0);
                    });
            if (DialogTools.getAlertDialog() != null)
                DialogTools.getAlertDialog().setOnCancelListener(e -> Metrics.backPage(0));
            showExit = true;
        } else
            getActivity().finish();

    }

    /**
     * Calls the page's startPayment() every 100 ms until the page calls setStart on the bridge,
     * because the page may still be loading when the pay URL arrives. Polling stops once the
     * fragment is detached.
     */
    protected void jsStartPayment() {
        if (getActivity() == null) return;
        if (paymentJSInterface.isStart) return;
        wb.loadUrl("javascript:startPayment()");
        new Handler().postDelayed(this::jsStartPayment, 100);
    }

    /**
     * Can run again from the error dialog. Each run builds a new bridge whose isStart is false,
     * reloads the page and requests a new transaction.
     */
    private void startPayment() {

        progressBar.setVisibility(View.VISIBLE);
        wb.setWebViewClient(new MyWebViewClient());
        wb.getSettings().setJavaScriptEnabled(true);
        wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        paymentJSInterface = new PaymentJSInterface(this);
        wb.addJavascriptInterface(paymentJSInterface, "android");

        // The page's initial zoom follows the app's screen scaling of 100.
        int scale = GlobalVar.scaleVal(100);
        Log.i(TAG, "web_scale:" + scale);
        wb.setInitialScale(scale);
        wb.loadUrl("file:///android_asset/html/payment.html");

        mMainView.findViewById(R.id.done).setVisibility(View.GONE);
        mMessage.setText("");
        mMessage.setPadding(0, 0, 0, 0);

        // Always uses the first account.
        Users.user.accounts[0].loadPayInfo(payForms, price, isSavedCard, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(Users.Account.PayInfo item) {
                setTransactionSubmit(false);
                transaction = item.transaction;
                Metrics.event("transaction_start", transaction.id);

                Log.i(TAG, "url:" + item.url);
                paymentJSInterface.setPaymentUrl(item.url);
                // Clears cache and history so a restarted payment does not reuse the previous form
                // or navigate back into it.
                wb.clearCache(true);
                wb.clearHistory();
                wb.computeScroll();
                wb.setVisibility(View.VISIBLE);
                jsStartPayment();

                new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });

    }

    /**
     * Polls once a second while the status is in_progress or the request fails, with no limit on
     * attempts. complete leads to payOk, error leads to showError, and any other status stops
     * polling without changing the view.
     */
    protected void payStatus() {
        transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction one) {
                Log.i(TAG, "one.status:" + one.status);
                switch (one.status) {
                    case "complete":
                        payOk();
                        break;
                    case "in_progress":
                        new Handler().postDelayed(() -> payStatus(), 1000);
                        break;
                    case "error":
                        showError();
                        break;
                }
            }

            @Override
            public void onError(int code, Message message) {
                new Handler().postDelayed(() -> payStatus(), 1000);
            }
        });
    }

    /**
     * Replaces the WebView with a warning icon and an error text pushed down by a scaled 120-pixel
     * top padding.
     */
    private void showError() {
        Metrics.event("pay_error", 0);
        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        if (mMainView.findViewById(R.id.done) != null) {
            mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
            ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
        wb.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.payment_phone_message_error));
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * The intent's packet is either QuickPackets holding several packets or a single Packet. Both
     * are subscribed: pay_state is 1 on success and 2 on failure. After a success, the result is
     * set again once light data has reloaded or failed.
     */
    private void payOk() {
        Metrics.event("pay_ok", 0);
        if (getActivity() == null) return;
        wb.setVisibility(View.GONE);
        paymentComplete = true;
        DataObject packet = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
        if (packet != null) {
            Packet[] packets;
            if (packet instanceof Channel.QuickPackets)
                packets = ((Channel.QuickPackets) packet).packets;
            else packets = new Packet[]{(Packet) packet};
            Intent intent = new Intent();
            Users.subscribes(packets, new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] subscriptions) {
                    intent.putExtra("pay_state", 1);
                    if (getActivity() != null)
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                    DataMain.instance().loadLightData(new DataMain.Loader() {
                        @Override
                        public void onLoad() {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), intent);

                        }

                        @Override
                        public void onInfo(String msg) {
                            GlobalVar.GlobalVars().action("showAlertInfo", 0, new Message(new Message.Error(msg)));
                        }

                        @Override
                        public void onError(int error, Message msg) {
                            if (getActivity() != null)
                                getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        }

                    });
                }

                @Override
                public void onError(int error, Message msg) {
                    intent.putExtra("pay_state", 2);
                    if (getActivity() != null) {
                        getActivity().setResult(ActivityResult.hide_dialog.index(), intent);
                        if (msg != null)
                            Toasty.info(getActivity(), msg.error.message).show();
                    }
                }
            });
            // Runs right away and does not wait for the subscription, so the success message
            // appears before the subscription result.
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        } else {
            if (mMainView.findViewById(R.id.done) != null) {
                mMainView.findViewById(R.id.done).setVisibility(View.VISIBLE);
                ((ImageView) mMainView.findViewById(R.id.done)).setImageDrawable(getResources().getDrawable(R.drawable.done));
            }
            wb.setVisibility(View.GONE);
            mMessage.setText(getString(R.string.payment_phone_message_ok, PropertyWrapper.amount(price)));
        }
        mMessage.setPadding(0, GlobalVar.scaleVal(120), 0, 0);
    }

    /**
     * Only key-down events are handled here; key-up events go straight to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (!addChar)
                if (transaction != null) {
                    addChar = true;
                    Metrics.event("transaction_add_char", transaction.id);
                }
            // Back opens exit at most once while its dialog is shown; other keys fall through to
            // the default handling.
            if (GlobalVar.isBack(event) && !showExit && getActivity() != null) {
                getActivity().runOnUiThread(this::exit);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
