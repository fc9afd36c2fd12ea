/*
 * Lets the user type a numeric login code with an on-screen keypad or hardware digit keys, shows
 * it over a mask, and enables the next button only when the length is in range. onCreateView
 * builds the screen: the message for the current auth type, an eleven-button keypad and the button
 * listeners. Input is passed on as the action names addChar, delChar and delCharAll, which are the
 * strings onEvent handles by editing mValue. After each edit, onEvent calls enableState and then
 * showText, which redraws both text views and saves mValue under "code_value"; the restore_state
 * event reads that value back. The resend button counts down one minute from the activity's send
 * time by calling afterSending again every second.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LoginCodeFragment extends Base24hFragment {
    private static final String TAG = "LoginCodeFragment";
    private TextView mTextView, mTextView2;
    /**
     * Raw typed digits with no mask or padding; onEvent is the only place that edits it, and its
     * length is checked against app_code_len and app_code_len_min.
     */
    private String mValue = "";
    /**
     * Replaced in onCreateView by the app_code string resource, so this literal is only the value
     * before the view exists.
     */
    private String mMask = "000 000";
    /**
     * When true, showTextValue left-pads the digits with zeros up to app_code_len; set from
     * app_code_align being above zero.
     */
    private boolean bAlign = false;
    protected long timeStart = 0; // время создания вида
    protected int res = R.layout.fragment_login_code;
    private RecyclerView mNumsButton;
    private ApiViewAdapter mNumsAdapter;
    /**
     * Records what closed the screen: "2" for the on-screen back button, or the key code of a
     * hardware back key.
     */
    String back = "";
    private Button nButtonSend;
    /**
     * Static, so it is shared by every instance: the first view built reports a page metric, and
     * every later one reports a back metric.
     */
    private static boolean login_code = false;

    public static LoginCodeFragment instance() {
        return new LoginCodeFragment();
    }

    /**
     * Set on the first typed digit so the add_char metric is sent once per fragment instance.
     */
    private boolean addChar = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as mValue survive
        // without being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both branches increase init_count, so each view creation reports a new count.
        if (login_code)
            Metrics.back("login_code", String.valueOf(init_count++));
        else {
            Metrics.page("login_code", String.valueOf(init_count++));
            login_code = true;
        }

        mMainView = inflater.inflate(res, container, false);
        timeStart = System.currentTimeMillis();
        ((TextView) mMainView.findViewById(R.id.mainTitle)).setText(R.string.login_code_title);
        mTextView = (TextView) mMainView.findViewById(R.id.value);
        mTextView2 = (TextView) mMainView.findViewById(R.id.value2);

        if (getResources().getBoolean(R.bool.use_scale))
            mMainView.findViewById(R.id.textPhone).getLayoutParams().width = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_code_width));

        init();
        Log.i(TAG, getResources().getString(R.string.login_code));
        // The enter_phone intent extra overrides the default title set a few lines above.
        if (getActivity().getIntent().getBooleanExtra("enter_phone", false) && mMainView.findViewById(R.id.mainTitle) != null)
            ((TextView) mMainView.findViewById(R.id.mainTitle)).setText(R.string.enter_title);
        String value = GlobalVar.GlobalVars().getPrefStr("phone24h");

        bAlign = getResources().getInteger(R.integer.app_code_align) > 0;
        mMask = getString(R.string.app_code);
        mTextView2.setText(mMask);
        switch (GlobalVar.GlobalVars().getAuthType()) {
            case phone: {
                // With a phone number of fewer than eight characters, or none saved, the code
                // message keeps its layout text.
                if (value != null && value.length() >= 8) {
                    String halfnumber;
                    String mask = getString(R.string.phone_mask_text);
                    char repl = '0';
                    // A provider mask is used only when the resource flag allows it and the
                    // provider supplies one; the replacement character then changes from '0' to
                    // '*'.
                    if (getResources().getBoolean(R.bool.use_provider_mask) && Users.network.provider != null && Users.network.provider.phoneMask != null) {
                        mask = Users.network.provider.phoneMask;
                        repl = '*';
                    }
                    halfnumber = GlobalVar.maskedText(mask, value, repl);
                    if (getActivity() != null) {
                        String message = getActivity().getResources().getString(R.string.login_code, halfnumber);
                        ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(message);
                    }
                }
            }
            break;
            case login: {
                // For login auth the saved value is shown through the app_auth_mask instead of the
                // phone mask.
                value = getAuthShowText(value);
                if (getActivity() != null) {
                    String message = getActivity().getResources().getString(R.string.login_password, value);
                    ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(message);
                }
            }
        }
        mNumsButton = (RecyclerView) mMainView.findViewById(R.id.numsButton);
        if (mNumsButton instanceof ListHorizontal) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            mNumsButton.setLayoutManager(layoutManager);
        }
        if (mNumsButton instanceof Grid) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            mNumsButton.setLayoutManager(layoutManager);
        }

        // Builds eleven keypad items whose ids are the digit values, so pressing "7" gives id 7
        // and addChar appends "7"; "0" gets id 0 and the delete key "<" gets -1.
        Simple[] cc = new Simple[11];
        String[] names = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};
        for (int i = 0; i < cc.length; i++) {
            cc[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            cc[i].name = names[i];
            cc[i].id = i + 1;
            if (names[i].equals("0"))
                cc[i].id = 0;
            if (names[i].equals("<"))
                cc[i].id = -1;
        }
        mNumsAdapter = new ApiViewAdapter<>(cc, (v, obj, fr) -> {
            if (!v.isSelected() && mNumsAdapter.updateFocus())
                return;
            // The else pairs with the inner if, so a click on id -1 deletes one digit; focus
            // changes and other event types do nothing here.
            if (fr == FocusType.click)
                if (obj.getId() >= 0)
                    action("addChar", obj.getId());
            else
                action("delChar", obj.getId());
        }, NumberHolders.class, (int) cc[0].getId(), true);

        mNumsAdapter.setOnLongClickListener(el -> {
            // A long press on the delete key (id -1) clears the whole code; returning false for
            // other keys leaves their long press unhandled.
            if (el.getItemId() == -1) {
                action("delCharAll", 0);
                return true;
            }
            return false;
        });

        mNumsButton.setAdapter(mNumsAdapter);
        mMainView.findViewById(R.id.btnBack).setOnClickListener(v -> {
            back += "2";
            exit();
        });


        nButtonSend = ((Button) mMainView.findViewById(R.id.btnPassword));

        // Login auth has no code to resend, so the button is hidden and gets no listener.
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login)
            nButtonSend.setVisibility(View.GONE);
        else
            nButtonSend.setOnClickListener(v -> {
                Metrics.event("sendPassword", 0);
                action("sendPassword", 0);
                // Checks again after 100 ms, so a send time recorded after the click can start the
                // countdown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        afterSending();
                    }
                }, 100);
            });


        mMainView.findViewById(R.id.nextButton).setOnClickListener(v -> {
            Metrics.event("next", 0);

            action("enter", 0);
        });
        // Sets the next button state for any restored value, starts the countdown if a send is
        // still recent, and draws the masked text.
        enableState();
        afterSending();
        showText();
        return mMainView;
    }

    public String getCode() {
        // Returns the value that showText last saved, not the field mValue.
        return GlobalVar.GlobalVars().getPrefStr("code_value");
    }

    private String getAuthShowText(String value) {
        String mask = getString(R.string.app_auth_mask);
        StringBuilder res = new StringBuilder();

        // When the app_auth_with_zero flag is off, the value is shown unchanged.
        if (!WinTools.getContext().getResources().getBoolean(R.bool.app_auth_with_zero)) {
            return value;
        }

        // Each '0' in the mask takes the next character of value; once value runs out the mask's
        // own '0' stays. Other mask characters are copied as they are, so value "12" with mask
        // "000-00" gives "120-00".
        for (int i = 0, index = 0; i < mask.length(); i++) {
            if (mask.substring(i, i + 1).equals("0")) {
                if (value.length() > index)
                    res.append(value.substring(index, ++index));
                else {
                    res.append(mask.substring(i, i + 1));
                }
            } else {
                res.append(mask.substring(i, i + 1));

                mask.substring(i, i + 1);
            }
        }
        return res.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void afterSending() {
        if (getActivity() != null && getActivity() instanceof Login2Activity) {
            long timeNow = System.currentTimeMillis();
            // nSendTime is treated as a millisecond timestamp of the last send.
            long diff = timeNow - ((Login2Activity) getActivity()).nSendTime;
            Log.i(TAG, "diff:" + diff);
            // While under 60 seconds have passed, the button stays disabled, and this method posts
            // itself again every second until the minute is up or the activity is gone.
            if (diff < 60000) {
                mMainView.findViewById(R.id.btnPassword).setEnabled(false);
                mMainView.findViewById(R.id.btnPassword).setFocusable(false);
                // Shows the whole seconds left, for example a diff of 12400 ms gives round(60 -
                // 12.4) = 48.
                nButtonSend.setText(getString(R.string.message_send_password_repeat, Math.round(60 - (float) diff / 1000)));
                new Handler().postDelayed(() -> afterSending(), 1000);
            } else if (nButtonSend != null) {
                nButtonSend.setText(getString(R.string.message_send_password));
                nButtonSend.setEnabled(true);
                mMainView.findViewById(R.id.btnPassword).setFocusable(true);
            }
        }
    }

    private void exit() {
        Metrics.backPage(0);
        action("backCode", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;

        // Only key-down events are handled, but enableState still runs for key-up events.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                back += String.valueOf(event.getKeyCode());
                exit();
                return true;
            }

            switch (event.getKeyCode()) {
                default:
                    break;

                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    res = true;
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
                    // Android digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives
                    // the digit 7; the numpad block below works the same way from
                    // KEYCODE_NUMPAD_0.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    res = true;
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
                    res = true;
                    break;
            }
        }
        // Runs for every event, handled or not, so the next button matches the current length.
        enableState();
        return res;
    }

    private void showText() {
        StringBuilder res = new StringBuilder();
        StringBuilder res2 = new StringBuilder();
        int i, n;
        // Only mMask is read in the loops below, so mask and mMask are the same string.
        String mask = mMask;
        String number = showTextValue();

        // res: введённые цифры поверх маски
        for (i = 0, n = 0; i < mask.length(); i++) {
            // With mask "000 000" and mValue "12", this loop gives "120 000": typed digits replace
            // the leading zeros and the rest of the mask stays visible.
            if (mask.substring(i, i + 1).equals("0")) {
                if (number.length() > n)
                    res.append(number.substring(n, ++n));
                else
                    res.append(mMask.substring(i, i + 1));
            } else
                res.append(mMask.substring(i, i + 1));
        }
        // res2: только введённые цифры и разделители маски
        for (i = 0, n = 0; i < mask.length(); i++) {
            // The same input gives "12 ": digits for filled positions only, while separators are
            // always added, including the ones after the last typed digit.
            if (mask.substring(i, i + 1).equals("0")) {
                if (number.length() > n)
                    res2.append(number.substring(n, ++n));
            } else
                res2.append(mMask.substring(i, i + 1));
        }

        mTextView.setText(res2.toString());
        mTextView2.setText(res.toString());

        // Saving on every redraw lets restore_state and getCode read the latest value back.
        GlobalVar.GlobalVars().setPrefStr("code_value", mValue);
    }

    // число с учетом выравнивания
    private String showTextValue() {
        String res = mValue;
        int i;
        int len = getResources().getInteger(R.integer.app_code_len);
        if (bAlign) {
            StringBuilder v = new StringBuilder();
            // With app_code_len 6 and mValue "12" this builds "0000" and returns "000012"; when
            // mValue is already that long, no zeros are added.
            for (i = 0; i < len - mValue.length(); i++) {
                v.append("0");
            }
            res = v + mValue;
        }

        return res;
    }

    private void enableState() {
        // The next button is active only when the length is from app_code_len_min to app_code_len
        // inclusive; clickable, enabled and focusable are changed together.
        if (mValue.length() > getResources().getInteger(R.integer.app_code_len)
                || mValue.length() < getResources().getInteger(R.integer.app_code_len_min)) {
            mMainView.findViewById(R.id.nextButton).setClickable(false);
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
            mMainView.findViewById(R.id.nextButton).setFocusable(false);
        } else {
            mMainView.findViewById(R.id.nextButton).setClickable(true);
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
            mMainView.findViewById(R.id.nextButton).setFocusable(true);
        }
    }

    private void restoreFocusState() {
        // Clears selection and focus on every keypad holder now on screen; holders not laid out
        // return null and are skipped.
        for (JObject el : mNumsAdapter.getDataSet()) {
            JViewHolder holder = (JViewHolder) mNumsButton.findViewHolderForItemId(el.getId());
            if (holder != null) {
                if (holder.itemView.isSelected())
                    holder.itemView.setSelected(false);
                holder.focus(false);
            }
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent data) {
        // Nothing is done once the fragment is detached, so the resource and view lookups below
        // are not reached without an activity.
        if (getActivity() == null)
            return;
        switch (action) {
            case "restore_state":
                // Reloads the value that showText saved, then falls through to showText to redraw
                // it.
                mValue = GlobalVar.GlobalVars().getPrefStr("code_value");
                Log.i(TAG, "mValue:" + mValue);
                enableState();
                break;

            case "addChar": {
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char", init_count);
                }
                // Digits beyond app_code_len are dropped without a message.
                if (mValue.length() < getResources().getInteger(R.integer.app_code_len))
                    mValue += String.valueOf(value);
                enableState();
                // When the code is complete, focus moves to the next button and keypad highlights
                // are cleared 100 ms later.
                if (mValue.length() == getResources().getInteger(R.integer.app_code_len)) {
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                    new Handler().postDelayed(() -> restoreFocusState(), 100);
                }
                break;
            }

            case "delChar":
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                enableState();
                break;

            case "delCharAll":
                mValue = "";
                enableState();
                break;

            case "hideAlertError":
                // Returns before showText, so this event leaves the display untouched; any action
                // not listed falls through to a redraw.
                return;
        }
        showText();
    }
}
