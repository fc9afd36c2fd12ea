/*
 * Keeps the current Context and EventsHandler in static fields for the rest of the app, and builds
 * message and exit-confirmation dialogs on top of them. setActivity fills both fields, and the
 * alert methods and getString read them, so a setter must run before those calls. alert and alert3
 * retry themselves a minute later on any RuntimeException, and alert3 keeps its dialog in a static
 * field for hideAlert. exitConfirm logs Metrics events and, on the exit button, finishes the
 * activity with the exit_app result.
 */
package ag.common.tools;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class WinTools {
    private static Context mContext=null;
    private static EventsHandler eventsHandler;
    /**
     * Twenty values read as four rows of five, labelled R, G, B and A. Each colour row scales its
     * own channel by 1.3 with an offset of 255, and the alpha row keeps alpha with an offset of 1.
     */
    public static final float[] colorMatrix =
        { 	1.3f, 0.0f, 0.0f, 0.0f, 255, // [0] R
                0.0f, 1.3f, 0.0f, 0.0f, 255, // [1] G
                0.0f, 0.0f, 1.3f, 0.0f, 255, // [2] B
                0.0f, 0.0f, 0.0f, 1.0f, 1.0f  // [3] A
        };
    /**
     * Uses the same four-by-five layout, with every colour row zero and only the alpha input kept,
     * at factor 1.
     */
    public static final float[] colorMatrixFocus2=
            {0f, 0.0f, 0f, 0.0f, 0,
                    0f, 0.0f, 0f, 0.0f, 0,
                    0f, 0.0f, 0f, 0.0f, 0,
                    0f, 0.0f, 0f, 1.0f, 0};

    public static void setContext(Context context) {
        WinTools.mContext = context;
    }

    public static Context getContext(){
        return mContext;
    }

    /**
     * A non-null handler sets both the context and the handler. Null clears only the handler and
     * leaves the previous context in place.
     */
    public static void setActivity(EventsHandler activity){
        if (activity!=null){
            WinTools.mContext =activity.getActivity();
            eventsHandler=activity;
        }else{
            eventsHandler=null;
        }
    }

    /**
     * Has an effect only when the current handler is an EventsActivity; otherwise it returns
     * silently.
     */
    public static void blockKeyEvents(boolean value){
        if (eventsHandler==null || !(eventsHandler instanceof EventsActivity))
            return;
        ((EventsActivity)eventsHandler).setIsBlocked(value);
    }

    public static EventsHandler getActivity(){
        return eventsHandler;
    }

    public static Activity CurrentActivity(){
        if (eventsHandler==null)
            return null;
        return eventsHandler.getActivity();
    }

    /**
     * Returns an empty string instead of throwing when no context has been set.
     */
    public static String getString(int id_string){
        if (getContext()==null)
            return "";
        return getContext().getString(id_string);
    }

    public static void alert(final String title,
                             final String message,
                             final DialogInterface.OnClickListener onClickOk
      ) {
        try {
            // Needs a current handler. A null getActivity() throws NullPointerException, which the
            // catch below turns into a retry.
            View view = LayoutInflater.from(getActivity().getActivity()).inflate(R.layout.dialog_message, null);
            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            // The message is treated as HTML, and LinkMovementMethod makes its links clickable.
            messageView.setText(Html.fromHtml(message));
            messageView.setTextSize(24);
            // Replaces the fixed size of 24 set just above with 24 scaled through
            // GlobalVar.scaleVal, in dip units.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal(24));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity().getActivity());
            TextView titleView = new TextView(mContext);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            titleView.setPadding(10, 10, 10, 10);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobalVar.scaleVal(36));
            builder.setCustomTitle(titleView);
            builder.setView(view).setTitle(title);

            builder.setNegativeButton("Ok", (dialog, which) -> {
                dialog.dismiss();
                if (onClickOk != null)
                    onClickOk.onClick(dialog, which);
            });

            AlertDialog exitDialog = builder.create();
            exitDialog.show();
            // The width is set after show(), and only when the dialog has a window.
            if (exitDialog.getWindow() != null)
                exitDialog.getWindow().setLayout(GlobalVar.scaleVal(1000), WindowManager.LayoutParams.WRAP_CONTENT);
            Button nbutton = exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Gives the Ok button the initial focus.
            nbutton.requestFocus();
        }catch (RuntimeException e) {
            // Any RuntimeException, including a missing activity, schedules the same call again
            // after 60000 ms, and this repeats until a call succeeds. new Handler() binds to the
            // calling thread's Looper.
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                alert(title, message, onClickOk);
            }, 60000);

        }
    }
    /**
     * Holds only dialogs built by alert3, reached through alert2; alert does not store its dialog
     * here.
     */
    private static AlertDialog alertDialog;
    public static AlertDialog  getAlertDialog(){
        return alertDialog;
    }
    /**
     * Returns true when a tracked dialog was hidden and cleared, and false when none was stored.
     */
    public static boolean hideAlert(){
        if (alertDialog!=null){
            alertDialog.hide();
            alertDialog=null;
            return true;
        }
        return  false;
    }

    public static void alert2(final String title,
                             final String message,
                             final DialogInterface.OnClickListener onClickOk
    ) {
        alert3(title,message,onClickOk);
    }


    private static void alert3(final String title,
                               final String message,
                               final DialogInterface.OnClickListener onClickOk) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity().getActivity());
            View view = LayoutInflater.from(getActivity().getActivity()).inflate(R.layout.dialog_message,null);
            TextView messageView = (TextView)view.findViewById(R.id.message);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());

            messageView.setText(Html.fromHtml(message));

            builder.setTitle(title).setView(view).setNegativeButton("Ok", (dialog, which) -> {
                dialog.dismiss();
                // The tracked dialog is cleared before the caller's listener runs, so a hideAlert
                // call from that listener finds none.
                alertDialog = null;
                if (onClickOk != null)
                    onClickOk.onClick(dialog, which);
            });

            alertDialog = builder.create();
            alertDialog.show();
            Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.requestFocus();
        }catch (RuntimeException e) {
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                alert3(title, message, onClickOk);
            }, 60000);

        }
    }
    /**
     * Post-incremented, so the first exitConfirm sends 0 with the "exit" event.
     */
    public static  int exit_count = 0;

    public static void exitConfirm() {
        Metrics.event("exit",exit_count++);
        Metrics.page("exit_dialog",0);
        // Needs a context to be set, since the title and message come from its resources.
        DialogTools.confirm(
                getContext().getResources().getString(R.string.exit_title),
                getContext().getResources().getString(R.string.exit_message),
                getString(R.string.dialog_ok),
                getString(R.string.dialog_no),
                (dialog, which) -> {
                    Activity activity = DialogTools.getActivity();

                    // restoreView runs for either button.
                    if (activity instanceof EventsActivity){
                        ((EventsActivity)activity).restoreView();
                    }

                    // BUTTON_NEGATIVE takes the exit path, and any other button only logs
                    // cancel_finish.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {

                        Intent intent = new Intent();
                        activity.setResult(ActivityResult.exit_app.index(), intent);
                        Metrics.event("finish",0);
                        // Login2Activity.bFirstStart is set and Metrics state is reset before the
                        // activity finishes.
                        Login2Activity.bFirstStart = true;
                        Metrics.initState();
                        activity.finish();
                    } else {
                        Metrics.event("cancel_finish",0);
                    }
                });
        // Assumes DialogTools.getActivity() is an EventsActivity. Cancelling its alertDialog
        // reports Metrics.backPage(0).
        if (((EventsActivity)DialogTools.getActivity()).alertDialog!=null){
            ((EventsActivity)DialogTools.getActivity()).alertDialog.setOnCancelListener(dialog -> {
                Metrics.backPage(0);
            });
        }
    }


}
