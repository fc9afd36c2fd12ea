/*
 * Shows the account's devices in a list and deletes a device when its item is clicked. onCreate
 * picks a layout manager from the concrete type of the device view and sets result code 1, or 4
 * when Device.device is already set. It then calls loadData, which fetches the list and builds an
 * adapter whose click handler deletes the clicked device. loadData then starts selectActiveDevice,
 * which polls until the current device's holder exists and gives it focus. The result codes set
 * here and after a delete are what the calling activity receives when this one finishes.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.holders.DeviceHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

public class DeviceActivity extends EventsActivity {
	private RecyclerView mDeviceView;
	private ApiViewAdapter mApiViewAdapter;
	/**
	 * Sum of every dy passed to onScrolled, so it tracks the vertical offset since creation; zero
	 * means the list is at its top.
	 */
	protected int scrollY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device);

		if (getIntent().getBooleanExtra("settings", false))
			Metrics.page("device_manager" , init_count++);
		else
			Metrics.page("device" , init_count++);

		findViewById(R.id.btnExit).setOnClickListener( v -> {
			finish();
		});

		mDeviceView = findViewById(R.id.deviceView);
		// A Grid gets two columns and no scroll listener; ListHorizontal and ListVertical get
		// linear managers plus the listener that drives the fade indicators.
		if (mDeviceView instanceof Grid)
			mDeviceView.setLayoutManager(new GridLayoutManager(this, 2));
		else {
			if (mDeviceView instanceof ListHorizontal) {
				LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
				mDeviceView.setLayoutManager(mLayoutManager);
			}

			if (mDeviceView instanceof ListVertical) {
				LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
				mDeviceView.setLayoutManager(mLayoutManager);
			}
			mDeviceView.addOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
					super.onScrolled(rv, dx, dy);
					scrollY += dy;

					// The layout may not contain fide_up, so it is looked up and checked before
					// use.
					if (findViewById(R.id.fide_up) != null)
						findViewById(R.id.fide_up).setVisibility(scrollY == 0 ? View.GONE : View.VISIBLE);

					// The down indicator stays visible while offset plus extent is below the
					// range: with range 1000, extent 500 and offset 300, 800 < 1000 shows it, and
					// at offset 500 the sum equals the range and it hides.
					int totalItemCount = rv.computeVerticalScrollRange();
					int visibleItemCount = rv.computeVerticalScrollOffset() + rv.computeVerticalScrollExtent();

					findViewById(R.id.fide_down).setVisibility(visibleItemCount < totalItemCount ? View.VISIBLE : View.GONE);
				}
			});
		}
		// Default result 1; when a device is already registered the texts switch to the device
		// strings and the result becomes 4.
		setResult(1);

		if (Device.device != null)  {
			((TextView) findViewById(R.id.device_title)).setText(getResources().getString(R.string.device_title));
			((TextView) findViewById(R.id.device_description)).setText(getResources().getString(R.string.device_description));
			((TextView) findViewById(R.id.btnExit)).setText(getResources().getString(R.string.device_cancel));
			setResult(4);
		}

		loadData();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down is handled here; Back closes the screen, and Enter and every other key go
		// to the default dispatch.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return super.dispatchKeyEvent(event);

		if  (GlobalVar.isBack(event)) {
			finish();
			return true;
		}

		if  (GlobalVar.isEnter(event) )
			return super.dispatchKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 *	Load list of device and pass to view list
	 */
	private void loadData() {
		DeviceList.list(new DeviceList.loadDevices() {
			@Override
			public void onLoad(DeviceList[] items) {
				// A null or empty list leaves the view without an adapter, so nothing is shown or
				// focused.
				if (items == null || items.length == 0) return;
				// The item to focus is the current device, or the first item when no device is
				// set.
				long to_select = Device.device == null ?  items[0].getId() : Device.device.getId();
				mApiViewAdapter = new ApiViewAdapter<>(items, (view, object, type) -> {
					if (type == FocusType.click) {
						DeviceList device = (DeviceList) object;
						// After a successful delete the result depends on state. With no current
						// device the result is 4. If the deleted device is the current one, the
						// stored device id and phone are cleared, a logout message is shown, and
						// the result is 1, or exit_app when the screen was opened from settings.
						// Deleting another device keeps the earlier result. Each success path then
						// finishes the activity.
						device.delete(new DeviceList.loadDevice() {
							@Override
							public void onLoad(DeviceList device_t) {
								Metrics.event("delete", 0);
								if (Device.device == null) {
									setResult(4);
								}else

								if (Device.device.id.equals(device.id)) {
									GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
									Toasty.info(getBaseContext(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
									GlobalVar.GlobalVars().setPrefStr("phone24h", "");
									setResult(1);
									if (getIntent().getBooleanExtra("settings", false))
										setResult(ActivityResult.exit_app.index());
								}

								finish();

							}

							@Override
							public void onError(int status_code, Message error) {
								// On a failed delete the error is reported and the activity stays
								// open.
								GlobalVar.GlobalVars().error(error, 2L);
							}
						});
					}
				}, DeviceHolder.class, to_select, true);
				mDeviceView.setAdapter(mApiViewAdapter);
				// Focus is deferred by 10 ms so the RecyclerView can lay out the new adapter
				// first.
				new Handler().postDelayed(() -> selectActiveDevice(to_select), 10);
			}

			@Override
			public void onError(int status_code, Message error) {
				GlobalVar.GlobalVars().error(error, 2L);
			}
		});
	}

	/**
	 * Make focus on active device
	 *
	 * @param to_select active device id
	 */
	private void selectActiveDevice(long to_select) {
		// findViewHolderForItemId returns null while the item is not laid out; in that case the
		// list scrolls to the item's adapter position and the check repeats every 10 ms until a
		// holder appears and takes focus.
		JViewHolder vh = (JViewHolder) mDeviceView.findViewHolderForItemId(to_select);
		if (vh == null) {
			long pos = mApiViewAdapter.getPositionId(to_select);
			mDeviceView.scrollToPosition((int) pos);
			new Handler().postDelayed(() -> selectActiveDevice(to_select), 10);
		}
		else
			vh.itemView.requestFocus();
	}
}
