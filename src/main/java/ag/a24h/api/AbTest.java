/*
 * Fetches A/B test assignments from the server and keeps only those listed in the available_tests
 * resource. For each kept test it stores the group and its enabled features in preferences under
 * STORE_KEY. start runs init once, then runs the callback either at once or after load ends,
 * whether load succeeds or fails. load sends device and partner details to ab_tests/tests and
 * passes the parsed array to parse. parse adds new assignments, drops stale ones, rewrites the
 * stored map and builds the test-to-group JSON returned by getStatisticValue. useFuture answers
 * feature checks from that shared static map.
 */
package ag.a24h.api;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AbTest extends DataObject {
	private static final String TAG = AbTest.class.getSimpleName();
	public static final String NO_GUEST = "no_guest";
	public static final String PROMO_TEXT_LOGIN1 = "promo_text_on_login1";
	public static final String PROMO_TEXT_LOGIN2 = "promo_text_on_login2";
	public static final String PROMO_TEXT_LOGIN3 = "promo_text_on_login3";
	public static final String NO_WELCOME_SCREEN = "no_welcome_screen";
	public static final String NO_PROMO_FOR_NEW = "no_promo_for_new";
	/**
	 * Filled once from the available_tests resource in init; only tests in this list are kept.
	 */
	static ArrayList<Integer> availableTests = new ArrayList<>();
	private static String STORE_KEY = "AB_TEST_STATISTIC_KEY";


	/**
	 * Scans the stored groups and returns true at the first group listing the feature, logging
	 * ab_use with that group's id. It returns false when no group lists it, including when nothing
	 * has been stored yet.
	 */
	public static boolean useFuture(String feature) {
		for(Map.Entry<String, AbTestGroup> entry : statisticGroups.entrySet()) {
			AbTestGroup value = entry.getValue();
			for (String _feature: value.features)
				if (_feature.equals(feature)) {
					Metrics.event("ab_use" ,  value.id);
					return true;
				}

		}
		return false;
	}

	@SerializedName("id")
	public int id;

	@SerializedName("group_id")
	public int groupId;

	/**
	 * Server map from feature name to enabled flag; AbTestGroup keeps only the names whose flag is
	 * true.
	 */
	@SerializedName("features")
	public HashMap<String, Boolean> features;


	static boolean use_ab_test = false;
	static boolean isInit = false;
	/**
	 * Keyed by test id as a string, matching how the map is stored as JSON.
	 */
	static HashMap<String, AbTestGroup> statisticGroups = new HashMap<>();
	/**
	 * Stays "{}" until parse runs.
	 */
	private static String statisticValue = "{}";

	static void init() {
		// Runs once per process and needs getSelf to be set, since it reads resources through the
		// application.
		if (isInit) return;

		isInit = true;
		use_ab_test = a24hApplication.getSelf().getResources().getBoolean(R.bool.use_ab_test);

		for(int available_tests: a24hApplication.getSelf().getResources().getIntArray(R.array.available_tests))
			availableTests.add(available_tests);

		String _statistic =  GlobalVar.GlobalVars().getPrefStr(STORE_KEY);
		// Stored JSON that fails to parse resets the map to empty instead of failing startup.
		if (!_statistic.isEmpty()) {
			Gson gson = new Gson();
			try {
				statisticGroups = gson.fromJson(_statistic, new TypeToken<HashMap<String, AbTestGroup>>() {}.getType());
			}
			catch (IllegalStateException|JsonSyntaxException|ClassCastException e) {
				e.printStackTrace();
				statisticGroups = new HashMap<>();
			}
			Log.i(TAG, "statisticGroups:" + gson.toJson(statisticGroups));
		}
	}

	public static String getStatisticValue() {
		return statisticValue;
	}

	static void parse(AbTest[] data) {
		boolean isRemove = false;
		Gson gson = new Gson();
		for (AbTest test : data)
			if (availableTests.contains(test.id)) {
				// An assignment already stored is not replaced, so a test keeps its group across
				// launches even if the server returns another one.
				if (statisticGroups.get(String.valueOf(test.id)) == null)
					statisticGroups.put(String.valueOf(test.id), new AbTestGroup(test.groupId, test.features));
				isRemove = true;
			}

		ArrayList<String> toRemove = new ArrayList<>();
		HashMap<Integer, Integer> statistic = new HashMap<>();

		for (Map.Entry<String, AbTestGroup> entry : statisticGroups.entrySet()) {
			String key = entry.getKey();
			AbTestGroup group = entry.getValue();

			boolean wasFound = false;
			// An entry survives only if its test is both in the response and in availableTests.
			// Example: stored {"5","7"}, response [5], available [5,7]. Test 5 is kept and added
			// to the statistic map as 5 to its group id. Test 7 logs ab_remove 7 and is removed.
			for (AbTest test : data)
				if (key.equals(String.valueOf(test.id))) {
					wasFound = true;
					break;
				}

			if (wasFound) {
				wasFound = false;
				for (int test : availableTests) {
					Log.i(TAG,"test: " + test);
					if (key.equals(String.valueOf(test))) {
						wasFound = true;
						statistic.put(test, group.id);
						break;
					}
				}
				if (wasFound) continue;

				toRemove.add(entry.getKey());

			} else {
				Metrics.event("ab_remove" , Integer.parseInt(key));
				toRemove.add(key);
			}
			// Reached only by entries queued for removal, since kept entries continue above.
			isRemove = true;
		}

		// Keys are removed after the loop, because removing during the entrySet iteration would
		// throw ConcurrentModificationException.
		if (isRemove) {
			for (String key : toRemove)
				statisticGroups.remove(key);
			GlobalVar.GlobalVars().setPrefStr(STORE_KEY, gson.toJson(statisticGroups));
		}

		statisticValue = gson.toJson(statistic);
		Log.i(TAG, "STORE_KEY:"+GlobalVar.GlobalVars().getPrefStr(STORE_KEY));
		Log.i(TAG, "statistic:"+statisticValue);

		Metrics.event("ab_init" , 0);

	}

	public static boolean isInitStart = false;
	/**
	 * Запустить приложение
	 *
	 * @param run что запускаем
	 */
	public static void start(Runnable run) {
		// Later calls run the callback at once without loading again.
		if (isInitStart) {
			run.run();
			return;
		}
		isInitStart = true;
		init();
		// With use_ab_test false no request is made and the stored map is used as is.
		if (!use_ab_test)
			run.run();
		else
			load(new Loader() {
				@Override
				public void onLoad(AbTest[] data) {
					run.run();
				}

				@Override
				public void onError(int status_code, Message error) {
					run.run();
				}
			});
	}

	/**
	 * Загружаем тестовые группы с сервера
	 *
	 * @param loaderOne возвращаемы обьект
	 */
	public static void load(Loader loaderOne) {
		init();
		HashMap<String, String> _args = new HashMap<>();
		if (Users.network != null && Users.network.provider != null)
			_args.put("provider_id",  String.valueOf(Users.network.provider.id));
		_args.put("application_type",  WinTools.getString(R.string.application_type));

		String vendor = Vendor.getBrand();

		_args.put("vendor", vendor);
		_args.put("partner", Partner.getPartner());

		// If encoding fails, model and device are left out and the request is still sent.
		try {
			_args.put("model", URLEncoder.encode( vendor + "_" + Vendor.getModel(), "UTF-8"));
			_args.put("device", URLEncoder.encode( Device.getUniqueID(), "UTF-8"));
		} catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
			e.printStackTrace();
		}

		DataSource.call(new String[]{"ab_tests", "tests"}, new ResponseObject.LoaderAll() {
			@Override
			public void onLoad(String json_string) {
				try {
					Gson gson = new Gson();
					Log.i(TAG, "LOAD: " + json_string);
					AbTest[] data  = gson.fromJson(json_string, AbTest[].class);
					// Gson returns null for an empty body; this is treated like a syntax error and
					// reaches loaderOne as onError with status -1.
					if (data == null)
						throw new JsonSyntaxException("empty response");
					parse(data);

					if (loaderOne != null)
						loaderOne.onLoad(data);
				} catch (JsonSyntaxException |IllegalStateException e) {
					onError(-1, new Message(new Message.Error(e.getMessage())));
				}

			}

			@Override
			public void onError(int status_code, Message error) {
				if (loaderOne != null)
					loaderOne.onError(status_code, error);
			}
		}, _args);
	}

	public static class AbTestGroup extends DataObject {

		@SerializedName("id")
		public int id;

		@SerializedName("features")
		public ArrayList<String> features;


		public AbTestGroup(int id, ArrayList<String> features) {
			this.id = id;
			this.features = features;
		}
		/**
		 * Keeps only the features whose flag is true; disabled features never reach useFuture.
		 */
		public AbTestGroup(int id, HashMap<String, Boolean > _features) {
			this.id = id;
			this.features = new ArrayList<>();
			for(Map.Entry<String, Boolean> entry : _features.entrySet()) {
				if (!entry.getValue()) continue;
				Log.i(TAG,"Features: "+entry.getKey());
				this.features.add(entry.getKey());
			}
		}
	}

	public interface Loader extends ResponseObject.LoaderResult {
		void onLoad(AbTest[] data);
	}
}
