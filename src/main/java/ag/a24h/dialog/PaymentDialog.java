/*
 * Shows a payment-method picker for a price taken from the Intent passed to show(Intent,
 * OnClickListener), and reports the chosen method to the caller's listener. show stores the Intent
 * and listener before calling show(), so onCreate can read the "price" extra while it builds the
 * view. loadData fills the list from the first account's pay forms, putting a card entry first
 * when a card is saved. The paymentAccess text toggles between two states with the D-pad, and
 * clicking it opens the settings activity on a page chosen by that state. Metrics events track
 * opening, selection and cancel.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.v4.holders.PaymentHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PaymentDialog extends Dialog {
	private DialogInterface.OnClickListener onClickListener;
	private ApiViewAdapter mApiViewAdapter;
	/**
	 * Static, so the count runs across all dialog instances; show sends the current value and then
	 * increments it, so the first opening reports 0.
	 */
	private static long payment_count = 0;
	private Intent data = null;
	private final Activity activity;
	private TextView paymentAccess;
	/**
	 * Either 1 or 2; it picks both the paymentAccess text and the settings page (602 or 603)
	 * opened on click.
	 */
	private int paymentAccessState = 1;
	/**
	 * D-pad keys that toggle paymentAccessState while paymentAccess has focus.
	 */
	private final Integer[] keys = new Integer[]{
			KeyEvent.KEYCODE_DPAD_LEFT,
			KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_DOWN
	};

	public PaymentDialog(Activity activity) {
		super(activity, R.style.AppDialogTheme);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_payment);

		final String titile = activity.getString(R.string.payment_system_title);
		// data is only set by show(Intent, OnClickListener), which must run before this point,
		// since a missing "price" extra falls back to 0.
		final String description =activity.getString(R.string.payment_price_title, PropertyWrapper.amount(data.getFloatExtra("price", 0)));

		((TextView) findViewById(R.id.title)).setText(titile);
		((TextView) findViewById(R.id.description)).setText(description);

		if (getWindow() != null) {
			getWindow().setLayout(GlobalVar.scaleVal(900), GlobalVar.scaleVal(520));
		}

		ListVertical listView = (ListVertical) findViewById(R.id.listView);
		listView.setLayoutManager(new LinearLayoutManager(activity));

		paymentAccess = (TextView) findViewById(R.id.paymentAccess);
		Spanned spanned = Html.fromHtml(activity.getString(R.string.payment_access));
		paymentAccess.setText(spanned);

		Metrics.page("PaymentSystem", 0L);
		// This listener is replaced by the one set in show(Intent, OnClickListener), because
		// Dialog.show() runs onCreate before that call returns.
		setOnCancelListener(dialog -> Metrics.backPage(0L));

		listView.setAdapter(mApiViewAdapter = new ApiViewAdapter<>(
				new SettingsTypeMenu[]{}, (pos, object, type) -> {
			if (type == FocusType.click) {
				// dismiss() does not fire the cancel listener, so choosing an item sends the
				// "select" metric, not "cancel". The metric is only sent when a listener is set.
				dismiss();
				if (onClickListener != null) {
					Metrics.event("select", object.getId());
					// The id passed here is the one assigned in loadData: -10 for the saved card,
					// otherwise the item's position among the active pay forms.
					onClickListener.onClick(PaymentDialog.this, (int) object.getId());
				}
			}
		}, PaymentHolder.class, 0L, true));

		loadData();
		findViewById(R.id.btnClose).setOnClickListener(v -> cancel());

		paymentAccess.setOnClickListener(v -> {
			// State 1 opens settings page 602 and state 2 opens 603, with request code 1 so the
			// result returns to the calling activity.
			int page = 1 == paymentAccessState ? 602 : 603;
			Intent intent = new Intent(activity, ActivityManager.settingsActivity);
			intent.putExtra("page", page);
			activity.startActivityForResult(intent, 1);
		});

		paymentAccess.setOnKeyListener((view, keyCode, keyEvent) -> {
			// Only key-down events for the keys in the keys array are consumed; any other key
			// falls through to normal handling.
			if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && Arrays.asList(keys).contains(keyCode)) {
				Spanned sp;
				// From API N on, the framework Html.fromHtml with a mode flag is used. Older
				// versions use HtmlCompat, the "_old" strings, and LinkMovementMethod so links in
				// the text can be followed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					sp = Html.fromHtml(activity.getString(R.string.settings_payment_access2), Html.FROM_HTML_MODE_LEGACY);
					if (1 == paymentAccessState) {
						paymentAccessState = 2;
						sp = Html.fromHtml(activity.getString(R.string.settings_payment_access3), Html.FROM_HTML_MODE_LEGACY);
					} else {
						paymentAccessState = 1;
					}
					paymentAccess.setText(sp);
				} else {
					sp = HtmlCompat.fromHtml(activity.getString(R.string.settings_payment_access2_old), 0);
					if (1 == paymentAccessState) {
						paymentAccessState = 2;
						sp = HtmlCompat.fromHtml(activity.getString(R.string.settings_payment_access3_old), 0);
					} else {
						paymentAccessState = 1;
					}
					paymentAccess.setMovementMethod(LinkMovementMethod.getInstance());
					paymentAccess.setText(sp);
				}
				return true;
			}
			return false;
		});

		paymentAccess.setOnFocusChangeListener((view, b) -> {
			Spanned sp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
					Html.fromHtml(activity.getString(R.string.settings_payment_access), Html.FROM_HTML_MODE_LEGACY)
					: HtmlCompat.fromHtml(activity.getString(R.string.settings_payment_access), 0);
			// Gaining focus always resets the state to 1 and shows the access2 text. Losing focus
			// shows the base text without changing the state.
			if (b) {
				sp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
						Html.fromHtml(activity.getString(R.string.settings_payment_access2), Html.FROM_HTML_MODE_LEGACY)
						: HtmlCompat.fromHtml(activity.getString(R.string.settings_payment_access2_old), 0);
				paymentAccessState = 1;
			}

			paymentAccess.setText(sp);
		});

		Spanned sp0 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
				Html.fromHtml(activity.getString(R.string.settings_payment_access), Html.FROM_HTML_MODE_LEGACY)
				: HtmlCompat.fromHtml(activity.getString(R.string.settings_payment_access), 0);
		paymentAccess.setText(sp0);
	}

	private void loadData() {
		// Loads pay forms for the first account only. onError retries every 100 ms with no limit
		// until a load succeeds.
		Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
			@Override
			public void onLoad(Users.Account.PayForms[] items) {
				// Guards against a callback arriving after the dialog's context is gone.
				if (getContext() == null) {
					return;
				}
				SettingsTypeMenu[] data = new SettingsTypeMenu[items.length + (Users.cardCount() > 0 ? 1 : 0)];

				int i = 0;
				List<SettingsTypeMenu> dataList = new ArrayList<>();
				// менюшка для БК со своими полями
				if (Users.cardCount() > 0) {
					// Masks the first saved card number into a four-group pattern for the title.
					String pan = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
					dataList.add(new SettingsTypeMenu(-10, "m0",
							"Карта: " + pan,
							"Оплата пройдет с вашей карты",
							SettingsTypeMenu.MenuType.MORE));
					// i counts the card entry so the pay-form ids below start at 0. For example,
					// with a card saved, the first active form gets id 1 - 1 = 0 and the second
					// gets 2 - 1 = 1.
					i++;
				}

				for (Users.Account.PayForms item : items) {
					// Inactive pay forms are skipped and take no id.
					if (item.is_active) {
						String text = item.title;
						// With a card saved, the first active pay form is relabelled with the
						// settings_new_card string.
						if (Users.cardCount() > 0 && dataList.size() == 1) {
							text = getContext().getResources().getString(R.string.settings_new_card);
						}
						dataList.add(new SettingsTypeMenu(dataList.size() - i, "m" + item.id,
								text, item.description, SettingsTypeMenu.MenuType.MORE));
					}
				}
				mApiViewAdapter.setDataSet(dataList.toArray(new SettingsTypeMenu[0]));
			}

			@Override
			public void onError(int codeError, Message message) {
				new android.os.Handler().postDelayed(PaymentDialog.this::loadData, 100);
			}
		});
	}

	public void show(Intent data, DialogInterface.OnClickListener onClickListener) {
		Metrics.event("payment", payment_count++);
		// запомним с чем пришли на открытие диалога
		this.data = data;
		this.onClickListener = onClickListener;
		show();
		// Set after show() so it replaces the listener from onCreate. Cancelling reports the
		// "cancel" metric, broadcasts "cancel_payment" and pops the metrics page.
		setOnCancelListener(dialog -> {
			Metrics.event("cancel", 0L);
			GlobalVar.GlobalVars().action("cancel_payment", 0L);
			Metrics.backPage(0L);
		});
	}
}
