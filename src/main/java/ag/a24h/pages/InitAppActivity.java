/*
 * Splash and deep-link router for app launch. startApplication shows the splash and progress
 * views, loads shared data through DataMain, and then calls start(). start() reads the launching
 * intent's action, data URI and extras, picks a destination activity, opens it and finishes this
 * one. The CONTENT, ROW and ROWSET links are first resolved through External; the resolved link is
 * written back into this activity's own intent and start() runs again. The promo-key, settings and
 * payment-check branches continue through dialog or network callbacks. The bStartApplication flag
 * keeps a repeated startApplication call from starting a second data load.
 */
package ag.a24h.pages;

import ag.a24h.PlayActivity;
import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.search.SearchActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.a24h.views.ContentCardActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.MemoryChecker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class InitAppActivity extends EventsActivity {
	protected static final String TAG = "InitAppActivity";
	public static boolean bFirstStart = true;
	/**
	 * Request code that onRequestPermissionsResult matches before it shows its toast.
	 */
	private static final int NOTIFICATION_PERMISSION_CODE = 10002;
	/**
	 * Set on the first startApplication call so later calls skip the data load. promoKey and a
	 * result for request 102 clear it so startup can run again.
	 */
	protected boolean bStartApplication = false;
	protected TextView mVersion;
	/**
	 * mVersion and splash are not assigned in this class. startApplication tests both for null
	 * before showing them.
	 */
	protected View splash;
	/**
	 * Default destination in start(). Because the field is public and static, reassigning it
	 * changes the target for every later launch.
	 */
	public static Class mainActivity = HomeActivity.class;
	public static Class contentActivity = ContentCardActivity.class;
	/**
	 * startApplication and its loader callbacks look up R.id.loadInfo again instead of using this
	 * field.
	 */
	protected TextView loadInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadInfo = findViewById(R.id.loadInfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		action("restart", 0);
	}

	/**
	 * The view steps above the guard run on every call. The data load below it runs only while
	 * bStartApplication is false.
	 */
	protected void startApplication() {
		Log.i(TAG, "startApplication");
		// Fades the logo in only while it is fully transparent, so a repeated call does not
		// restart the animation.
		if (findViewById(R.id.logomain) != null)
			if (findViewById(R.id.logomain).getAlpha() == 0)
				findViewById(R.id.logomain).animate().setDuration(1500).alpha(1).start();

		GlobalVar.GlobalVars().app().updateApplication();
		if (findViewById(R.id.pbMainLoading) != null) findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);

		findViewById(R.id.splash).animate().alpha(1).setDuration(500).start();
		MemoryChecker.memory("startApplication");
		// Return point for repeated calls, such as a second resume before loading finishes.
		if (bStartApplication) return;
		bStartApplication = true;
		if (splash != null) splash.setVisibility(View.VISIBLE);
		if (mVersion != null) {
			Log.i(TAG, "mVersion:VISIBLE");
			mVersion.bringToFront();
			mVersion.setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.loadInfo) != null){
			findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.loadInfo).bringToFront();
		}
		((TextView) findViewById(R.id.loadInfo)).setText(R.string.loading_start);
		// Startup continues only from onLoad. onError shows the message for 2 and does not retry,
		// so the splash stays on screen.
		DataMain.instance().load(new DataMain.Loader() {
			@Override
			public void onLoad() {
				if (findViewById(R.id.pbMainLoading) != null) findViewById(R.id.pbMainLoading).setVisibility(View.GONE);
				((TextView) findViewById(R.id.loadInfo)).setText("");
				start();
			}

			@Override
			public void onInfo(String info) {
				// Wraps the text in a Message so the global info display can be used when neither
				// status view exists.
				Message m = new Message();
				m.error = new Message.Error(info);
				// The text goes to the first target that exists: the progress bar plus loadInfo,
				// then loadInfo alone, then the global info message.
				if (findViewById(R.id.pbMainLoading) != null) {
					findViewById(R.id.pbMainLoading).setVisibility(View.VISIBLE);
					 ((TextView) findViewById(R.id.loadInfo)).setText(m.error.message);
				}
				else if (findViewById(R.id.loadInfo) != null)
					((TextView) findViewById(R.id.loadInfo)).setText(m.error.message);
				else
					GlobalVar.GlobalVars().info(m, 4L);
			}

			@Override
			public void onError(int code, Message m) {
				GlobalVar.GlobalVars().error(m, 2L);
			}
		});
	}

	/**
	 * Expects at least four path segments: the video id, episode id and playback position sit at
	 * segments 1, 2 and 3. For example, /v/42/7/300 plays video 42, episode 7, from 300. A
	 * non-numeric segment throws NumberFormatException, which is not caught here.
	 */
	protected void videoPlay(Intent video) {
		Uri contentData = video.getData();
		if (contentData != null) {
			List<String> path = contentData.getPathSegments();
			long video_id = Long.parseLong(path.get(1));
			long episode_id = Long.parseLong(path.get(2));
			long position = Long.parseLong(path.get(3));
			Metrics.event("start_deeplink_videoplay", video_id);

			Video.one(video_id, new Video.LoaderOne() {
				@Override
				public void onLoad(Video video) {
					// VodActivity is the default; a video with one episode or none opens
					// SingleActivity instead.
					Intent intent = new Intent(getBaseContext(), VodActivity.class);
					if (video.episodes.length <= 1)
						intent = new Intent(WinTools.getContext(), SingleActivity.class);
					intent.putExtra("video", video);
					intent.putExtra("episode_id", episode_id);
					intent.putExtra("position", position);
					startActivityForResult(intent, 1000);
					// Finishes right after launching so this splash does not stay on the back
					// stack.
					finish();
				}

				@Override
				public void onError(int code, Message m) {
					GlobalVar.GlobalVars().error(m, 2L);
					finish();
				}
			});
		}
	}

	protected long getDeepId() {
		long id = 0;
		Intent intent = getIntent();
		if (intent == null) return id;
		Uri contentData = intent.getData();
		if (contentData == null) return id;

		try {
			String txt = contentData.getLastPathSegment();
			id = Long.parseLong(txt);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Builds the promo code from a fixed prefix plus the deep id, so id 123 becomes the prefix
	 * followed by "_123". With no id, 0 is appended.
	 */
	protected void promoKey() {
		long promo_id = getDeepId();
		Metrics.event("deeplink_promo_key",promo_id);

		String promoCode = "PUBW7B3A_" + promo_id;
		// Cleared so the startApplication calls in the callbacks below run a full reload instead
		// of returning at the guard.
		bStartApplication = false;
		PromoKeys.active(promoCode, new PromoKeys.PromoKeysResult.Result() {
			@Override
			public void onLoad(PromoKeys.PromoKeysResult result) {
				String message = result.description;
				DialogTools.alert(getString(R.string.ok_promo_code), message, (dialog, which) -> {
					// Clears the action so the start() that follows the reload does not dispatch
					// back to promoKey again.
					getIntent().setAction("");
					Metrics.event("deeplink_promo_key_ok", promo_id);
					startApplication();
				});
			}

			@Override
			public void onError(int code, Message m) {
				Metrics.event("deeplink_promo_key_failed", promo_id);

				// Stays empty when the error carries no message, so the alert then shows only its
				// title.
				String message = "";
				if (m != null && m.error != null && m.error.message != null)
					message = m.error.message;
				// Promo_key_for_guest_not_allowed
				if (m != null && m.error_code != null)
					if (m.error_code.equals("Promo_key_for_guest_not_allowed") && Users.user != null && Users.user.is_guest) {
						PromoKeys.startGuestPayment(WinTools.getString(R.string.enter_message_promo_key_guest), promo_id, (dialog, which) -> {
							if (which == 0){
								getIntent().setAction("");
								startApplication();
							}
							else
								finish();
						});
						return;
					}
				// A failure still continues startup, the same as a success, once the alert is
				// dismissed.
				DialogTools.alert(getString(R.string.error_promo_code), message, (dialog, which) -> {
					getIntent().setAction("");
					startApplication();
				});
			}
		});
	}

	/**
	 * Builds a "filter" Destination from the deep id as text and starts it against the fragment in
	 * messageFragment. This activity closes one second later, not immediately.
	 */
	protected void filter() {
		// Фильтруем какую страницу оторажаем
		Destination d = new Destination();
		d.setId(String.valueOf(getDeepId()));
		d.type = "filter";
		d.start((Base24hFragment) getSupportFragmentManager().findFragmentById(R.id.messageFragment));
		Metrics.event("deeplink_filter", d.getId());
		new Handler().postDelayed(this::finish, 1000);
	}

	/**
	 * Resolves an external content id and rewrites this activity's own intent into a VIDEO or
	 * PREVIEW link, then reruns start() to reach that branch. Later checks overwrite earlier ones.
	 * With video_id 5 and program_id 9 the result is PREVIEW /program/9. A nonzero
	 * video_episode_id overrides both. program_id takes precedence over program_episode_id.
	 */
	protected void startContent(String content) {
		Intent intent = getIntent();
		External.fromContent(content, new External.Load() {
			@Override
			public void onLoad(External deeplink) {
				boolean error = true;
				if (deeplink != null) {
					if (deeplink.video_id != 0) {
						intent.setAction("VIDEO");
						intent.setData(Uri.parse("content://" + getPackageName() + "/videos/" + deeplink.video_id));
						error = false;
					}
					if (deeplink.program_id != 0) {
						//старт передачи
						// program/105360
						intent.setAction("PREVIEW");
						intent.setData(Uri.parse("content://" + getPackageName() + "/program/" + deeplink.program_id));
						error = false;
					} else if (deeplink.program_episode_id != 0) {
						//старт серии
						intent.setAction("PREVIEW");
						intent.setData(Uri.parse("content://" + getPackageName() + "/program/" + deeplink.program_episode_id));
						error = false;
					}
					if (deeplink.video_episode_id != 0) {
						intent.setAction("VIDEO");
						intent.setData(Uri.parse("content://" + getPackageName() + "/videos/" + deeplink.video_episode_id));
						error = false;
					}
				}
				// An error is reported only when deeplink is null or every id is 0, or when the
				// request fails. Both cases go to startError.
				if (error) startError();
				else start();
			}

			@Override
			public void onError(int code, Message m) {
				startError();
			}
		});
	}

	/**
	 * Resolves a row id. Only filter_id is used; it is rewritten into a FILTER link, so the rerun
	 * of start() reaches filter().
	 */
	protected void startRow(String row) {
		Intent intent = getIntent();
		External.fromRow(row, new External.Load() {
			@Override
			public void onLoad(External deeplink) {
				boolean error = true;
				if (deeplink != null) {
					if (deeplink.filter_id != 0) {
						intent.setAction("FILTER");
						intent.setData(Uri.parse("content://" + getPackageName() + "/filter/" + deeplink.filter_id));
						error = false;
					}
				}
				if (error) startError();
				else start();
			}

			@Override
			public void onError(int code, Message m) {
				startError();
			}
		});
	}

	/**
	 * Same as startRow, but resolves through External.fromRowSet.
	 */
	protected void startRowSet(String rowSet) {
		Intent intent = getIntent();
		External.fromRowSet(rowSet, new External.Load() {
			@Override
			public void onLoad(External deeplink) {
				boolean error = true;
				if (deeplink != null) {
					if (deeplink.filter_id != 0) {
						intent.setAction("FILTER");
						intent.setData(Uri.parse("content://" + getPackageName() + "/filter/" + deeplink.filter_id));
						error = false;
					}
				}
				if (error) startError();
				else start();
			}

			@Override
			public void onError(int code, Message m) {
				startError();
			}
		});
	}

	//Starting deeplink external content error
	protected void startError() {
		// Fallback for all three deep-link resolvers: opens ProfileActivity and closes this one.
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Dispatcher. Some branches return early: PROMO_KEY, FILTER, VIDEOPLAY, CONTENT, ROW, ROWSET,
	 * VIDEO, global-search video, SETTINGS and PACKET. Branches that only replace contentPage fall
	 * through, so the last matching block decides the destination.
	 */
	protected void start() {
		Log.i(TAG, "START");
		if (Users.user != null)
			FirebaseWrapper.getFireBaseAnalytics().setUserProperty("userState", Users.user.getUserState());

		GlobalVar.GlobalVars().app().updateApplication();
		AndroidTVWrapper.initChannels();
		MemoryChecker.memory("start");

		// Отображаем что нужно
		String globalSearchIntent = "globalSearch";
		Intent mainIntent = getIntent();
		Log.i(globalSearchIntent, "hasGlobalSearchIntent");
		String action = mainIntent.getAction();
		String actionExtra = mainIntent.getStringExtra("action");
		Log.i(TAG, "Action:" + actionExtra);
		Log.i(TAG, "data:" + mainIntent.getData());

		// Used when no branch below replaces it.
		Intent contentPage = new Intent(this, mainActivity);
		if ("PROMO_KEY".equals(action)) {
			promoKey();
			return;
		}

		if ("FILTER".equals(action)) {
			Log.i(TAG, "filter:" + getDeepId());
			filter();
			return;
		}

		// The onlyTV preference or a LIVE link opens the player instead of the home page. Only
		// LIVE also sets the CATALOG action.
		if (GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false) || "LIVE".equals(action)) {
			contentPage = new Intent(this, PlayActivity.class);
			if ("LIVE".equals(action)) {
				contentPage.setAction("CATALOG");
				Metrics.event("deeplink_catalog", 0);
			}
			contentPage.putExtra("FirstStart", true);
		}

		// The "start" extra forwards the deep id as the "video" long extra on whichever page was
		// chosen so far.
		if (actionExtra != null) {
			if (actionExtra.equals("start")) {
				contentPage.setAction("start");
				Log.i(TAG, "start:" + getDeepId());
				contentPage.putExtra("video", getDeepId());
			}
		}

		// Replaces the page entirely, dropping anything set above, such as the "start" action.
		if ("SEARCH".equals(action))
			contentPage = new Intent(this, SearchActivity.class);

		// The global-search action name comes from a string resource and is matched
		// case-insensitively below.
		String globalSearchAction = this.getString(R.string.global_search);

		Log.i(globalSearchIntent + ":",action == null ? "null": action);
		if ("VIDEOPLAY".equals(mainIntent.getAction())) {
			videoPlay(mainIntent);
			return;
		}

		if ("VIDEOPLAY".equals(mainIntent.getAction())) {
			videoPlay(mainIntent);
			return;
		}

		// Forwards the action and data URI unchanged to PreviewActivity.
		if ("PREVIEW".equals(mainIntent.getAction())) {
			//program/105360
			//episode/1114220
			Metrics.event("deeplink_preview",getDeepId());

			Log.i(TAG, "previewStart");
			contentPage = new Intent(this, PreviewActivity.class);
			contentPage.setAction(mainIntent.getAction());
			contentPage.setData(mainIntent.getData());
		}

		// The resolver's callback calls start() again with a rewritten intent, so this pass must
		// return here.
		if ("CONTENT".equals(mainIntent.getAction())) {
			Uri contentData = mainIntent.getData();
			if (contentData != null) {
				String contentId = contentData.getLastPathSegment();
				if (contentId != null) {
					Metrics.event("start_deeplink_content",getDeepId());
					startContent(contentId);
					return;
				}
			}
		}

		if ("ROW".equals(mainIntent.getAction())) {
			Uri contentData = mainIntent.getData();
			if (contentData != null) {
				String contentId = contentData.getLastPathSegment();
				if (contentId != null) {
					Metrics.event("start_deeplink_row",getDeepId());
					startRow(contentId);
					return;
				}
			}
		}

		if ("ROWSET".equals(mainIntent.getAction())) {
			Uri contentData = mainIntent.getData();
			if (contentData != null) {
				String contentId = contentData.getLastPathSegment();
				if (contentId != null) {
					Metrics.event("start_deeplink_row",getDeepId());
					startRowSet(contentId);
					return;
				}
			}
		}

		// The last segment must be numeric. A one-episode or empty video opens SingleActivity,
		// otherwise MultiActivity, always starting from episode 0.
		if ("VIDEO".equals(mainIntent.getAction())) {
			Uri contentData = mainIntent.getData();
			if (contentData != null) {
				String contentId = contentData.getLastPathSegment();
				if (contentId != null) {
					Metrics.event("start_deeplink_video",getDeepId());
					Video.one(Long.parseLong(contentId), new Video.LoaderOne() {
						@Override
						public void onLoad(Video video) {
							Intent intent = new Intent(getBaseContext(), MultiActivity.class);
							if (video.episodes.length <= 1)
								intent = new Intent(getBaseContext(), SingleActivity.class);
							intent.putExtra("exec", true);

							intent.putExtra("video", video);
							intent.putExtra("episode_id", (long) 0);
							startActivityForResult(intent, 1000);
							finish();
						}

						@Override
						public void onError(int code, Message m) {
							GlobalVar.GlobalVars().error(m, 2L);
							finish();
						}
					});
					return;
				}
			}
		}

		// Hands the channel URI and action to the player unchanged.
		if ("CHANNEL".equals(mainIntent.getAction())) {
			//Старт канала intent.filter channel
			contentPage = new Intent(this, PlayActivity.class);
			Uri contentData = mainIntent.getData();
			contentPage.setAction(action);
			contentPage.setData(contentData);
			Metrics.event("start_deeplink_channel",getDeepId());
		}

		if ("HOME".equals(mainIntent.getAction())) {
			contentPage = new Intent(this, mainActivity);
			Uri contentData = mainIntent.getData();
			contentPage.setAction(action);
			contentPage.setData(contentData);
			Metrics.event("start_deeplink_home",getDeepId());
		}

		// The last path segment is the id and the one before it is the type. For example,
		// /video/77 loads video 77, while /program/105 opens ProgramActivity with program_id 105
		// cast to int. A URI with fewer than two segments throws.
		if (globalSearchAction.equalsIgnoreCase(action)) {
			Uri contentData = mainIntent.getData();
			List<String> path;
			if (contentData != null) {
				path = contentData.getPathSegments();
				long id = Long.parseLong(path.get(path.size() - 1));
				if (path.get(path.size() - 2).equals("video")) {
					Metrics.event("start_deeplink_search_video", id);
					Video.one(id, new Video.LoaderOne() {
						@Override
						public void onLoad(Video video) {
							Intent intent = new Intent(getBaseContext(), MultiActivity.class);
							if (video.episodes.length <= 1)
								intent = new Intent(WinTools.CurrentActivity(), SingleActivity.class);

							intent.putExtra("exec", true);

							intent.putExtra("video", video);
							intent.putExtra("episode_id", 0);
							startActivityForResult(intent, 1000);
							finish();
						}

						@Override
						public void onError(int code, Message m) {
							GlobalVar.GlobalVars().error(m, 2L);
							finish();
						}
					});
					return;
				} else {
					Metrics.event("start_deeplink_search_program",id);

					contentPage = new Intent(this, ProgramActivity.class);
					contentPage.putExtra("program_id", (int) id);
				}
			}
		}
		// Forwards the action, data and the "schedule" string extra to the player.
		if ("PLAYBACK".equals(action)) {
			contentPage = new Intent(this, PlayActivity.class);
			contentPage.putExtra("FirstStart", true);
			Uri contentData = mainIntent.getData();

			contentPage.setAction(action);
			contentPage.setData(contentData);
			contentPage.putExtra("schedule", getIntent().getStringExtra("schedule"));
		}

		// The URI ends in channel id and a timestamp in seconds. For example, .../12/1700000000
		// gives channel_id 12 and timestamp 1700000000; the log multiplies it by 1000 to format
		// milliseconds.
		if ("SCHEDULE".equals(action)) {
			contentPage = new Intent(this, PlayActivity.class);
			bFirstStart = true;
			contentPage.putExtra("FirstStart", true);
			Metrics.event("start_deeplink_schedule", 0);

			Log.i(TAG, "" + "SCHEDULE: " + contentPage.getBooleanExtra("FirstStart", false));
			Uri contentData = mainIntent.getData();
			if (contentData != null) {
				contentPage.setAction("PLAYBACK_CHANNEL");
				contentPage.setData(contentData);
				contentPage.putExtra("FirstStart", true);

				Log.i(TAG, "url:" + contentData);
				// Parsed before the null check on the last segment, so a non-numeric channel
				// segment throws here.
				int channel_id = Integer.parseInt(contentData.getPathSegments().get(contentData.getPathSegments().size() - 2));
				if (contentData.getLastPathSegment() != null) {
					long timestamp = Long.parseLong(contentData.getLastPathSegment());
					Log.i(TAG, "channel_id:" + channel_id
						+ " timestamp:" + timestamp
						+ " date" + TimeFunc.fullDate().format(timestamp * 1000));
					contentPage.putExtra("channel_id", channel_id);
					contentPage.putExtra("timestamp", timestamp);
				}
			}
		}
		// Applied to whichever page was chosen, together with FirstStart from the static flag.
		contentPage.putExtra("promo", getIntent().getLongExtra("promo", 0));
		contentPage.putExtra("FirstStart", bFirstStart);

		// Checked after contentPage is built; the settings flow then discards that page.
		if ("SETTINGS".equals(getIntent().getAction()) || "PACKET".equals(getIntent().getAction())) {
			settings();
			return;
		}

		// && binds tighter than ||. Launch directly when auto-start is set, or when the action is
		// non-empty and neither MAIN nor VIEW. A plain launch reaches the payment check only if
		// the check_payment_state resource is true.
		if (ProfileFragment.getAutoStartAdd() || getIntent().getAction() != null && (!getIntent().getAction().isEmpty() && !getIntent().getAction().equals("android.intent.action.MAIN") && !getIntent().getAction().equals("android.intent.action.VIEW"))) {
			startActivityForResult(contentPage, 1);
			finish();
		} else {
			if (getResources().getBoolean(R.bool.check_payment_state)) {
				// Copied into an effectively final local so the lambda can capture it.
				Intent finalContentPage = contentPage;
				checkPayment(()->{
					startActivityForResult(finalContentPage, 1);
					finish();
				});
			} else {
				startActivityForResult(contentPage, 1);
				finish();
			}
		}
	}

	/**
	 * Asks for the parental code only when both preferences are true; otherwise it opens settings
	 * directly. onSubmit compares the entry with Users.user.parental_code and returns the match to
	 * NumbersDialog. onHide continues to runSettings, and cancelling the alert dialog reruns
	 * start().
	 */
	public void settings() {
		if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
			 && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
			NumbersDialog.run(this, getResources().getString(R.string.password_enter_title_dialog),
				new ag.a24h.dialog.NumbersDialog.Result() {
					@Override
					public boolean onSubmit(String password) {
						boolean bResult = password.equals(Users.user.parental_code);
						if (!bResult) {
							GlobalVar.GlobalVars().error(new Message(
								getResources().getString(R.string.settings_password_error)),
								4L);
							Toasty.error(InitAppActivity.this, getResources().getString(R.string.settings_password_error),
								Toast.LENGTH_SHORT).show();
						}
						return bResult;
					}

					@Override
					public void onHide() {
						InitAppActivity.this.runSettings();
					}
				});
			DialogTools.getAlertDialog().setOnCancelListener(dialogInterface -> start());
		} else
			runSettings();
	}

	/**
	 * A PACKET link loads the packet by deep id and opens settings page 202 with it. Any other
	 * link uses the deep id itself as the page number, for example settings/5 opens page 5.
	 * Clearing the action keeps a later start() from routing back here.
	 */
	public void runSettings() {
		Intent intent = getIntent();
		Intent contentPage = new Intent(this, Settings2Activity.class);
		long deepId = getDeepId();
		if ("PACKET".equals(intent.getAction())) {
			intent.setAction(null);
			Packet.packetsOne(deepId, new Packet.LoaderOne() {
				@Override
				public void onLoad(Packet packet) {
					contentPage.putExtra("page", 202);
					contentPage.putExtra("obj", packet);
					contentPage.putExtra("FirstStart", true);
					Metrics.event("start_deeplink_packet", deepId);
					startActivityForResult(contentPage, 1);
					finish();
				}

				@Override
				public void onError(int code, Message m) {
					// When the packet fails to load, this activity closes without opening that
					// packet page.
					finish();
				}
			});
		} else {
			intent.setAction(null);
			Metrics.event("start_deeplink_settings",(int)deepId);

			Log.i(TAG, "page:" + (int) deepId);
			contentPage.putExtra("page", (int) deepId);
			contentPage.putExtra("FirstStart", true);
			// The price is forwarded only when it is nonzero; a missing extra reads as 0.
			float price = intent.getFloatExtra("price", 0);

			Log.i(TAG, "price:" + price);
			Log.i(TAG, "class:" + getClass().getName());
			if (price != 0) contentPage.putExtra("price", price);
			Log.i(TAG, "price:" + price);
		}
		startActivityForResult(contentPage, 1);
		finish();
	}

	/**
	 * Continuation passed to checkPayment and run once no debt blocks startup.
	 */
	public interface StartApplication {
		void star();
	}

	/**
	 * Reloads subscriptions without cache, then reads Users.debt(). With a debt it shows
	 * DebtDialog. Cancelling that dialog runs the continuation, or, when the continuation is null,
	 * reports a back-page metric with the debt count. With no debt it runs the continuation
	 * directly, or does nothing when it is null. A failed load retries every second with no limit.
	 */
	public static void checkPayment(StartApplication starApplication){
		Users.subscriptionsNoCache(new Subscription.Loader() {
			@Override
			public void onLoad(Subscription[] subscriptions) {
				Users.Debt debt = Users.debt();
				if (debt != null) {
					Log.i(TAG, "debt sum:" + debt.sum + " time:" + debt.time);
					DebtDialog dialog = new DebtDialog(WinTools.getActivity());
					dialog.setDebt(debt);
					dialog.show();
					dialog.setOnCancelListener(dialogInterface -> {
						if (starApplication == null)
							Metrics.backPage(DebtDialog.getDebt_count());
						else
							starApplication.star();
					});
				}else {
					if (starApplication != null) {
						Log.i(TAG, "debt null");
						starApplication.star();
					}
				}
			}

			@Override
			public void onError(int code, Message m) {
				// Повторяем всегда
				new Handler().postDelayed(()->{
					checkPayment(starApplication);
				}, 1000);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An exit result is passed up the chain so this activity also closes.
		if (resultCode == ActivityResult.exit_app.index()) {
			Metrics.event("finish",0);
			setResult(ActivityResult.exit_app.index());
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			// Request 102 restarts startup from scratch: the guard is cleared and the splash
			// hidden before startApplication runs again.
			if (requestCode == 102) {
				bStartApplication = false;
				splash.setVisibility(View.GONE);
				startApplication();
			}
		}

	}

	/**
	 * Formats the app version with appinfo and sVersion into the login_app_info string. The result
	 * goes to whichever of the two version views exists.
	 */
	protected void showVersion(String appinfo, String sVersion) {
		String sVal = getString(R.string.login_app_info, PropertyWrapper.version(), appinfo, sVersion);
		TextView versionTop = findViewById(R.id.versionTop);
		if (versionTop != null) versionTop.setText(sVal);

		if (findViewById(R.id.ipVal) != null)
			((TextView) findViewById(R.id.ipVal)).setText(sVal);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//Checking the request code of our request
		if (requestCode == NOTIFICATION_PERMISSION_CODE) {
			//If permission is granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//Displaying a toast
				Toasty.info(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
			} else {
				//Displaying another toast if permission is not granted
				Toasty.info(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
			}
		}
	}
}
