/*
 * Collects a promo code and checks it with PromoKeys, then opens a settings page that reports the
 * outcome. Input arrives by one of two paths. When the layout's value view is an EditText, its
 * text is read when the user submits. Otherwise onEvent builds value one on-screen key at a time,
 * and showValue mirrors it. promoCodeCheck runs the check, and for a valid code that needs no
 * confirmation it goes on to PromoKeys.active; each reported outcome starts a settings activity
 * with a page number and finishes this one.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.KeyboardFragment;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

public class PromocodeFragment extends Base24hFragment {

    /**
     * The layout may supply either an EditText or a plain TextView here, and the instanceof tests
     * below choose between typed input and keyboard-built input.
     */
    private TextView valueShow;
    /**
     * Flips once, so the add_char metric is sent only for the first key event this fragment
     * handles.
     */
    private boolean addChar = false;
    /**
     * Starts empty, so promoCodeCheck returns at once until a character has been entered.
     */
    private String value = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode, container, false);
        init();

        valueShow = mMainView.findViewById(R.id.value);
        // A plain TextView has no caret of its own, so a separate cursor view is animated to look
        // like text entry.
        if (!(valueShow instanceof EditText)) {
            Animation animation = AnimationUtils
                    .loadAnimation(getActivity(), R.anim.tween);
            View cursor = mMainView.findViewById(R.id.cursor);
            cursor.startAnimation(animation);
        }
        mMainView.findViewById(R.id.btnExit)
                .setOnClickListener(view -> {
                    if (getActivity() != null) getActivity().finish();
                });

        mMainView.findViewById(R.id.btnNext)
                .setOnClickListener(view -> {
                    promoCodeCheck();
                });

        if (valueShow instanceof EditText) {
            // The uppercase filter and focus request apply only on API 27 and above. On API 30 and
            // above, the English locale is passed so case mapping does not follow the device
            // locale.
            if (Build.VERSION.SDK_INT >= 27) {
                valueShow.setFilters(new InputFilter[]{Build.VERSION.SDK_INT >= 30
                        ? new InputFilter.AllCaps(Locale.ENGLISH) : new InputFilter.AllCaps()});

                valueShow.requestFocus();
            }
        }

        return mMainView;
    }

    private void promoCodeCheck() {
        // With an EditText, the typed text replaces value; on the keyboard path, value was already
        // filled by onEvent.
        if (valueShow instanceof EditText) value = valueShow.getText().toString();
        if (value.length() == 0) return;
        // The code is sent uppercased, matching what the user sees. A valid code that needs
        // confirmation goes to page 401 with the check result. A valid code that does not is
        // activated directly. When check is false, nothing further happens.
        PromoKeys.check(value.toUpperCase(), new PromoKeys.PromoKeysCheckResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysCheckResult obj) {
                if (obj.check) {
                    if (obj.is_need_confirm) {
                        FragmentActivity act = getActivity();
                        if (act != null) {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", 401);
                            intent.putExtra("value", value);
                            intent.putExtra("obj", obj);
                            getActivity().startActivityForResult(intent, 1);
                            getActivity().finish();
                        }
                    } else {
                        // Successful activation opens page 411 with the key id and result, and
                        // failure opens page 412 with the returned message.
                        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                            @Override
                            public void onLoad(PromoKeys.PromoKeysResult obj) {
                                FragmentActivity act = getActivity();
                                if (act != null) {
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    intent.putExtra("key_id", obj.promo_key.id);
                                    intent.putExtra("page", 411);
                                    intent.putExtra("obj", obj);
                                    intent.putExtra("value", value);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int code, Message m) {
                                // A null message skips navigation, which leaves the user on this
                                // screen.
                                if( m == null ) return;
                                FragmentActivity act = getActivity();
                                if (act != null) {
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    intent.putExtra("page", 412);
                                    intent.putExtra("message", m);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }
                        });

                    }
                }
            }

            @Override
            public void onError(int code, Message m) {
                if( m == null ) return;
                FragmentActivity act = getActivity();
                if (act != null) {
                    Intent intent = new Intent(act, ActivityManager.settingsActivity);
                    intent.putExtra("page", 412);
                    intent.putExtra("message", m);
                    getActivity().startActivityForResult(intent, 1);
                    getActivity().finish();
                }
            }

        });
    }

    @Override
    public void onEvent(String event, long code, Intent mess) {
        if ("inputKey".equals(event)) {
            KeyboardFragment.KeyView obj = (KeyboardFragment.KeyView) mess.getSerializableExtra("obj");
            if (obj != null) {
                // Delete on an empty value leaves it empty. Any other key appends its showValue
                // text: "ABC" plus "D" gives length 4 and is kept, but at 15 characters one more
                // makes 16 and is dropped.
                if (obj.code == KeyEvent.KEYCODE_DEL) {
                    if (value.length() > 0) {
                        value = value.substring(0, value.length() - 1);
                    }
                } else {
                    // promo codes are limited to 15 characters
                    String codeEdit = value + obj.showValue();
                    if (codeEdit.length() < 16) value = codeEdit;
                }
                // The display refreshes even when a key was rejected.
                showValue();
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
            }
        }
    }

    private void showValue() {
        // Uppercasing is applied only to the display; value keeps the typed case and is uppercased
        // again when sent.
        valueShow.setText(value.toUpperCase());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are reported as pressCode with their key code, while every event
        // still reaches the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            action("pressCode", event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }
}
