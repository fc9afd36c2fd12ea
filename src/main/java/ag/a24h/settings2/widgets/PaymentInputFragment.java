/*
 * Collects a payment amount and enables the Next button only once that amount is above zero. If
 * the layout supplies an EditText, the system keyboard does the typing and dispatchKeyEvent keeps
 * Next in step with the text length. Otherwise a blinking cursor is shown and the fragment builds
 * the value string itself from key events and on-screen keyboard events, and showValue writes the
 * text and sets Next's state. A separate access link switches between two states, and that state
 * decides which settings page a click opens.
 */
package ag.a24h.settings2.widgets;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.KeyboardFragment;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Arrays;

public class PaymentInputFragment extends Base24hFragment {
    protected TextView valueShow   ;
    protected Button btnNext;
    private Button btCancel;
    protected TextView paymentAccess;
    /**
     * Read from a resource in onCreateView; when true, amounts may have two fractional digits and
     * maxValue rises to 8.
     */
    private boolean fractionMoney = false;
    /**
     * Either 1 or 2. It picks the settings page opened on click and the hint text that
     * showAccessFocus shows.
     */
    private int paymentAccessState = 1;
    /**
     * While the access link has focus, these keys flip its state instead of moving focus; the up
     * key is not listed, so it still moves focus.
     */
    private final Integer keys[] = new Integer[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN};
    /**
     * The new value's length must be strictly below this, so 5 allows up to 4 characters and 8
     * allows up to 7.
     */
    protected int maxValue = 5;
    protected String value = "";
    /**
     * Makes sure the add_char metric is sent only once for each fragment instance.
     */
    private boolean addChar = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            fractionMoney = getResources().getBoolean(R.bool.fraction_money);
            // Writes 6 into the host activity's intent when fractional amounts are on, and 2
            // otherwise.
            getActivity().getIntent().putExtra("useNum", fractionMoney ? 6 : 2);
            if (fractionMoney) maxValue = 8;
        }

        mMainView = inflater.inflate(R.layout.fragment_payment_amount, container, false);
        init();
        paymentAccess = mMainView.findViewById(R.id.paymentAccess);

        TextView view = mMainView.findViewById(R.id.value);
        valueShow = view;

        // With a plain TextView, input comes through onEvent and dispatchKeyEvent; with an
        // EditText, the widget handles input and only needs focus.
        if (!(view instanceof EditText)) {
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.tween);
            mMainView.findViewById(R.id.cursor).startAnimation(a);
        } else {
            (valueShow).requestFocus();
        }

        btnNext = mMainView.findViewById(R.id.btnNext);
        // Next stays disabled and out of focus order until a positive amount exists.
        btnNext.setEnabled(false);
        btnNext.setFocusable(false);
        btCancel = mMainView.findViewById(R.id.btnExit);
        btCancel.setOnClickListener(view1 -> getActivity().finish());

        btnNext.setOnClickListener(view1 -> pay(getResources().getBoolean(R.bool.use_save_card)));

        initPaymentAccess();
        return mMainView;
    }

    private void initPaymentAccess() {
        paymentAccess.setOnClickListener(view -> {
            // State 1 opens page 602, and any other state opens 603.
            int page = paymentAccessState == 1 ? 602 : 603;
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", page);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        // Consumes only ACTION_DOWN of the listed keys, so each press flips the state once; the
        // matching key-up events pass through.
        paymentAccess.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && Arrays.asList(keys).contains(i)) {
                showAccessFocus();
                return true;
            }
            return false;
        });
        // Gaining focus sets state 2, and showAccessFocus then flips it to 1 and shows the second
        // hint text. Losing focus restores the base text but leaves the state unchanged.
        paymentAccess.setOnFocusChangeListener((view, b) -> {
            if (b) {
                paymentAccessState = 2;
                showAccessFocus();
            } else {
                Spanned str = Html.fromHtml(getString(R.string.settings_payment_access));
                paymentAccess.setText(str);
            }
        });
    }

    /**
     * Flips the state and shows the matching hint: 1 becomes 2 with the third text, and 2 becomes
     * 1 with the second text. Below API N the "_old" strings are used, parsed by HtmlCompat, and a
     * LinkMovementMethod makes their links clickable.
     */
    protected void showAccessFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Spanned str = Html.fromHtml(getString(R.string.settings_payment_access2), 0);
            if (paymentAccessState == 1) {
                paymentAccessState = 2;
                str = Html.fromHtml(getString(R.string.settings_payment_access3), 0);
            } else {
                paymentAccessState = 1;
            }
            paymentAccess.setText(str);
        } else {
            Spanned str = HtmlCompat.fromHtml(getString(R.string.settings_payment_access2_old), 0);
            if (paymentAccessState == 1) {
                paymentAccessState = 2;
                str = HtmlCompat.fromHtml(getString(R.string.settings_payment_access3_old), 0);
            } else {
                paymentAccessState = 1;
            }
            paymentAccess.setMovementMethod(LinkMovementMethod.getInstance());
            paymentAccess.setText(str);
        }
    }

    /**
     * Enables Next and retries requestFocus every 10 ms until Next holds focus. Starting from 0,
     * it makes at most 100 attempts, about one second, before n reaches 100 and it stops.
     */
    private void focusedSubmit(int n) {
        if (n == 100) return;
        btnNext.setEnabled(true);
        btnNext.setFocusable(true);
        Log.i(TAG, "focus:" + n);
        if (btnNext.isFocused() || btnNext.requestFocus()) {
        } else {
            new Handler().postDelayed(() -> focusedSubmit(n + 1), 10);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the EditText path, Next only needs non-empty text; it does not check for a positive
        // value.
        if (valueShow instanceof EditText) {
            boolean b = super.dispatchKeyEvent(event);
            btnNext.setEnabled(valueShow.getText().length() > 0);
            btnNext.setFocusable(valueShow.getText().length() > 0);
            return b;
        }
        boolean b = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // On key-down, digits 0–9 or Delete go to action as "keyPressMain" with the key code,
            // and focus then moves to Next.
            if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9 || event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                action("keyPressMain", event.getKeyCode());
                focusedSubmit(0);
                b = true;
            }

            // Down jumps to Next only when Next is focusable and focus is not already on Next,
            // Cancel or the access link.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && btnNext.isFocusable() && !btnNext.isFocused() && !btCancel.isFocused() && !mMainView.findViewById(R.id.paymentAccess).isFocused()) {
                btnNext.requestFocus();
                return true;
            }
        }
        // Keys this method did not consume go to the superclass, and its result is returned.
        if (!b) if (!super.dispatchKeyEvent(event)) return false;
        return true;
    }

    @Override
    public void onEvent(String name, long event, Intent intent) {
        KeyboardFragment.KeyView k;
        switch (name) {
            case "keyPressCode":
                if (event >= KeyEvent.KEYCODE_0 && event <= KeyEvent.KEYCODE_9) {
                    focusedSubmit(0);
                }
                break;

            // A long press on Delete clears the whole amount.
            case "longInputKey":
                k = (KeyboardFragment.KeyView) intent.getSerializableExtra("obj");
                if (k != null && k.code == KeyEvent.KEYCODE_DEL) {
                    value = "";
                    showValue();
                }
                break;

            case "inputKey":
                k = (KeyboardFragment.KeyView) intent.getSerializableExtra("obj");
                if (k != null) {
                    if (k.code == KeyEvent.KEYCODE_DEL) {
                        // Delete on an empty value leaves it empty.
                        if (value.length() > 0)
                            value = value.substring(0, value.length() - 1);
                    } else {
                        // a second separator, or a separator before any digit, is ignored
                        if (k.code == KeyEvent.KEYCODE_COMMA && (value.isEmpty() || value.contains(k.showValue()))) break;
                        String new_value = value + k.showValue();
                        // With maxValue 5, "1234" plus one more character makes length 5, which is
                        // not below 5, so it is dropped.
                        if (new_value.length() < maxValue) {
                            if (fractionMoney) {
                                // The value formatted with two decimals must be at least as long
                                // as the raw text. "1234" becomes "1234.00" and passes, while
                                // three fractional digits give a raw text longer than its
                                // formatted form and are rejected.
                                if (String.format("%.2f", Float.parseFloat(new_value)).length() >= new_value.length())
                                    value = new_value;
                            } else
                                value = new_value;
                        }
                        if (!addChar) {
                            addChar = true;
                            Metrics.event("add_char", init_count);
                        }
                    }
                    // Runs even when the character was rejected, so the display and Next state
                    // stay current.
                    showValue();
                }
                break;
        }
    }

    /**
     * The length check short-circuits before parsing, so an empty value never gets parsed. "0" and
     * "0.00" keep Next disabled.
     */
    protected void showValue() {
        if (fractionMoney) {
            btnNext.setEnabled(value.length() > 0 && Float.parseFloat(value) > 0);
            btnNext.setFocusable(value.length() > 0 && Float.parseFloat(value) > 0);
        } else {
            btnNext.setEnabled(value.length() > 0 && Integer.parseInt(value) > 0);
            btnNext.setFocusable(value.length() > 0 && Integer.parseInt(value) > 0);
        }
        valueShow.setText(value);
    }

    /**
     * Next calls this with the use_save_card resource flag.
     */
    protected void pay(boolean saveCard) {

    }
}
