/*
 * Builds, styles and shows the app's modal dialogs on the Activity stored by setActivity. It
 * covers confirmations, single-button alerts, list pickers for plain choices and packets, and two
 * card dialogs with an on/off toggle. Most methods create an androidx AlertDialog, call show(),
 * and only then restyle its buttons and window, because those views exist only once the dialog is
 * shown. Results go back through DialogInterface.OnClickListener or onConfirmCard with numeric
 * codes that differ per method (-1 or 0 for confirms, the item id for lists, 1 for alerts). Static
 * fields hold the activity, the last registered dialog, a metrics counter and the toggle states,
 * so setActivity must run before any dialog is requested.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.PacketHolder;
import ag.a24h.v4.holders.SelectHolder;
import ag.a24h.widgets.H24tvButton;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import static ag.common.tools.GlobalVar.scaleVal;

public class DialogTools {
    private static final String TAG = "DialogTools";
    /**
     * Current toggle state in showPlaybackInfo: reloaded from the "show_playback_info" preference
     * each time that dialog opens, flipped by its button, and passed to the callback on OK.
     * Nothing here writes it back to the preference.
     */
    private static boolean show_playback_info = false;

    /**
     * Last dialog registered through setAlertDialog. confirm, selectPacket, alert and alertBig set
     * it; confirm2, select, selectCard and showPlaybackInfo do not.
     */
    private static Dialog alertDialog;

    /**
     * Receives the toggle state at the moment the positive button is pressed: paymentSubscribe
     * from selectCard, show_playback_info from showPlaybackInfo.
     */
    public interface onConfirmCard {
        void confirm(boolean subscribe);
    }

    /**
     * Activity every dialog is built on. The confirm overloads, alert and alertBig check that it
     * is non-null, not finishing and not destroyed before building anything.
     */
    private static Activity context = null;

    static public void setActivity(Activity context_) {
        context = context_;
    }

    static public Activity getActivity() {
        return context;
    }

    static private String getString(int id) {
        // With no activity the label becomes an empty string instead of throwing, so callers
        // building button texts still get a value.
        if (getActivity() == null) return "";
        return getActivity().getString(id);
    }

    /**
     * Counter shared by selectCard and showPlaybackInfo: each sends its current value with the
     * metric event and then increments it, so the first call of either sends 0 and the next call
     * of either sends 1.
     */
    private static long selectCard = 0;
    /**
     * Reset to true at the start of every selectCard call and flipped by the card's toggle button.
     */
    private static boolean paymentSubscribe = true;


    public static Dialog getAlertDialog() {
        return alertDialog;
    }

    public static void setAlertDialog(Dialog alertDialog) {
        // Only stores the reference; a dialog stored earlier is not dismissed or touched.
        DialogTools.alertDialog = alertDialog;
    }

// ---------------------------------------------------------------------------------------------
// Методы вызова диалогов
// ---------------------------------------------------------------------------------------------

    /**
     * Диалог подтверждения с заголовком и тремя кнопками
     *
     * @param title   what Строка заголовка
     * @param message Строка сообщения
     * @param neitral Текст нейтральной кнопки
     */
    static public void confirm(
            String title,
            String message,
            String neg,
            String yes,
            String neitral,
            final DialogInterface.OnClickListener neitral_listener) {
        // Without a live activity the method returns silently and the listener is never called.
        // Otherwise the listener gets -1 when the dialog is cancelled, 0 for the positive button,
        // the framework code BUTTON_NEGATIVE (-2) for the negative button, and BUTTON_NEUTRAL (-3)
        // for the neutral button, which is wired straight to the listener.
        if (context == null || context.isDestroyed() || context.isFinishing()) return;

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
        final LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_message, null);

        final TextView textView = view.findViewById(R.id.message);
        // LinkMovementMethod makes links inside the HTML message clickable and focusable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setText(Html.fromHtml(message));

        // The title is also parsed as HTML and shown in its own inflated view, passed to the
        // builder as a custom title.
        final TextView t = (TextView)
                context.getLayoutInflater()
                        .inflate(R.layout.dialog_title, null);
        t.setText(Html.fromHtml(title));

        builder.setCustomTitle(t);
        // отмена передаётся кодом -1, подтверждение кодом 0
        builder
                .setTitle(title)
                .setView(view)
                .setNegativeButton(neg, (dialog, whichButton) -> {
                    dialog.dismiss();
                    neitral_listener.onClick(dialog, whichButton);
                })
                .setOnCancelListener(dialog -> {
                    dialog.dismiss();
                    neitral_listener.onClick(dialog, -1);
                })
                .setPositiveButton(yes, (dialog, whichButton) -> {
                    dialog.dismiss();
                    neitral_listener.onClick(dialog, 0);
                });
        // The neutral button is added to the created dialog rather than to the builder, but still
        // before show(), so it is present when the dialog builds its layout.
        final androidx.appcompat.app.AlertDialog alert = builder.create();
        setAlertDialog(alert);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, neitral, neitral_listener);

        alert.setOnShowListener(dialog -> {
            Button buttonNeutrral = alert.getButton(Dialog.BUTTON_NEUTRAL);
            buttonNeutrral.setFocusable(true);
            buttonNeutrral.setFocusableInTouchMode(true);
            buttonNeutrral.requestFocus();
        });

        // When the dialog appears, the positive button takes focus, so a remote's OK confirms by
        // default.
        alert.setOnShowListener(dialog -> alert.getButton(Dialog.BUTTON_POSITIVE).requestFocus());
        // Everything below needs the shown dialog: getButton, findViewById and the window exist
        // only after show().
        alert.show();

        final Window window = alert.getWindow();
        // Width is 800 passed through scaleVal; height follows the content.
        if (window != null)
            window.setLayout(scaleVal(800),  LinearLayout.LayoutParams.WRAP_CONTENT);

        context.getResources().getDrawable(R.drawable.settings_menu).mutate();

        // button1, button2 and button3 are the framework ids of the positive, negative and neutral
        // buttons; each is null-checked before it gets the settings_menu background.
        View buttonPositive1 = alert.findViewById(android.R.id.button1);
        if (buttonPositive1 != null)
            buttonPositive1.setBackgroundResource(R.drawable.settings_menu);
        View buttonNegative2 = alert.findViewById(android.R.id.button2);
        if (buttonNegative2 != null)
            buttonNegative2.setBackgroundResource(R.drawable.settings_menu);
        View findViewById3 = alert.findViewById(android.R.id.button3);
        if (findViewById3 != null)
            findViewById3.setBackgroundResource(R.drawable.settings_menu);

        // One LayoutParams instance is shared by all three buttons: wrap-content size, 20 scaled
        // margins on each side, centered in the bar.
        LinearLayout.LayoutParams buttonLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLl.setMargins(scaleVal(20), scaleVal(20), scaleVal(20), scaleVal(20));
        buttonLl.gravity = Gravity.CENTER;
        buttonLl.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        // The font is loaded from assets on every call, not cached.
        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
        alert.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(font2);

        alert.getButton(Dialog.BUTTON_NEGATIVE).setPadding(scaleVal(15), scaleVal(5), scaleVal(15), scaleVal(5));// left, top, right, bottom
        alert.getButton(Dialog.BUTTON_NEGATIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_POSITIVE).setTypeface(font2);

        alert.getButton(Dialog.BUTTON_POSITIVE).setPadding(scaleVal(15), scaleVal(5), scaleVal(15), scaleVal(5));// left, top, right, bottom
        alert.getButton(Dialog.BUTTON_POSITIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_NEUTRAL).setTypeface(font2);

        alert.getButton(Dialog.BUTTON_NEUTRAL).setPadding(scaleVal(15), scaleVal(5), scaleVal(15), scaleVal(5));// left, top, right, bottom
        alert.getButton(Dialog.BUTTON_NEUTRAL).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        alert.getButton(Dialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        // The button bar is a LinearLayout; the containers three and four levels above it have
        // their height forced to wrap content so they size to what they hold. This depends on the
        // depth of the appcompat dialog's view hierarchy.
        final LinearLayout parent = (LinearLayout) alert.getButton(Dialog.BUTTON_POSITIVE).getParent();
        Object obj = parent.getParent().getParent().getParent();
        ((View) obj).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        obj = parent.getParent().getParent().getParent().getParent();
        ((View) obj).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Keeps the buttons at the bottom of the bar and centered horizontally.
        parent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // Each button names itself as its focus-up target, so pressing up on a D-pad leaves focus
        // on the button instead of moving into the message.
        alert.getButton(Dialog.BUTTON_POSITIVE).setNextFocusUpId(alert.getButton(Dialog.BUTTON_POSITIVE).getId());
        alert.getButton(Dialog.BUTTON_NEGATIVE).setNextFocusUpId(alert.getButton(Dialog.BUTTON_NEGATIVE).getId());

        // A color state list, so the text color follows the button's focused and pressed states.
        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));
        alert.getButton(Dialog.BUTTON_NEUTRAL).setTextColor(context.getResources().getColorStateList(R.color.button_24h));

        // An EventsActivity keeps its own reference to the open dialog in its alertDialog field.
        if(getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).alertDialog = alert;
    }

    /**
     * Методы вызова диалогового окна с заголовком и кнопкой OK
     *
     * @param title   what Строка заголовка
     * @param message Строка сообщения
     * @param resp    where Исполняемые данные, назнначаются по OK
     */
    static public void confirm(
            String title,
            String message,
            String cancel,
            String ok,
            final DialogInterface.OnClickListener resp) {
        // Centers the message text; the listener gets the same codes as in the overload it
        // delegates to.
        confirm(title, message, cancel, ok, View.TEXT_ALIGNMENT_CENTER, resp);
    }

    static public void confirm(
            String title,
            String message,
            String cancel,
            String ok,
            int textAlignment,
            final DialogInterface.OnClickListener listener) {
        // Without a live activity nothing is shown and the listener is never called. Cancel
        // reports -1, OK reports 0, and the cancel button passes the framework code
        // BUTTON_NEGATIVE (-2). Inflation, linkage, memory and runtime errors anywhere in the
        // build are printed and swallowed; if they happen after show() the dialog stays on screen
        // with partial styling.
        if (context == null || context.isDestroyed() || context.isFinishing()) return;

        try {
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
            final LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.dialog_message, null);

            final TextView textView = view.findViewById(R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            textView.setText(Html.fromHtml(message));
            // textAlignment holds a View.TEXT_ALIGNMENT_* value.
            textView.setTextAlignment(textAlignment);

            final TextView t = (TextView)
                    context.getLayoutInflater()
                            .inflate(R.layout.dialog_title, null);
            t.setText(Html.fromHtml(title));

            builder.setCustomTitle(t);
            // отмена передаётся кодом -1, подтверждение кодом 0
            builder
                    .setTitle(title)
                    .setView(view)
                    .setNegativeButton(cancel, (dialog, whichButton) -> {
                        dialog.dismiss();
                        listener.onClick(dialog, whichButton);
                    })
                    .setOnCancelListener(dialog -> {
                        dialog.dismiss();
                        listener.onClick(dialog, -1);
                    })
                    .setPositiveButton(ok, (dialog, whichButton) -> {
                        dialog.dismiss();
                        listener.onClick(dialog, 0);
                    });
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            setAlertDialog(alert);

            alert.setOnShowListener(dialog -> alert.getButton(Dialog.BUTTON_POSITIVE).requestFocus());
            alert.show();

            if (alert.getWindow() != null) {
                // Of the two calls, the second decides the result: the window finally wraps its
                // content in both directions.
                alert.getWindow().setLayout(scaleVal(800),  LinearLayout.LayoutParams.WRAP_CONTENT);
                alert.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            context.getResources().getDrawable(R.drawable.settings_menu).mutate();

            View buttonPositive1 = alert.findViewById(android.R.id.button1);
            if (buttonPositive1 != null) {
                ((Button) buttonPositive1).setAllCaps(false);
                buttonPositive1.setBackgroundResource(R.drawable.settings_menu);
            }

            View buttonNegative2 = alert.findViewById(android.R.id.button2);
            if (buttonNegative2 != null) {
                ((Button) buttonNegative2).setAllCaps(false);
                buttonNegative2.setBackgroundResource(R.drawable.settings_menu);
            }

            LinearLayout.LayoutParams buttonLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLl.setMargins(scaleVal(20), scaleVal(20), scaleVal(20), scaleVal(20));
            buttonLl.gravity = Gravity.CENTER;
            buttonLl.width = LinearLayout.LayoutParams.WRAP_CONTENT;

            Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
            alert.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(font2);

            alert.getButton(Dialog.BUTTON_NEGATIVE).setPadding(scaleVal(15), scaleVal(5), scaleVal(15), scaleVal(5));// left, top, right, bottom
            alert.getButton(Dialog.BUTTON_NEGATIVE).setLayoutParams(buttonLl);

            alert.getButton(Dialog.BUTTON_POSITIVE).setTypeface(font2);

            alert.getButton(Dialog.BUTTON_POSITIVE).setPadding(scaleVal(15), scaleVal(5), scaleVal(15), scaleVal(5));// left, top, right, bottom
            alert.getButton(Dialog.BUTTON_POSITIVE).setLayoutParams(buttonLl);

            alert.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            alert.getButton(Dialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

            final LinearLayout parent = (LinearLayout) alert.getButton(Dialog.BUTTON_POSITIVE).getParent();
            View obj = (View) parent.getParent().getParent().getParent();
            obj.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            obj = (View) parent.getParent().getParent().getParent().getParent();
            obj.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

            parent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            alert.getButton(Dialog.BUTTON_POSITIVE).setNextFocusUpId(alert.getButton(Dialog.BUTTON_POSITIVE).getId());
            alert.getButton(Dialog.BUTTON_NEGATIVE).setNextFocusUpId(alert.getButton(Dialog.BUTTON_NEGATIVE).getId());

            alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));
            alert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));

            // When the use_scale resource flag is true, both buttons can hold focus even in touch
            // mode, so focus stays visible after a touch.
            if (context.getResources().getBoolean(R.bool.use_scale)) {
                alert.getButton(Dialog.BUTTON_POSITIVE).setFocusableInTouchMode(true);
                alert.getButton(Dialog.BUTTON_NEGATIVE).setFocusableInTouchMode(true);
            }
            parent.getChildAt(1).setVisibility(View.GONE);

            if (getActivity() instanceof EventsActivity)
                ((EventsActivity) getActivity()).alertDialog = alert;
        } catch (InflateException | NoClassDefFoundError | OutOfMemoryError |
                NoSuchFieldError | AbstractMethodError e) {
            // Only logged; since setAlertDialog ran before show(), the stored dialog reference may
            // point to a dialog that failed partway through styling.
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static public void confirm2(
      String title, String message, String cancel, String ok, int max, final DialogInterface.OnClickListener listener) {

        // The guard checks the stored activity, but the dialog is built on WinTools.getActivity().
        if (context == null || context.isDestroyed() || context.isFinishing()) return;

        try {
            final ConfirmDialog me = new ConfirmDialog(WinTools.getActivity());
            me.show(title, message, cancel, ok);
            // отмена передаётся кодом -1, подтверждение кодом 0
            me.setOnDismissListener((dd) -> {
                // isCancel is read when the dialog is dismissed, so whatever state ConfirmDialog
                // holds at that moment picks -1 or 0.
                listener.onClick(dd, (me.isCancel) ? -1 : 0);
            });

        } catch (InflateException | NoClassDefFoundError | OutOfMemoryError |
                NoSuchFieldError | AbstractMethodError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static public void selectCard(final String page, final onConfirmCard onconfirm) {

        // No null check on the activity here; later styling reads the static context field, which
        // is the same object returned by getActivity().
        final Activity cntx = DialogTools.getActivity();
        // Sends the counter value before incrementing it, as described for the field.
        Metrics.event("selectCard", selectCard);
        selectCard++;
        Metrics.page("select_card", 0L);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(cntx, R.style.AppDialogTheme);
        // Starts every card dialog with the toggle on, so an earlier dialog's choice does not
        // carry over.
        DialogTools.paymentSubscribe = true;
        final LayoutInflater inflate = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String paymentCardTitle = DialogTools.getString(R.string.payment_card_title);
        final String paymentCardDescription = DialogTools.getString(R.string.payment_card_description);

        // Returns before anything is shown if the inflater service is missing; the metrics above
        // are already sent by then.
        if (inflate == null) return;
        @SuppressLint("InflateParams") final View view = inflate.inflate(R.layout.card_confirm, null);

        ((TextView) view.findViewById(R.id.title)).setText(paymentCardTitle);
        ((TextView) view.findViewById(R.id.description)).setText(paymentCardDescription);
        H24tvButton bt = view.findViewById(R.id.btCheck);
        // A one-element array, because the anonymous listener may only capture effectively final
        // locals but still needs a counter it can change.
        final int[] count = {0};
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the click index and then increments it: the first toggle sends 0, the
                // second 1.
                Metrics.event("toggle_payment_subscribe", count[0]++);
                DialogTools.paymentSubscribe = !DialogTools.paymentSubscribe;
                // The right-hand drawable switches between the on and off images to show the new
                // state.
                bt.setCompoundDrawablesWithIntrinsicBounds(null, null, cntx.getResources().getDrawable(DialogTools.paymentSubscribe ?
                        R.drawable.on : R.drawable.off), null);
            }
        });

        builder
                .setView(view)
                .setPositiveButton(
                        DialogTools.getString(R.string.bt_next),
                        (dialog, whichButton) -> {
                            // Logs "next" and hands the current toggle value to the caller; the
                            // dialog closes through the framework's button handling.
                            Metrics.event("next", 0L);
                            onconfirm.confirm(DialogTools.paymentSubscribe);
                        });

        builder
                .setView(view)
                .setNegativeButton(DialogTools.getString(R.string.bt_back), (dialog, whichButton) -> dialog.cancel());

        final androidx.appcompat.app.AlertDialog alert = builder.create();

        alert.show();
        // Registered after show() but read only when the dialog is cancelled, so it still applies;
        // it logs the cancel and a back step for the given page.
        alert.setOnCancelListener(dialogInterface -> {
            Metrics.event("cancel", 0L);
            Metrics.back(page, String.valueOf(0));
        });

        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
        alert.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(font2);
        alert.getButton(Dialog.BUTTON_POSITIVE).setTypeface(font2);

        final Window window = alert.getWindow();
        if (window != null)
            window.setLayout(scaleVal(800),  scaleVal(380));

        context.getResources().getDrawable(R.drawable.settings_menu).mutate();

        View buttonPositive1 = alert.findViewById(android.R.id.button1);
        if (buttonPositive1 != null)
            buttonPositive1.setBackgroundResource(R.drawable.settings_menu);
        View buttonNegative2 = alert.findViewById(android.R.id.button2);
        if (buttonNegative2 != null)
            buttonNegative2.setBackgroundResource(R.drawable.settings_menu);

        LinearLayout.LayoutParams buttonLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLl.setMargins(scaleVal(20), scaleVal(20), scaleVal(20), scaleVal(20));
        // Weight 1 on both buttons makes them share the bar's width equally after the 20 scaled
        // margins.
        buttonLl.weight = 1.0f;
        buttonLl.gravity = Gravity.CENTER;

        alert.getButton(Dialog.BUTTON_NEGATIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_POSITIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));

        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);


        final LinearLayout parent = (LinearLayout) alert.getButton(Dialog.BUTTON_POSITIVE).getParent();
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.getChildAt(1).setVisibility(View.GONE);


        // Focus starts on the positive button, so OK on a remote goes straight to the next step.
        alert.getButton(Dialog.BUTTON_POSITIVE).requestFocus();

        if(getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).alertDialog = alert;
    }


    public static void selectPayment(Intent i, DialogInterface.OnClickListener listener){
        // Built on the stored activity; the intent and listener go unchanged to
        // PaymentDialog.show.
        PaymentDialog dlg = new PaymentDialog(getActivity());
        dlg.show(i, listener);
    }
    /**
     * Общий диалог выбор одного из значений
     *
     * @param title      заголовок сообщения
     * @param selectData что показываем в виде списка
     * @param action     что делать по выбору, содержатся данные
     */
    static public void select(
            final String title,
            final JObject[] selectData,
            final DialogInterface.OnClickListener action
    ) {
        try {
            // Uses getActivity() without a null check; only OutOfMemoryError and InflateException
            // are caught below.
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppDialogTheme);

            final LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflate == null) return;
            @SuppressLint("InflateParams") final View view = inflate.inflate(R.layout.list_select, null);

            ((TextView) view.findViewById(R.id.title)).setText(title);
            ((TextView) view.findViewById(R.id.description)).setText("");

            // заполняем список вариантами выбора
            final ListVertical listView = view.findViewById(R.id.listView);
            listView.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The list sizes to its rows, with 40 scaled margins at the sides and bottom and none
            // at the top.
            listView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            ((LinearLayout.LayoutParams) listView.getLayoutParams()).setMargins(scaleVal(40), 0, scaleVal(40), scaleVal(40));

            builder
                    .setView(view);
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setContentView(view);
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // Cancelling reports -1; choosing an item uses dismiss() instead, so this listener
            // does not fire a second time after a choice.
            dialog.setOnCancelListener(dialog1 -> action.onClick(dialog, -1));

            // With no choices the dialog stays open with an empty list and no adapter; only
            // cancelling closes it, reporting -1.
            if(selectData.length == 0) return;

            // Rows use SelectHolder and the first item's id is passed as the initial id. On a
            // click the dialog is dismissed and the item id goes to the action cast to int, so an
            // id of 5 arrives as which = 5; ids beyond the int range keep only their low 32 bits.
            listView.setAdapter(
                    new ApiViewAdapter<JObject>(
                            selectData,
                            (v, o, focusType) -> {
                                if(focusType == FocusType.click) {
                                    dialog.dismiss();
                                    if (action != null)
                                        action.onClick(dialog, (int) o.getId());
                                }
                            },
                            SelectHolder.class,
                            selectData[0].getId(), true
                    )
            );

        }catch (OutOfMemoryError|InflateException e) {
            e.printStackTrace();
            // повторный вызов после нехватки памяти
            new Handler().postDelayed(() -> select(title, selectData, action), 100);
        }
    }

    /**
     * Диалог выбора пакета, используется при запросе с сервера информации о пакете
     *
     * @param title      - текст заголовка диалога
     * @param selectData - массив пакетов по которым строим
     * @param cancel     - действия по отмене
     * @param select     - действия по выбору из списка
     */
    static public void selectPacket(
            final DataObject object,
            final String title,
            final String description,
            final JObject[] selectData,
            final DialogInterface.OnClickListener select,
            final DialogInterface.OnClickListener cancel) {

        try {
            // This local activity shadows the static field for the builder, inflater and
            // EventsActivity check, while the styling below reads DialogTools.context explicitly.
            Activity context = WinTools.CurrentActivity();
            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppDialogTheme);
            final LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflate == null) return;

            @SuppressLint("InflateParams") final View view = inflate.inflate(R.layout.list_pakets, null);

            ((TextView) view.findViewById(R.id.title)).setText(title);
            ((TextView) view.findViewById(R.id.description)).setText(description);

            ListVertical cl = view.findViewById(R.id.listView);
            cl.setLayoutManager(new LinearLayoutManager(context));

            builder
                    .setView(view)
                    .setOnCancelListener(dialogInterface -> {
                        Metrics.event("cancel", 0L);
                        cancel.onClick(dialogInterface, 0);
                    });

            builder
                    .setView(view)
                    .setNegativeButton(getString(R.string.bt_close), (dialog, whichButton) -> {
                        Metrics.event("cancel", 0L);
                        cancel.onClick(dialog, whichButton);
                    });

            // A page metric with the object's id is sent only for Channel and Video; other
            // DataObject types send none.
            if (object instanceof Channel) {
                Metrics.page("select_packet_channel", object.getId());
            }
            if (object instanceof Video) {
                Metrics.page("select_packet_video", object.getId());
            }

            androidx.appcompat.app.AlertDialog alert = builder.create();
            // Replaces the cancel listener the builder copied into the dialog: on cancel it logs,
            // reports 0 and records a back-page metric.
            alert.setOnCancelListener(dialogInterface -> {
                Metrics.event("cancel", 0L);
                cancel.onClick(dialogInterface, 0);
                Metrics.backPage(0L);
            });
            setAlertDialog(alert);
            alert.show();

            // Focus starts on the close button after show(), when the button exists.
            if(alert.getButton(Dialog.BUTTON_NEGATIVE) != null)
                alert.getButton(Dialog.BUTTON_NEGATIVE).requestFocus();
            if (alert.getWindow() != null) {
                // Fixed window size of 900 by 550, each passed through scaleVal.
                alert.getWindow().setLayout(scaleVal(900), scaleVal(550));
            }

            // Reacts only to clicks and only when a select listener exists. For a QuickPackets
            // item the price is logged in whole cents: a totalPrice of 4.99 gives 499 after
            // rounding. The dialog is not dismissed here; the listener receives it and decides.
            ApiViewAdapter.onSelectItem selectItem = (v, o, focusType) -> {
                if (focusType == FocusType.click && select != null) {
                    if (o instanceof Channel.QuickPackets) {
                        Channel.QuickPackets packet = (Channel.QuickPackets) o;
                        float price = packet.totalPrice;
                        int cents = Math.round(price * 100);
                        Metrics.event("select_packet" + packet.getIds(), String.valueOf(cents));
                    }
                    select.onClick(alert, (int) o.getId());
                }
            };
            // An empty list passes 0 as the initial id and false as the last flag; otherwise the
            // first packet's id and true.
            cl.setAdapter(new ApiViewAdapter<>(selectData, selectItem, PacketHolder.class, selectData.length==0?0:selectData[0].getId(), selectData.length!=0));

            // mutate() gives this drawable its own state, so state changes on the close button do
            // not alter other users of the same resource.
            Drawable transitionDrawable = DialogTools.context.getResources().getDrawable(R.drawable.settings_menu).mutate();

            Button buttonNegative2 = alert.findViewById(android.R.id.button2);
            if (buttonNegative2 != null) {
                buttonNegative2.setBackgroundResource(R.drawable.settings_menu);
                // The close button's bar is centered horizontally and its second child hidden.
                final LinearLayout parent = (LinearLayout) buttonNegative2.getParent();
                parent.setGravity(Gravity.CENTER_HORIZONTAL);
                parent.getChildAt(1).setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams buttonLl = new LinearLayout.LayoutParams(scaleVal(30), scaleVal(50));
            buttonLl.setMargins(scaleVal(240), scaleVal(20), scaleVal(240), scaleVal(20));
            buttonLl.weight = 1.0f;
            buttonLl.gravity = Gravity.CENTER;
            alert.getButton(Dialog.BUTTON_NEGATIVE).setLayoutParams(buttonLl);


            // The button ends up 60 by 60 scaled units, replacing the 30 by 50 given in the params
            // above, while keeping the 240 side margins.
            alert.getButton(Dialog.BUTTON_NEGATIVE).getLayoutParams().height = scaleVal(60);
            alert.getButton(Dialog.BUTTON_NEGATIVE).getLayoutParams().width = scaleVal(60);

            // Replaces the background set from the resource above with the mutated instance.
            alert.getButton(Dialog.BUTTON_NEGATIVE).setBackground(transitionDrawable);
            alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(DialogTools.context.getResources().getColorStateList(R.color.button_24h));
            alert.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            alert.getButton(Dialog.BUTTON_NEGATIVE).setFocusableInTouchMode(true);

            Typeface font2 = Typeface.createFromAsset(DialogTools.context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
            alert.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(font2);
            if(context instanceof EventsActivity)
                ((EventsActivity)context).alertDialog = alert;
        } catch (RuntimeException|OutOfMemoryError e) {
            // Runtime and memory failures are only logged here; unlike select there is no retry.
            e.printStackTrace();
        }
     }

    /**
     * Сообщение с одной кнопкой подтверждения
     *
     * @param title       - заголовок
     * @param message     - текст сообщения
     * @param buttonName  - наименование кнопки по умолчанию OK
     * @param onCompleate - что делать после закрытия
     */
    static private Dialog alert(
            final String title,
            final String message,
            final String buttonName,
            final DialogInterface.OnClickListener onCompleate
    ) {
        try {
            // Returns null when there is no live activity or building fails, so callers must
            // handle a null dialog. AlertDialog here is this package's class, not the androidx
            // one.
            if(getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return null;

            final AlertDialog dialog = new AlertDialog(getActivity());
            dialog.setData(title, message, buttonName);
            // The completion listener gets 1 however the dialog is closed, because it is driven by
            // dismissal rather than by a button.
            dialog.setOnDismissListener(dialogInterface -> {
                if (onCompleate != null) onCompleate.onClick(dialogInterface, 1);
            });
            setAlertDialog(dialog);
            dialog.show();
            return dialog;
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Сообщение с одной кнопкой подтверждения и HTML-разметкой
     *
     * @param title       - заголовок
     * @param message     - текст сообщения
     * @param buttonName  - наименование кнопки по умолчанию OK
     * @param onCompleate - что делать после закрытия
     */
    static private Dialog alertBig(
            final String title,
            final String message,
            final String buttonName,
            final DialogInterface.OnClickListener onCompleate
    ) {
        try
        {
            if(getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return null;

            // Same flow as alert, but with the dialog_alert_html layout passed to the dialog.
            final AlertDialog dialog = new AlertDialog(getActivity(), R.layout.dialog_alert_html);
            dialog.setData(title, message, buttonName);
            dialog.setOnDismissListener(dialogInterface -> {
                if (onCompleate != null) onCompleate.onClick(dialogInterface, 1);
            });
            setAlertDialog(dialog);
            dialog.show();
            return dialog;
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Сообщение с уточнением
     *
     * @param title       - заголовок
     * @param message     - текст сообщения
     * @param onCompleate - что делать после закрытия
     */
    static public Dialog alert(final String title,
                                  final String message,
                                  final DialogInterface.OnClickListener onCompleate
    ) {
        // Uses the dialog_ok string as the button label; with no activity the label is empty, but
        // the inner method then returns null anyway.
        return alert(title, message, getString(R.string.dialog_ok), onCompleate);
    }

    /**
     * Сообщение с уточнением
     *
     * @param title       - заголовок
     * @param message     - текст сообщения
     * @param onCompleate - что делать после закрытия
     */
    static public Dialog alertBig(final String title,
                               final String message,
                               final DialogInterface.OnClickListener onCompleate
    ) {
        // Same default label as alert, with the HTML layout variant.
        return alertBig(title, message, getString(R.string.dialog_ok), onCompleate);
    }

    static public void showPlaybackInfo (final onConfirmCard onconfirm) {

        final Activity cntx = DialogTools.getActivity();
        // Shares the selectCard counter, so this event carries that counter's value, not a
        // separate count.
        Metrics.event("show_playback_info", selectCard);
        selectCard++;
        Metrics.page("playback_info", 0L);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(cntx, R.style.AppDialogTheme);
        // The toggle starts from the stored preference each time the dialog opens.
        DialogTools.show_playback_info = GlobalVar.GlobalVars().getPrefBoolean("show_playback_info");
        final LayoutInflater inflate = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String playbackInfoTitle = DialogTools.getString(R.string.playback_info_title);
        final String playbackInfoDescription = DialogTools.getString(R.string.playback_info_description);

        if (inflate == null) return;
        @SuppressLint("InflateParams") final View view = inflate.inflate(R.layout.card_confirm, null);

        ((TextView) view.findViewById(R.id.title)).setText(playbackInfoTitle);
        ((TextView) view.findViewById(R.id.description)).setText(playbackInfoDescription);
        H24tvButton bt = view.findViewById(R.id.btCheck);
        // Unlike selectCard, the button label and its initial on/off drawable are set here
        // explicitly from the current state.
        bt.setText(R.string.playback_info);
        bt.setCompoundDrawablesWithIntrinsicBounds(null, null,
                cntx.getResources().getDrawable(show_playback_info ? R.drawable.on : R.drawable.off), null);
        final int[] count = {0};
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the click index and then increments it, as in selectCard.
                Metrics.event("toggle_show_playback_info", count[0]++);
                DialogTools.show_playback_info = !DialogTools.show_playback_info;
                bt.setCompoundDrawablesWithIntrinsicBounds(null, null, cntx.getResources().getDrawable(DialogTools.show_playback_info ?
                        R.drawable.on : R.drawable.off), null);
            }
        });

        builder
                .setView(view)
                .setPositiveButton(
                        DialogTools.getString(R.string.playback_info_ok),
                        (dialog, whichButton) -> {
                            // Records a back step and then hands the current toggle value to the
                            // caller.
                            Metrics.backPage(0L);
                            onconfirm.confirm(DialogTools.show_playback_info);
                        });

        builder
                .setView(view)
                .setNegativeButton(DialogTools.getString(R.string.bt_back), (dialog, whichButton) -> dialog.cancel());

        final androidx.appcompat.app.AlertDialog alert = builder.create();

        alert.show();
        // Logs the cancel and a back-page step; the onConfirmCard callback is not called on
        // cancel.
        alert.setOnCancelListener(dialogInterface -> {
            Metrics.event("cancel", 0L);
            Metrics.backPage(0L);
        });

        Typeface font2 = Typeface.createFromAsset(context.getAssets(), "fonts2/OpenSans-Semibold.ttf");
        alert.getButton(Dialog.BUTTON_NEGATIVE).setTypeface(font2);
        alert.getButton(Dialog.BUTTON_POSITIVE).setTypeface(font2);

        final Window window = alert.getWindow();
        if (window != null)
            window.setLayout(scaleVal(800),  scaleVal(380));

        context.getResources().getDrawable(R.drawable.settings_menu).mutate();

        View buttonPositive1 = alert.findViewById(android.R.id.button1);
        if (buttonPositive1 != null)
            buttonPositive1.setBackgroundResource(R.drawable.settings_menu);
        View buttonNegative2 = alert.findViewById(android.R.id.button2);
        if (buttonNegative2 != null)
            buttonNegative2.setBackgroundResource(R.drawable.settings_menu);

        LinearLayout.LayoutParams buttonLl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLl.setMargins(scaleVal(20), scaleVal(20), scaleVal(20), scaleVal(20));
        // Weight 1 splits the bar equally between the two buttons.
        buttonLl.weight = 1.0f;
        buttonLl.gravity = Gravity.CENTER;

        alert.getButton(Dialog.BUTTON_NEGATIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_POSITIVE).setLayoutParams(buttonLl);

        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColorStateList(R.color.button_24h));

        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);


        final LinearLayout parent = (LinearLayout) alert.getButton(Dialog.BUTTON_POSITIVE).getParent();
        parent.setGravity(Gravity.CENTER_HORIZONTAL);
        parent.getChildAt(1).setVisibility(View.GONE);


        // Focus starts on the positive button so OK on a remote accepts by default.
        alert.getButton(Dialog.BUTTON_POSITIVE).requestFocus();
        if(getActivity() instanceof EventsActivity)
            ((EventsActivity) getActivity()).alertDialog = alert;
    }

}
