/*
 * A phone-number entry screen for login: digits come from an on-screen keypad or from hardware
 * number keys, are shown through a mask, and are submitted with the next button. Only the typed
 * digits are kept, in mValue, without the prefix. onEvent edits mValue, then enableState enables
 * the next button when the length equals the required count, and showText redraws both text views.
 * The required count is the number of '*' characters in the provider's phoneMask when
 * use_provider_mask is set and a mask exists, and phone_len_mask otherwise. On a valid submit,
 * enterPhone either updates the current user's phone or raises EnterPhone.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoginPhoneFragment extends Base24hFragment {
    private static final String TAG = "LoginPhoneFragment";
    /**
     * Typed digits only, without mPref; every length check against the required count uses this
     * string.
     */
    private String mValue = "";
    /**
     * Loaded from phone_pref in onCreateView; it is prepended in getPhone and removed from the
     * saved number.
     */
    private String mPref = "";
    private RecyclerView mNumsButton;
    private ApiViewAdapter<?> mNumsAdapter;
    /**
     * Static, so it outlives fragment instances: the first creation is logged as a page view, and
     * later ones as a return.
     */
    private static boolean login_phone = false;
    private TextView mTextView;
    private TextView mTextView2;
    /**
     * Per instance, so the add_char metric is sent only for the first digit added.
     */
    private boolean addChar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * With a provider mask in use, it returns the digits left after GlobalVar.maskedText fills the
     * mask with mValue. If the length does not match, it shows an error alert and falls through to
     * the plain prefix-plus-digits result.
     */
    public String getPhone() {
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask)) {
            if (Users.network.provider!=null && Users.network.provider.phoneMask != null) {
                int min = maxLen();
                if (mValue.length() != min) {
                    DialogTools.alert(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone),
                            (dialog, which) -> {
                            });
                } else return GlobalVar.maskedText(Users.network.provider.phoneMask, mValue, '*').replaceAll("[^0-9]+", "");
            }
        }
        return mPref + mValue;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_phone, container, false);
        init();
        if (login_phone)
            Metrics.back("login_phone", String.valueOf(init_count++));
        else {
            Metrics.page("login_phone", String.valueOf(init_count++));
            login_phone = true;
        }

        ((TextView) mMainView.findViewById(R.id.mainTitle)).setText(R.string.login_title);
        mPref = getString(R.string.phone_pref);

        mTextView = (TextView) mMainView.findViewById(R.id.value);
        mTextView2 = (TextView) mMainView.findViewById(R.id.value2);
        // The stored number includes the prefix, so the first mPref.length() characters are cut
        // off without being compared. With a two-character prefix, a saved "+79001234567" becomes
        // "9001234567". A stored value shorter than the prefix is kept unchanged.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");
        if (mPref.length() <= mValue.length())
            mValue = mValue.substring(mPref.length());

        mNumsButton = (RecyclerView) mMainView.findViewById(R.id.numsButton);
        // The layout manager depends on the widget subclass: one horizontal row, or a three-column
        // grid.
        if (mNumsButton instanceof ListHorizontal) {
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            mNumsButton.setLayoutManager(layoutManager);
        }
        if (mNumsButton instanceof Grid) {
            GridLayoutManager layoutManager
                    = new GridLayoutManager(getActivity(), 3);
            mNumsButton.setLayoutManager(layoutManager);
        }

        // Key ids are set so that each digit key's id equals its digit: index+1 for "1"–"9", 0 for
        // "0". The "<" key gets -1, and the click handler treats any negative id as delete.
        String[] names = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};
        Simple[] adItems = new Simple[names.length];
        for (int i = 0; i < adItems.length; i++) {
            // The anonymous subclass makes getId return the id field assigned just below.
            adItems[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            adItems[i].name = names[i];
            adItems[i].id = i + 1;
            if (names[i].equals("0")) adItems[i].id = 0;
            if (names[i].equals("<")) adItems[i].id = -1;

        }

        mNumsAdapter = new ApiViewAdapter<>(adItems, (view, item, focusType) -> {
            // A click on a view that is not selected first moves focus; if updateFocus reports a
            // change, the event stops there and does not type anything.
            if (!view.isSelected()){
                if (mNumsAdapter.updateFocus())
                    return;
            }
            if (focusType == FocusType.click) {
                if (item.getId() >= 0)
                    action("addChar", item.getId());
                else
                    action("delChar", item.getId());
            }
        }, NumberHolders.class, (int) adItems[8].getId(), true);
        // A long press clears everything only on the delete key (id -1). Returning false for other
        // keys leaves the long press unhandled.
        mNumsAdapter.setOnLongClickListener(holder -> {
            if (holder.getItemId() == -1){
                action("delCharAll", 0);
                return true;
            }
            return false;
        });

        mNumsButton.setAdapter(mNumsAdapter);

        if (mMainView.findViewById(R.id.skipButton) != null){
            // When the activity was opened with enter_phone, the skip button reads as cancel; exit
            // then finishes the activity instead of confirming an app exit.
            if (getActivity()!=null && getActivity().getIntent().getBooleanExtra("enter_phone", false))
                ((TextView)mMainView.findViewById(R.id.skipButton)).setText(R.string.bt_cancel);
            mMainView.findViewById(R.id.skipButton).setOnClickListener(v ->
                    exit()
            );
        }

        if (mMainView.findViewById(R.id.skipButton) != null)
            mMainView.findViewById(R.id.skipButton).setOnClickListener(v ->
                    exit()
            );
        mMainView.findViewById(R.id.nextButton).setOnClickListener(v -> {
            // The mask case checks the typed digit count against the '*' count. The other cases
            // check the digit-only number, prefix included, against phone_len_mask plus the prefix
            // length. For example, phone_len_mask 10 with prefix "7" requires 11 digits.
            String phone = getPhone().replaceAll("[^0-9]+", "");

            if (getResources().getBoolean(R.bool.use_provider_mask)) {
                if (Users.network.provider!=null && Users.network.provider.phoneMask != null) {
                    int min = maxLen();
                    if (mValue.length() != min) {
                        DialogTools.alert(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone),
                                (dialog, which) -> {
                                });
                    } else {
                        phone = (GlobalVar.maskedText(Users.network.provider.phoneMask, mValue, '*')).replaceAll("[^0-9]+", "");
                        enterPhone(phone);
                    }
                } else {
                    if (phone.length() != getResources().getInteger(R.integer.phone_len_mask) + mPref.length()) {
                        DialogTools.alert(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone),
                                (dialog, which) -> {
                                });
                    } else {
                        enterPhone(phone);
                    }

                }
            } else {
                if (phone.length() != getResources().getInteger(R.integer.phone_len_mask) + mPref.length()) {
                    DialogTools.alert(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone),
                            (dialog, which) -> {
                            });
                } else
                    enterPhone(phone);
            }

        });

        showText();
        enableState();
        return mMainView;
    }

    /**
     * In the enter_phone flow with a logged-in user, the phone is updated on the server. Success
     * raises newUser, and failure still raises EnterPhone. Otherwise a metric is logged and
     * EnterPhone is raised directly.
     */
    private void enterPhone(String phone){
        if (getActivity().getIntent().getBooleanExtra("enter_phone", false) && Users.user!=null){
            Users.user.updatePhone(phone, new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    action("newUser", 0);
                }


                @Override
                public void onError(int error, Message msg) {
                    action("EnterPhone", 0);
                }
            });
        }
        else {
            Metrics.event("enter_phone", 0);
            action("EnterPhone", 0);
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        // The button state is reapplied, because the provider mask may have become available since
        // the view was built.
        enableState();
    }


    @Override
    public boolean focus() {
        if (mMainView!=null){
            mMainView.requestFocus();
        }
        // The required length is chosen the same way as in enableState, so focus lands where that
        // method expects.
        int min = getResources().getInteger(R.integer.phone_len_mask);
            if (getResources().getBoolean(R.bool.use_provider_mask)) {
                if (Users.network.provider!=null && Users.network.provider.phoneMask != null)
                    min = maxLen();
            }
        // An incomplete number focuses the keypad. A complete one focuses the next button and
        // returns that request's result.
        if (mValue.length() != min) {
            if (mNumsButton != null) mNumsButton.requestFocus();
        } else
        if (mMainView.findViewById(R.id.nextButton) != null) {
            return mMainView.findViewById(R.id.nextButton).requestFocus();
        }

        if (mNumsButton != null) {
            // Adapter position 8 holds the "9" key. The method falls through to here whenever it
            // does not return above, and then it returns false.
            RecyclerView.ViewHolder holder = mNumsButton.findViewHolderForAdapterPosition(8);
            if (holder != null) holder.itemView.requestFocus();
        }
        enableState();
        return false;
    }


    /**
     * Nothing happens when the fragment is detached. In the enter_phone flow, the activity
     * finishes with ActivityResult.none; otherwise WinTools.exitConfirm asks before leaving.
     */
    private void exit() {
        if (getActivity() == null)
            return;
        if (getActivity().getIntent().getBooleanExtra("enter_phone", false)) {
            getActivity().setResult(ActivityResult.none.index());
            getActivity().finish();
        }
        else{
            WinTools.exitConfirm();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, so each press acts once. Unhandled keys return false
        // and keep propagating.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                exit();
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    break;
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Android's digit key codes are contiguous, so the offset from KEYCODE_0 is
                    // the digit: KEYCODE_7 - KEYCODE_0 = 7. The numpad block below works the same
                    // way.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    break;
                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0);
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }


    /**
     * text shows the typed digits, plus the mask literals that come before digits still to be
     * placed. text2 shows the whole mask, with the digits typed so far filling the placeholders.
     */
    private void showText() {
        if (getActivity()==null)
            return;
        String phoneMask=getString(R.string.phone_mask);
        // The placeholder is '0' for the built-in phone_mask and '*' for a provider mask.
        String mask = "0";
        if (getResources().getBoolean(R.bool.use_provider_mask))
            if (Users.network.provider !=null && Users.network.provider.phoneMask != null) {
                phoneMask = Users.network.provider.phoneMask;
                mask = "*";
            }

        StringBuilder text = new StringBuilder();
        StringBuilder text2 = new StringBuilder();

        int j = 0;
        // With mask "(000) 000" and digits "12", text becomes "(12" and text2 becomes "(120) 000".
        // Literals after the last typed digit are left out of text.
        for (int i = 0; i < phoneMask.length(); i++){
            if (phoneMask.charAt(i) == mask.charAt(0)) {
                if (mValue.length() > j) {
                    text2.append(mValue.charAt(j));
                    text.append(mValue.charAt(j++));
                }
                else{
                    text2.append(phoneMask.charAt(i));
                }
            } else {
                text2.append(phoneMask.charAt(i));
                if (mValue.length() > j) {
                    text.append(phoneMask.charAt(i));
                }
            }
        }

        mTextView.setText(text.toString());
        mTextView2.setText(text2.toString());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This is a no-op until onCreateView has set mMainView.
        enableState();
    }

    /**
     * The caller must ensure provider and phoneMask are non-null. A mask "+7 (***) ***" gives 6.
     */
    private int maxLen(){
        int min = 0;
        for (int i = 0; i < Users.network.provider.phoneMask.length(); i++){
            if (Users.network.provider.phoneMask.charAt(i) == '*')
                min++;
        }
        return min;
    }

    private void enableState() {
        if (mMainView == null)
            return;

        int min = getResources().getInteger(R.integer.phone_len_mask);
        if (getResources().getBoolean(R.bool.use_provider_mask))
            if (Users.network.provider!=null && Users.network.provider.phoneMask != null) {
                min = maxLen();
            }


        // Focus is requested only when the button goes from disabled to enabled, so repeated calls
        // with a full number do not take focus away again.
        if (mValue.length() == min) {
            if (!mMainView.findViewById(R.id.nextButton).isEnabled()) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
                mMainView.findViewById(R.id.nextButton).setFocusable(true);
                mMainView.findViewById(R.id.nextButton).requestFocus();
            }
        } else {
            // The button is also made unfocusable so that D-pad navigation skips it while the
            // number is incomplete.
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        }

    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        if (getActivity() == null)
            return;

        // After every case except hideAlertError, the display is redrawn by showText below.
        // Unknown events also reach that redraw.
        switch (event) {
            case "addChar":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
                // The length cap uses the provider mask placeholders when one is in use, otherwise
                // phone_len_mask.
                int cap = getResources().getInteger(R.integer.phone_len_mask);
                if (getResources().getBoolean(R.bool.use_provider_mask) && Users.network.provider!=null && Users.network.provider.phoneMask != null)
                    cap = maxLen();
                // Digits past the cap are dropped. value is 0–9 from the keypad or key handlers,
                // so each append adds exactly one character.
                if (mValue.length() < cap) {
                    mValue = mValue + value;
                }
                enableState();
                break;
            case "delChar":
                // Deleting from an empty value does nothing, and the button state is left as it
                // is.
                if (mValue.length() > 0) {
                    mValue = mValue.substring(0, mValue.length() -1);
                    enableState();
                }
               break;
            case "delCharAll":
                mValue = "";
                enableState();
                break;
            case  "hideAlertError":
                return;
        }

        showText();
    }
}
