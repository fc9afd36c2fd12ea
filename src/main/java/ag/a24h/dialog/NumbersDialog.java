/*
 * Shows a four-digit code entry dialog over the activity, with an on-screen number keyboard
 * fragment. run() is the only way to create it: it skips the call if one is already showing,
 * closes most other tracked alert dialogs, then shows and registers the new one. Key presses
 * arrive as "inputKey" events and change value, and showValue() mirrors the length as asterisks in
 * four slots. OK passes value to Result.onSubmit and either closes the dialog or clears the entry.
 * The "useNum" intent extra is set to 1 on construction and 0 on dismiss.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.a24h.epg.EpgDialog;
import ag.a24h.widgets.KeyboardFragment;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class NumbersDialog extends EventDialog {
    private static final String TAG = NumbersDialog.class.getCanonicalName();

    /**
     * Shared by all instances. The first show logs 0, the next logs 1, and so on.
     */
    private static long password_count =0;
    /**
     * The keyboard fragment. Key events go to it first.
     */
    private Fragment fragment;

    public interface Result {
        boolean onSubmit(String value);

        void onHide();
    }

    /**
     * Digits entered so far, never more than four.
     */
    private String value = "";
    private TextView t1, t2, t3, t4;
    private Result result;

    /**
     * Makes sure the first "keyPress" event of this dialog is logged only once.
     */
    protected boolean addChar = false;
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_numbers_dialog);
            init();

            // Assumes the host is a FragmentActivity whose layout now holds the keyboard fragment.
            fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.keyboardNumberVal);

            Metrics.page("password_dialog",0);

            Window window = getWindow();
            if (window != null) {
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                window.setBackgroundDrawableResource(R.color.transparent);
            }

            findViewById(R.id.btnCancel).setOnClickListener((v) -> {
                cancel();
            });

            t1 = findViewById(R.id.t1);
            t2 = findViewById(R.id.t2);
            t3 = findViewById(R.id.t3);
            t4 = findViewById(R.id.t4);

            // run() calls setTitle before the views exist. Reapplying the stored title here puts
            // it on screen.
            setTitle(title);

            findViewById(R.id.btnOk).setOnClickListener((v) -> {

                // Without a Result, OK only closes the dialog.
                if (result == null) {
                    dismiss();
                    return;
                }

                // On success, the dialog closes before onHide runs. On failure, the entry is
                // cleared so the user can try again.
                if (result.onSubmit(value)) {
                    Metrics.event("password_ok",0);
                    dismiss();
                    result.onHide();
                } else {
                    Metrics.event("password_error",0);
                    value = "";
                    showValue();
                }

            });

            // D-pad down on the keyboard grid moves focus to OK. Returning false lets the event
            // keep going.
            findViewById(R.id.gridKeyboard).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_DPAD_DOWN) {
                        findViewById(R.id.btnOk).requestFocus();
                    }
                    return false;
                }
            });

        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
            this.dismiss();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean handled = false;
        if (fragment != null) {
            // The keyboard fragment gets the key first, and the dialog handles it only if the
            // fragment does not.
            handled = ((Base24hFragment) fragment).dispatchKeyEvent(keyEvent);
        }
        return handled || super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onEvent(String name, long id, Intent data) {
        super.onEvent(name, id, data);
        switch (name) {
            case "inputKey":
                KeyboardFragment.KeyView keyView = (KeyboardFragment.KeyView) data.getSerializableExtra("obj");
                if (keyView != null) {
                    Log.i(TAG, "inputKey: " + keyView.code);
                    // Delete removes the last digit and does nothing when value is empty.
                    if (keyView.code == KeyEvent.KEYCODE_DEL) {
                        if (value.length() > 0) {
                            value = value.substring(0, value.length() - 1);
                        }
                    } else {
                        String value = this.value + keyView.showValue();

                        // Input past four characters is ignored. For example, "123" plus "4"
                        // becomes "1234" and focus moves to OK, but a further "5" gives "12345",
                        // which is dropped.
                        if (value.length() <= 4) {
                            this.value = value;
                            if (value.length() == 4) {
                                findViewById(R.id.btnOk).requestFocus();
                            }
                        }

                    }
                    showValue();
                }
                break;
            case "keyPress":
                if (!addChar) {
                    addChar = true;
                    Metrics.event("add_char",0);
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        // Removes the keyboard fragment from the activity. Allowing state loss avoids an exception
        // if the activity has already saved its state.
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.keyboardNumberVal);
            if (fragment != null) {
                FragmentTransaction tx = fm.beginTransaction();
                tx.remove(fragment);
                tx.commitAllowingStateLoss();
            }
        }

        ((Activity) activity).getIntent().putExtra("useNum", 0);
        // Clears the "useNum" flag set in the constructor, reports leaving the page, then closes.
        Metrics.backPage(0);
        super.dismiss();
    }

    @Override
    public void show() {
        // Post-increment logs the count from before this show.
        Metrics.event("password",password_count++);
        super.show();
        // Each show starts with an empty entry.
        value = "";
        showValue();

        Handler timerHandler = new Handler();
        // About 10 ms after showing, sends "useNumEnable" with id 1.
        timerHandler.postDelayed(() -> action("useNumEnable", 1L, null), 10);
    }

    /**
     * Fills one slot per entered digit. With value "12", t1 and t2 show "*" while t3 and t4 stay
     * empty.
     */
    private void showValue() {
        if (value == null) value = "";

        if (t1 != null) {
            t1.setText(value.length() < 1 ? "" : "*");
        }
        if (t2 != null) {
            t2.setText(value.length() < 2 ? "" : "*");
        }
        if (t3 != null) {
            t3.setText(value.length() < 3 ? "" : "*");
        }
        if (t4 != null) {
            t4.setText(value.length() < 4 ? "" : "*");
        }
    }

    /**
     * Stores the title so onCreate can apply it later, and sets it now if the view already exists.
     */
    private void setTitle(String title) {
        this.title = title;
        if (findViewById(R.id.title) != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
    }

    /**
     * Private so that creation goes through run().
     */
    private NumbersDialog(EventsHandler eHandler) {
        super(eHandler);
        if (eHandler.getActivity() != null) {
            eHandler.getActivity().getIntent().putExtra("useNum", 1);
        }
    }

    public static void run(EventsHandler eHandler, String title, Result result) {
        // If an alert dialog is showing, a NumbersDialog is left alone, EpgDialog and DebtDialog
        // stay open underneath, and any other dialog is dismissed.
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog().isShowing()) {
            if (DialogTools.getAlertDialog() instanceof NumbersDialog) {/*already running*/
                return;
            }
            if (!(DialogTools.getAlertDialog() instanceof EpgDialog)
                    && !(DialogTools.getAlertDialog() instanceof DebtDialog)) {/*hiding current*/
                DialogTools.getAlertDialog().dismiss();
            }
        }

        NumbersDialog numbersDialog = new NumbersDialog(eHandler);
        numbersDialog.result = result;

        numbersDialog.setTitle(title);

        numbersDialog.show();

        // Registering the dialog lets the next run() call detect that it is already showing.
        DialogTools.setAlertDialog(numbersDialog);

    }

}
