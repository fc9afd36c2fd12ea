/*
 * Hosts one settings screen per launch. The int "page" extra picks an entry from a fixed table
 * that supplies a title resource, a fragment class and a metrics name. onCreate fills the header,
 * creates that fragment and swaps it into the main view. Guest users asking for pages 2, 3 or 4
 * get a registration prompt instead. Results of child screens come back through onActivityResult,
 * which either closes this screen with a forwarded result or asks for a refresh through
 * action("update_view"). Key presses go to focused Common views first, and finish can open the
 * home screen when the launch flagged a first start.
 */
package ag.a24h.settings2;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.MessageFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.home.HomeActivity;
import ag.common.data.DataObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class Settings2Activity extends EventsActivity {
    final static private String TAG = Settings2Activity.class.getSimpleName();
    /**
     * Metrics name of the page being shown. It stays null when no table entry matches the
     * requested id.
     */
    private String page;
    /**
     * Table entry the screen was built from. A locale change uses it to re-resolve the title, and
     * a returning child screen is reported under its metrics name. It is null until onCreate finds
     * a match.
     */
    private SettingsPage currentSettingsPage;
    /**
     * Requested page id, 0 when the intent has no "page" extra. onActivityResult uses it to choose
     * between refreshing in place and closing.
     */
    private int current_page = 0;

    private TextView mTitleView;

    /**
     * Searched in order by onCreate, and the first entry whose id matches wins. The ids are
     * unique. Sections use single digits, and their sub-pages use three-digit ids that start with
     * the section number, such as 301 to 305 under 3. Several ids share one fragment class and
     * differ only in title or metrics name; for example, PaymentCardFragment backs 303, 330 and
     * 343.
     */
    private static final SettingsPage[] SettingsPages = {
            new SettingsPage(7, R.string.settings_title_exit, SettingsExitFragment.class, "settings_exit"),
            new SettingsPage(6, R.string.settings_title_support, SettingsSupportFragment.class, "settings_support"),
            new SettingsPage(601, R.string.settings_support_agreement, SettingsAgreementFragment.class, "settings_agreement"),
            new SettingsPage(602, R.string.settings_support_regulation, SettingsTermsFragment.class, "settings_terms_of_use"),
            new SettingsPage(603, R.string.settings_support_policy, SettingsPrivacyFragment.class, "settings_privacy_policy"),
            new SettingsPage(5, R.string.settings_main_restrictions, RestrictionsFragment.class, "settings_restrictions"),
            new SettingsPage(501, R.string.settings_restrictions_profile, ProfileSelectFragment.class, "settings_restrictions_profile"),
            new SettingsPage(502, R.string.settings_restrictions_parent_controls, ParentControlFragment.class, "settings_restrictions_parent_controls"),
            new SettingsPage(4, R.string.settings_main_promocode, PromocodeFragment.class, "settings_main_promo_code"),
            new SettingsPage(401, R.string.settings_main_promocode, PromocodeConfirmFragment.class, "settings_main_promo_code_confirm"),
            new SettingsPage(411, R.string.settings_main_promocode, PromocodeOkFragment.class, "settings_main_promo_code_ok"),
            new SettingsPage(412, R.string.settings_main_promocode, PromocodeFailFragment.class, "settings_main_promo_code_fail"),
            new SettingsPage(3, R.string.settings_main_payment, PaymentSystemFragment.class, "settings_main_payment"),
            new SettingsPage(301, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans"),
            new SettingsPage(302, R.string.settings_payment_balans, PaymentPhoneFragment.class, "settings_payment_phone"),
            new SettingsPage(303, R.string.settings_payment_balans, PaymentCardFragment.class, "settings_payment_card"),
            new SettingsPage(304, R.string.settings_payment_balans, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(305, R.string.settings_payment_packet, PaymentLinkedCardFragment.class, "settings_payment_linked"),
            new SettingsPage(300, R.string.settings_payment_packet, PaymentSystemFragment.class, "settings_main_payment_packet"),
            new SettingsPage(330, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_packet"),
            new SettingsPage(331, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_packet"),

            new SettingsPage(343, R.string.settings_payment_packet, PaymentCardFragment.class, "settings_payment_card_single_packet"),
            new SettingsPage(342, R.string.settings_payment_packet, PaymentPhoneFragment.class, "settings_payment_phone_single_packet"),

            new SettingsPage(310, R.string.settings_payment_balans, PaymentAmountFragment.class, "settings_payment_balans_start"),
            new SettingsPage(320, R.string.settings_payment_balans, PaymentProcessFragment.class, "settings_payment_process"),
            new SettingsPage(321, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_process_packet"),

            new SettingsPage(322, R.string.settings_payment_packet, PaymentProcessFragment.class, "settings_payment_single_packet"),

            new SettingsPage(2, R.string.settings_main_subscribe, SubscriptionsFragment.class, "settings_main_subscribe"),
            new SettingsPage(201, R.string.settings_main_tariff, TariffFragment.class, "settings_main_tariff"),
            new SettingsPage(202, R.string.settings_main_packet, PacketFragment.class, "settings_main_packet"),
            new SettingsPage(210, R.string.settings_main_packet_quick, PacketQuickFragment.class, "settings_main_packet_quick"),

            new SettingsPage(1, R.string.settings_main_base, GeneralFragment.class, "settings_main_base"),

            new SettingsPage(0, R.string.settings_main, SettingsMainFragment.class, "settings"),
            new SettingsPage(8, R.string.settings_main_language, LanguageFragment.class, "settings_exit"),
    };

    /**
     * Receives named events carrying an id and a payload. The base class handles each one first,
     * and three of them are also handled here.
     */
    @Override
    public void call(String method, long id, JObject data) {
        super.call(method, id, data);
        switch (method) {
            case "updating_locale":
                if (mTitleView != null && currentSettingsPage != null) {
                    // Reads the entry's title resource again so it shows in the newly applied
                    // locale.
                    String title = getResources().getString(currentSettingsPage.titleId);
                    mTitleView.setText(title);
                }
                break;
            case "metrics_back":
                // Reports a back navigation for this page. init_count is post-incremented, so each
                // report carries a new counter value.
                ag.counters.Metrics.back(page, String.valueOf(init_count++));
                break;
            case "accessCode":
                // The event id becomes the metrics id of the registration prompt.
                accessCode(id);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        mTitleView = findViewById(R.id.title);

        Base24hFragment fragment = null;
        Intent intent = getIntent();
        current_page = 0;
        float price = 0f;
        if (intent != null) {
            current_page = intent.getIntExtra("page", current_page);
            // Only guests are diverted, and only for pages 2, 3 and 4. Other pages, and users who
            // are not guests, build the screen normally.
            if (Users.user != null && Users.user.is_guest) {
                if (current_page == 2 || current_page == 4 || current_page == 3) {
                    // The prompt is posted 100 ms later so onCreate can finish first. Returning
                    // here leaves the activity without any fragment, and every outcome of
                    // accessCode closes it. Example: a guest launched with page 3 sees only the
                    // prompt over an empty screen.
                    new Handler().postDelayed(() -> accessCode(current_page), 100);
                    return;
                }
            }
            Log.i(TAG, "current_page:" + current_page);
            price = intent.getFloatExtra("price", 0f);
            Log.i(TAG, "price:" + price);
            // A nonzero price extra shows the price header with the payment-type label. This
            // header is set before the per-page cases, so case 3 below can see that a price was
            // given.
            if (0f != price) {
                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_main_payment_type);
                ((TextView) findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(price));
            }
        }

        // Finds the table entry for current_page. If nothing matches, fragment stays null and no
        // fragment is shown.
        for (SettingsPage item : SettingsPages) {
            if (item.id != current_page) continue;
            // Window title and header come from the table first; the cases below may replace the
            // header text.
            setTitle(item.titleId);
            page = item.statName;
            mTitleView.setText(item.titleId);
            switch (item.id) {
                case 0:
                    // Asynchronous: the balance header appears only after the load returns, and a
                    // failed load leaves the header hidden.
                    Users.Balance.load(new Users.Balance.Load() {
                        @Override
                        public void onLoad(Users.Balance event) {
                            // Shown only for a positive balance. The amount displayed is the
                            // user's balance string parsed as a float, not the event's own value.
                            if (event.balance > 0f && Users.user != null) {
                                findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                                ((TextView) findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(Float.parseFloat(Users.user.userBalance())));
                            }
                        }
                        @Override
                        public void onError(int code, Message error) {
                        }
                    });
                    break;
                case 310: // Баланс Пополнить баланс
                    break;
                case 3:
                    // Shows the balance only when the launcher passed no price. Example: price 0
                    // shows the user's balance, while price 199.0 keeps 199.0 under the
                    // payment-type label set earlier.
                    if (price == 0) {
                        if (Users.user != null) {
                            findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.packetTime)).setText(R.string.settings_payment_balans_title);
                            ((TextView) findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(Float.valueOf(Users.user.userBalance())));
                        }
                    }
                    mTitleView.setText(item.titleId);
                    break;
                case 210:
                    // Channel name takes priority, and the video name is the fallback. With
                    // neither, the table title from above stays.
                    Channel channel = (Channel) intent.getSerializableExtra("channel");
                    if (channel != null) {
                        mTitleView.setText(getString(R.string.settings_main_packet_quick, channel.name));
                    } else {
                        Video video = (Video) intent.getSerializableExtra("video");
                        if (video != null) {
                            mTitleView.setText(getString(R.string.settings_main_video_quick, video.name));
                        }
                    }
                    break;
                case 202:
                    DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                    // A Packet shows its name, price and period. QuickPackets shows its combined
                    // title and total price.
                    if (obj instanceof Packet) {
                        Packet pac = (Packet) obj;

                        String name = pac.name;
                        mTitleView.setText(getString(R.string.settings_main_packet, name));
                        ((TextView) findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(pac.price));
                        ((TextView) findViewById(R.id.packetTime)).setText(pac.getPeriodTime());
                    } else if (obj instanceof Channel.QuickPackets) {
                        Channel.QuickPackets quick = (Channel.QuickPackets) obj;
                        String name = quick.getTitle();
                        // Long combined titles are replaced by a generic string. Example: a
                        // 30-character title uses settings_main_packet_all, and a 20-character one
                        // is inserted into settings_main_packet.
                        if (name.length() > 24) {
                            mTitleView.setText(getString(R.string.settings_main_packet_all));
                        } else {
                            mTitleView.setText(getString(R.string.settings_main_packet, name));
                        }
                        ((TextView) findViewById(R.id.packetPrices)).setText(PropertyWrapper.amount(quick.totalPrice));
                    }
                    // Both price views are made visible after either branch, even when obj is of
                    // neither type.
                    findViewById(R.id.packet_price).setVisibility(View.VISIBLE);
                    findViewById(R.id.packetTime).setVisibility(View.VISIBLE);
                    break;
                case 411:
                    // title is already set above
                    break;
                default:
                    mTitleView.setText(item.titleId);
                    break;
            }

            try {
                // newInstance needs an accessible no-argument constructor. When it fails, the
                // screen falls back to SettingsMainFragment so it still gets a fragment.
                fragment = (Base24hFragment) item.fragment.newInstance();
            } catch (InstantiationException e) {
                fragment = new SettingsMainFragment();
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                fragment = new SettingsMainFragment();
                e.printStackTrace();
            }
            currentSettingsPage = item;
            String stat = page;
            // An optional "prefix" extra tags the page metric. Example: prefix "home" with page
            // "settings_main_payment" reports "home_settings_main_payment".
            if (getIntent() != null) {
                String prefix = getIntent().getStringExtra("prefix");
                if (prefix != null && !prefix.isEmpty()) {
                    stat = prefix + "_" + stat;
                }
            }
            ag.counters.Metrics.page(stat, 0L);
            // Stops at the first match, so only one fragment is ever created.
            break;
        }

        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // Removes every existing fragment except MessageFragment instances, so message
            // overlays survive the swap. Each removal is its own transaction.
            // commitAllowingStateLoss lets it run even after the state was saved, but the change
            // may then be missing from the saved state.
            for (Fragment frag: fm.getFragments()) {
                if (!(frag instanceof MessageFragment)) {
                    fm.beginTransaction().remove(frag).commitAllowingStateLoss();
                }
            }
            FragmentTransaction transaction = fm.beginTransaction();
            // The new fragment is added to main_view only after the old ones have been queued for
            // removal.
            transaction.add(R.id.main_view, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Logs the id under two metric names, then shows a confirm dialog. Confirming, declining and
     * cancelling all finish this activity.
     */
    private void accessCode(long id) {
        ag.counters.Metrics.event("guest_settings_register", id);
        ag.counters.Metrics.page("guest_settings_register", id);
        DialogTools.confirm(
                WinTools.getString(R.string.enter_title),
                WinTools.getString(R.string.enter_message),
                WinTools.getString(R.string.enter_message_no),
                WinTools.getString(R.string.enter_message_ok),
                2,
                (d, res) -> {
                    // Restores the view of whichever activity showed the dialog, before acting on
                    // the choice.
                    Activity activity = DialogTools.getActivity();
                    if (activity instanceof EventsActivity) {
                        ((EventsActivity)activity).restoreView();
                    }
                    // Result 0 starts the login flow asking for a phone number. Any other result
                    // is logged as a refusal.
                    if (res == 0) {
                        ag.counters.Metrics.event("guest_settings_register_start", 0L);
                        // The target class comes from the Login2Activity.self instance. It is
                        // started from the dialog's activity with request code 100, and this
                        // screen then closes.
                        Intent intent = new Intent(DialogTools.getActivity(), Login2Activity.self.getClass());
                        intent.putExtra("enter_phone", true);
                        DialogTools.getActivity().startActivityForResult(intent, 100);
                        finish();
                    } else {
                        ag.counters.Metrics.event("guest_settings_register_no", id);
                        finish();
                    }
                });
        // The cancel listener is attached after confirm returns, to the alertDialog field of the
        // dialog's activity, and only when that field is set. This cast requires that activity to
        // be an EventsActivity.
        EventsActivity events = (EventsActivity) DialogTools.getActivity();
        if (events.alertDialog != null) {
            events.alertDialog.setOnCancelListener(dialogInterface ->
            {
                ag.counters.Metrics.backPage(id);
                ag.counters.Metrics.event("guest_settings_register_cancel", id);
                finish();
            });
        }
    }

    /**
     * Reports the back navigation under the current page's metrics name before anything else, with
     * a new init_count value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentSettingsPage != null) {
            ag.counters.Metrics.back(currentSettingsPage.statName, String.valueOf(init_count++));
        }
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, String.format("back settings page:%d result: %d", current_page, resultCode));
        // Maps the raw result code to an ActivityResult value. Codes without a case here fall
        // through to the checks further down.
        switch (ActivityResult.getValue(resultCode)){
            case error_web_form:
                DialogTools.alert(getString(R.string.title_error), getString(R.string.error_payment), null);
                break;
            case exit_app:
                // exit_app and no_action are passed on to this screen's caller with the same code,
                // then the screen closes.
                setResult(ActivityResult.exit_app.index());
                finish();
                break;
            case no_action:
                setResult(ActivityResult.no_action.index());
                finish();
                break;
            case update_view:
                action("update_view", 0);
                break;
            case hide_dialog:
                // Pages 0, 2 and 201 stay open and refresh. Other pages close and forward
                // pay_state to the caller, which gets 0 when data is null or lacks that extra.
                if (current_page == 0 || current_page == 2 || current_page == 201) {
                    action("update_view", 0);
                } else {
                    Intent intent = new Intent();
                    if (data != null) {
                        intent.putExtra(
                                "pay_state",
                                data.getIntExtra("pay_state", 0)
                        );
                    }
                    // Quick-pay launches close at once. Otherwise finish runs 10 ms later through
                    // a Handler.
                    if (getIntent().getBooleanExtra("quickPay", false)) {
                        setResult(ActivityResult.hide_dialog.index(), intent);
                        finish();
                    } else {
                        setResult(ActivityResult.hide_dialog.index(), intent);
                        Handler h = new Handler();
                        h.postDelayed(this::finish, 10);
                    }
                }
                break;
        }
        // Result code 20 or 201 on the main page reloads the user first and refreshes after the
        // load. A failed load goes to the global error handler.
        if ((resultCode == 20 || resultCode == 201) && current_page == 0) {
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users event) {
                    action("update_view", 0);
                }
                @Override
                public void onError(int msg, Message error) {
                    GlobalVar.GlobalVars().error(error, 2L);
                }
            });
        }

        // Runs after every result, so one result can request a refresh more than once. Example:
        // update_view requests it twice, and hide_dialog on page 0 also does.
        action("update_view", 0);
    }

    /**
     * Offers the key event to focused {@link Common} views whose ancestors are all visible;
     * an unhandled back key closes the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed here. Key-up and other actions go straight to the
        // default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)  {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        boolean res = false;
        View cv = getCurrentFocus();
        // Walks from the focused view up its parent chain, so the innermost Common view that
        // handles the key wins.
        if (cv != null) do {
            if (cv instanceof Common) {
                boolean enable = true;
                View view = cv;
                // Climbs the ancestors of the candidate. Only a GONE ancestor disables it;
                // INVISIBLE ancestors do not. The climb stops at the top view, whose parent is not
                // a View.
                do {
                    view = (View) view.getParent();
                    if (view == null) {
                        break;
                    }
                    if (view.getVisibility() == View.GONE) {
                        enable = false;
                        break;
                    }
                } while (view.getParent() instanceof View);

                if (enable) {
                    // The assignment stores whether the view handled the key. True ends the walk.
                    if (res = cv.dispatchKeyEvent(event)) {
                        break;
                    }
                }
            }
            // Stops at the root view, whose parent is not a View, before the cast below could
            // fail.
            if (!(cv.getParent() instanceof View)) {
                break;
            }
            cv = (View) cv.getParent();
        } while (cv != null);

        // A back key that no Common view handled closes the screen and counts as handled.
        if (!res && GlobalVar.isBack(event)) {
            finish();
            res = true;
        }
        // The default dispatch runs only when nothing above handled the key.
        return res || super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // A launch flagged FirstStart opens HomeActivity before closing. This applies to every
        // close path, including the back key, dialog outcomes and forwarded results.
        if (getIntent().getBooleanExtra("FirstStart", false)) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivityForResult(intent, 100);
        }
        super.finish();
    }


    /**
     * Immutable table row. id is matched against the "page" extra, titleId is a string resource,
     * and statName is the metrics page name.
     */
    static class SettingsPage {
        private final int id;
        final int titleId;
        final String statName;
        /**
         * Instantiated through its no-argument constructor and cast to Base24hFragment.
         */
        private final Class fragment;

        SettingsPage(int id, int titleId, Class fragment, String statName) {
            this.id = id;
            this.titleId = titleId;
            this.fragment = fragment;
            this.statName = statName;
        }
    }
}
