/*
 * Application class that sets up global services when the process starts and exposes its instance
 * through getSelf. onCreate stores the instance first, then assigns SeriesActivity and
 * FilmActivity to ActivityManager's multiActivity and singleActivity fields. It then initialises
 * wrappers, counters, cache, media state and partners in a fixed sequence. Several of these groups
 * sit in catch blocks that only print the stack trace, so a failing service does not stop startup.
 * restartApplication schedules the start activity and ends the process, while initStreams and
 * initPartners are protected steps a subclass can override.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Partner;
import ag.a24h.common.EventsActivity;
import ag.a24h.system.MediaState;
import ag.a24h.views.vod.FilmActivity;
import ag.a24h.views.vod.SeriesActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.GMSWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.CacheManager;
import ag.system.MemoryChecker;
import ag.system.TryMe;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

public class a24hApplication extends MultiDexApplication  {
	private final static String TAG = a24hApplication.class.getCanonicalName();
	/**
	 * Null until onCreate runs; static code such as AbTest reaches resources through it.
	 */
	private static a24hApplication self;
	public static boolean isFailOver = false;
	public static boolean isStart = false;

	public static a24hApplication getSelf() {
		return self;
	}

	/**
	 * Перезапуск приложения
	 */
	public void restartApplication() {
		Log.i(TAG, "restartApplication");
		Intent intent = new Intent(getApplicationContext(), ActivityManager.startActivity);
		// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code. The RTC
		// alarm fires 5 s later without waking the device, and System.exit then ends the process
		// so the alarm relaunches the start activity. If no AlarmManager is available, the process
		// still exits but nothing restarts it.
		PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		if (mgr != null)
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, mPendingIntent);
		System.exit(0);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other setup so code called below can already use getSelf.
		self = this;
		ActivityManager.multiActivity = SeriesActivity.class;
		ActivityManager.singleActivity = FilmActivity.class;

		// Each catch only prints the stack trace, so later initialisation runs even when one of
		// these services fails.
		try {
			GlobalVar.GlobalVars().setApp(this);

			WinTools.setContext(this);
			Log.i(TAG, "GMS:" + GMSWrapper.gmsServer());

			FirebaseWrapper.initFireBase();
			SentryWrapper.init();

			Metrics.page("start", 0);
		} catch (NullPointerException  | ClassCircularityError e) {
			e.printStackTrace();}
		catch (NoSuchFieldError e) {
			e.printStackTrace();}
		catch (NoSuchMethodError e) {
			e.printStackTrace();}
		catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();}
		catch (Resources.NotFoundException e) {
			e.printStackTrace();}
		catch (NoClassDefFoundError e) {
			e.printStackTrace();}
		catch (RuntimeException e) {
			e.printStackTrace();}

		SentryWrapper.property();
		PropertyWrapper.init();

		try {
			Login2Activity.bFirstStart = true;
			CacheManager.cacheDir(getCacheDir().getPath());
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}

		TryMe.init();

		initStreams();

		Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);

		MemoryChecker.freeMemory();

		// Android TV channels and messaging topics are skipped when Vendor.isWildRed is true.
		if (!Vendor.isWildRed()) {
			AndroidTVWrapper.initChannels();
			MessagingWrapper.initTopics();
		}

		Log.i(TAG, "init_Topics");


		try {
			MediaState.init();
			// The TNS counter starts when resources are unavailable or the use_tns_counter flag is
			// true.
			if (getResources() == null || getResources().getBoolean(R.bool.use_tns_counter))
				TNSCounter.init();
		} catch (NullPointerException | ClassCircularityError e) {
			e.printStackTrace();}
		catch (RuntimeException e) {
			e.printStackTrace();}

		Log.i(TAG, "APP_INIT");
		YandexWrapper.initYandex(this);
		initPartners();
		Log.i(TAG, "PARTNER_INIT");

		Metrics.exist();
		FirebaseWrapper.initProperty();
	}

	/**
	 * Init streams
	 */
	protected void initStreams() {
		PropertyWrapper.initStreams();
	}

	/**
	 *  Init partners
	 */
	protected void initPartners() {
		Partner.init();
	}

	public static boolean isActive() {
		Activity now_activity = WinTools.CurrentActivity();
		// Casts the current activity to EventsActivity, so it assumes every current activity is
		// one. The result is true only when an activity exists, is neither destroyed nor
		// finishing, and its isFinish returns false.
		return (now_activity != null && !now_activity.isDestroyed() && !now_activity.isFinishing() && !((EventsActivity) now_activity).isFinish());
	}

	/**
	 * Incremented on each onTerminate and sent as the value of the terminate event.
	 */
	private static int finishCount = 0;
	@Override
	public void onTerminate() {
		super.onTerminate();
		Metrics.event("terminate" ,  finishCount++);
	}

	@Override
	public void onLowMemory ()   {
		super.onLowMemory();

		MemoryChecker.freeMemory();
	}

	/**
	 * Logout from application
	 */
	public void applicationLogout() {
		PropertyWrapper.logout();
	}

	public void restart() {

	}

	/**
	 * Log new device
	 *
	 * @param device new device
	 */
	public void newDevice(Device device) {
		Log.i(TAG, "device: " +  device);
	}

	public void onExitApp() {

	}

	public void updateApplication() {

	}
}
