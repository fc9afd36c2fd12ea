/*
 * Reads the Play install referrer in the background and hands its string to the device API.
 * checkInstallReferrer() returns early when the checkedInstallReferrer preference is true.
 * Otherwise it builds a client and queues the connection on a single background thread. The setup
 * callback fetches the referrer, posts it to the main thread and ends the connection on each of
 * its paths.
 */
package ag.common.tools;

import ag.a24h.a24hApplication;
import ag.a24h.api.Device;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class InstallReferrer {
	private static final String TAG = InstallReferrer.class.getName();
	/**
	 * With one worker thread, repeated checks queue up and run one at a time.
	 */
	private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
	private static final String prefKey = "checkedInstallReferrer";

	public static void checkInstallReferrer(){
		if( GlobalVar.GlobalVars().getPrefBoolean(prefKey, false) )
			return; // Already checked.

		// Create a referrer client
		try {
			final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(a24hApplication.getSelf()).build();
			backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	static void getInstallReferrerFromClient(final InstallReferrerClient referrerClient){
		// connect to the Referrer service
		try {
			referrerClient.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					// Any response other than OK ends the connection without reporting anything.
					if( responseCode != InstallReferrerClient.InstallReferrerResponse.OK ) {
						referrerClient.endConnection();
						return;
					}
					ReferrerDetails details = null;
					try {
						// Get the install referrer from the client
						details = referrerClient.getInstallReferrer();
					} catch (RemoteException e) {
						e.printStackTrace();
						referrerClient.endConnection();
						return;
					}
					// The connection is closed right after the referrer string is handed off; the
					// report itself runs later on the main thread.
					trackInstallReferrer(details.getInstallReferrer());
					referrerClient.endConnection();
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					// do nothing
				}
			});
		} catch (SecurityException | NullPointerException e) {
			e.printStackTrace();
		}
	}

	private static void trackInstallReferrer(final String referrerUrl){
		// Report on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "referrerUrl:" + referrerUrl);
				if( Device.device != null )
					Device.device.referrerUrl(referrerUrl);
			}
		});
	}
}
