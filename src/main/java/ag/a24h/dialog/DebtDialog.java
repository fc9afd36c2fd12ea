/*
 * Full-screen dialog that tells the user about a debt or remaining trial time and offers a list of
 * actions. onCreate picks one of four texts from the Debt given to setDebt and the user state:
 * guest, zero time, zero sum, or a sum due after some time. The chosen case also names the page
 * metric. Each case fills the title and description and installs an action list. Clicks on that
 * list dispatch by item id to run, remind or cancel. run sends guests to registration, may first
 * ask for the parental code, and opens the settings screen.
 */
package ag.a24h.dialog;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;
import ag.system.ActivityManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

public class DebtDialog extends EventDialog {
    private static final String TAG = DebtDialog.class.getSimpleName();
    private ListVertical listVertical;
    private ApiViewAdapter<?> mApiViewAdapter;
    /**
     * Set before show. With null, onCreate sets up no text or actions and reports the page as
     * plain debt.
     */
    private Users.Debt debt;
    /**
     * Activity taken from the handler at construction; it is used only to show the wrong-code
     * toast.
     */
    private final Activity eventsActivity;
    public void setDebt(Users.Debt debt) {
        this.debt = debt;
    }


    public DebtDialog(EventsHandler<?> eventsHandler) {
        super(eventsHandler, R.style.full_screen_dialog);
        eventsActivity = eventsHandler.getActivity();
    }

    /**
     * Process-wide count, reported with the page metric and then incremented in each onCreate.
     * Click metrics report its current value.
     */
    private static int debt_count = 0;
    public static int getDebt_count() {
        return debt_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dept);
        // init must follow setContentView, because it looks up the main view to mark this dialog
        // as its owner.
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }
        listVertical = findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(layoutManager);
        String stat_tag = "debt";
        // Worked: a signed-in user with time 0 gets the empty text. Time 7200000 with sum 0 gets
        // the promo text, and time 7200000 with sum 150 gets the payment text. Guests get the
        // guest text whatever the debt holds.
        if (debt != null) {
            if (Users.isGuest()) {
                stat_tag = "debt_guest";
                debtGuest();
            } else {
                if (debt.time == 0) {
                    debtEmpty();
                    stat_tag = "debt_empty";
                } else {
                    if (debt.sum == 0.0f) {
                        debtPromo();
                        stat_tag = "debt_promo";
                    } else {
                        debtNext();
                        stat_tag = "debt_next_pay";
                    }
                }
            }
        }
        Metrics.page(stat_tag, debt_count++);
    }

    public void dismiss() {
        super.dismiss();
    }

    private void debtGuest(){
        Partner partner = Partner.getActive();
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_guest_title, partner.period.timeString()));
        Spanned text = Html.fromHtml(getContext().getResources().getString(R.string.dept_guest_description));
        ((TextView)findViewById(R.id.description)).setText(text);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_guest)));
    }

    private void debtPromo(){
        ((TextView)findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_promo_title));
        String promo_time = "";
        Log.i(TAG, "time:" + (debt.time  / 3600) * 1000);

        // debt.time is in milliseconds. Below 36 hours it is formatted with the hour key,
        // otherwise with the days key, and below one hour with the min4 key. Worked: 7200000 gives
        // 2 hours, 172800000 gives 2 days, and 1800000 gives 30 with min4.
        if((debt.time  / 3600000) < 36){
            promo_time = GlobalVar.decline(Math.round(debt.time  / 3600000f),"hour");
        }
        else{
            promo_time = GlobalVar.decline(Math.round(debt.time  / (24 * 3600000f)),"days");
        }

        if((debt.time  / 3600000f) < 1)
            promo_time =
                    GlobalVar.decline(Math.round(debt.time * 60f  / 3600000f),"min4");
        Spanned text = Html.fromHtml(getContext().getResources().getString(R.string.dept_promo_description, promo_time));
        ((TextView)findViewById(R.id.description)).setText(text);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }


    private void debtEmpty(){
        ((TextView)findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_empty_title));
        Spanned text = Html.fromHtml(getContext().getResources().getString(R.string.dept_empty_description));
        ((TextView)findViewById(R.id.description)).setText(text);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }

    private void debtNext(){
        Log.i(TAG, "time:" + debt.time + " h:" + (debt.time  / 3600) * 1000);
        String hours;
        String exp;
        // Same hour, day and minute choice as in the promo text.
        if((debt.time  / 3600000) < 36){
            hours = GlobalVar.decline(Math.round(debt.time  / 3600000f),"hour");
        }
        else{
            hours = GlobalVar.decline(Math.round(debt.time  / (24 * 3600000f)),"days");
        }

        if((debt.time  / 3600000f) < 1)
            hours =
                    GlobalVar.decline(Math.round(debt.time * 60f  / 3600000f),"min4");
        ((TextView)findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_title));
        // A sum with a fraction is increased by one and then rounded, so 149.3 is shown as 150;
        // whole sums are unchanged. The new value is written back into debt, so runSettings later
        // sends it as the price.
        if( Math.round(debt.sum) != debt.sum){
            debt.sum = Math.round(++debt.sum);
        }
        exp = GlobalVar.decline(Math.round(debt.sum),"rub");

        Spanned text = Html.fromHtml(getContext().getResources().getString(R.string.dept_description, hours, exp));
        ((TextView)findViewById(R.id.description)).setText(text);
        actions(exp);
    }

    /**
     * Takes the notification_action names and replaces the first with the pay label carrying the
     * sum. If an adapter already exists, only its data set is swapped.
     */
    private void actions(String sum){
        String[] names_str = getContext().getResources().getStringArray(R.array.notification_action);
        names_str[0] = getContext().getResources().getString(R.string.dept_submit, sum);
        Name[] menu = Name.fromStrings(names_str);
        if(mApiViewAdapter != null){
            mApiViewAdapter.setDataSet(menu);

        }else {
            action(menu);
        }
    }

    /**
     * The first item is preselected, and only clicks are acted on; focus changes are ignored.
     */
    private void action(JObject[] names) {
        // Item ids: 0 - run, 1 - remind, last - cancel
        mApiViewAdapter = new ApiViewAdapter(names, (View v, JObject data, FocusType focus) -> {
            if (focus != FocusType.click) return;

            if(data.getId() == names.length - 1 ){
                Metrics.event("cancel", debt_count);
                cancel();
            }
            // Remind schedules the alarm before the dialog is cancelled.
            if(data.getId() == 1 ){
                Metrics.event("remind", debt_count);
                remind();
                cancel();
            }
            if(data.getId() == 0 ){
                Metrics.event("run", debt_count);
                run();
            }

        }, SelectHolder.class, names[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    protected void remind() {
        // remind_min is in minutes and is multiplied by 60000, so 30 sets the alarm 1800000 ms
        // from now. The intent's action, data URI and request code are fixed, so a later remind
        // matches the same PendingIntent, and AlarmManager.set replaces the earlier alarm.
        int delay = getContext().getResources().getInteger(R.integer.remind_min);
        Intent alarmIntent = new Intent(WinTools.getContext(), AutoStartReceiver.class);
        alarmIntent.setAction("DEBT");
        alarmIntent.setData(Uri.parse("content://" + a24hApplication.getSelf().getPackageName() + "/debt/" + 0));
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = WinTools.CurrentActivity();
        // With no current activity no alarm is set, and nothing is reported.
        if(context == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 60000, pendingIntent);
    }

    private void runGuest() {
        // Guests go to registration: the live Login2Activity's class if one exists, otherwise the
        // start activity. enter_phone is set and request code 102 is used.
        Class startClass = ActivityManager.getStartActivity();
        Class activityClass = Login2Activity.self != null ? Login2Activity.self.getClass() : startClass;
        Metrics.event("guest_debt_register_start", 0);

        Intent intent = new Intent(DialogTools.getActivity(), activityClass);
        intent.putExtra("enter_phone", true);
        DialogTools.getActivity().startActivityForResult(intent, 102);
    }

    private void run() {
        if(Users.isGuest()) {
            runGuest();
            dismiss();
            return;
        }
        // When both the parental-controls and settingsAccess preferences are on, the settings
        // screen sits behind the parental code entered in a NumbersDialog.
        if(GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(getActivity(), getContext().getResources().getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String path) {
                    // The entered digits must equal the user's parental code exactly. A mismatch
                    // records a global error and also shows a toast when an activity is known.
                    boolean result = path.equals(Users.user.parental_code);
                    if(!result) {
                        GlobalVar.GlobalVars().error(new Message(getContext().getResources().getString(R.string.settings_password_error)), 4L);
                        if(eventsActivity != null) {
                            Toasty.error(eventsActivity, getContext().getResources().getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();

                        }

                    }
                    return result;
                }

                @Override
                public void onHide() {
                    runSettings();
                }
            });
            // Cancelling the dialog returned by DialogTools.getAlertDialog shows this dialog
            // again. On this path this dialog is not dismissed.
            DialogTools.getAlertDialog().setOnCancelListener(dialogInterface -> {
                show();
            });
        } else {
            runSettings();
            dismiss();
        }
    }

    private void runSettings(){
        Intent intent = new Intent(getContext(), ag.a24h.settings2.Settings2Activity.class);
        // Worked: when time and sum are both non-zero, page 3 is opened with the price. Otherwise
        // page 2 is opened with no price, so a promo debt with sum 0 lands on page 2.
        intent.putExtra("page", debt.time != 0 && debt.sum != 0  ? 3 : 2);
        if(debt.time != 0 && debt.sum != 0)
            intent.putExtra("price", debt.sum);
        Activity activity = WinTools.CurrentActivity();
        if(activity != null)
                activity.startActivityForResult(intent, 102);
    }

}
