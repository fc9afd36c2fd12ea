/*
 * Shows a full-screen overlay over the player with a schedule fragment and three buttons: rewind,
 * favourite and player settings. The guide comes from DataMain and the channel from
 * Channel.current. Both are read in onCreate, so Channel.current must be set before the dialog is
 * shown. The D-pad moves focus between the schedule grid and the button row, fading the buttons
 * and sliding the menu by animating its top padding. The favourite button calls the add or delete
 * API, reloads the favourites list, and then refreshes its icon. Global events close the dialog on
 * "playVideo" and drive a progress indicator through the loadData counter.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.atv.PlayScheduleFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class PlayScheduleDialog extends EventDialog {
	private static final String TAG = PlayScheduleDialog.class.getSimpleName();
	private Channel channel;
	private Schedule liveGuide;
	private PlayScheduleFragment scheduleFragment;
	/**
	 * Balance of "loadData" start and finish events; the progress bar is visible while it is above
	 * 0.
	 */
	private int loadData = 0;

	public PlayScheduleDialog(EventsHandler activity) {
		super(activity, R.style.full_screen_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) { //создание окна
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//убрать заголовок окна
		setContentView(R.layout.dialog_play);

		final Window window = getWindow();

		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.getAttributes().windowAnimations = R.style.ScheduleTheme;
			window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
		}

		liveGuide = DataMain.instance().getGuide();

		findViewById(R.id.bt_rewind).setOnClickListener(v -> {
			liveGuide.playBackRestart();
			cancel();
		});

		findViewById(R.id.bt_settings).setOnClickListener(v -> {
			// The "player_settings" action is posted 50 ms later and the dialog is cancelled
			// straight away, so the action runs after the cancel.
			new Handler().postDelayed(() -> {
				GlobalVar.GlobalVars().action("player_settings", 0);
			}, 50);
			cancel();
		});

		channel = Channel.current;

		// Channels with no archive days hide both the rewind and favourite buttons.
		findViewById(R.id.bt_rewind).setVisibility(channel.archived_days == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.bt_favourite).setVisibility(channel.archived_days == 0 ? View.GONE : View.VISIBLE);

		findViewById(R.id.bt_favourite).setOnClickListener(v -> {
			findViewById(R.id.pbProductLoading).setVisibility(View.VISIBLE);
			toggleFavourite();
		});

		showFavourite();

		// The schedule fragment is looked up in the host activity's fragment manager, so the
		// activity must be an EventsActivity. It is started on the live guide's current program.
		scheduleFragment = (PlayScheduleFragment) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.schedule_fragment);
		if (scheduleFragment != null) {
			scheduleFragment.getVerticalGridView().setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
			scheduleFragment.select(liveGuide.program, liveGuide);
		}
	}

	@Override
	public void show() {
		super.show();
		// Focus goes to the settings button 100 ms after show, once the content view has been set.
		// The null check covers the case where the view is not found.
		new Handler().postDelayed(() -> {
			if (findViewById(R.id.bt_settings) != null) {
				findViewById(R.id.bt_settings).requestFocus();
			}
		}, 100);
	}

	@Override
	public void dismiss() {
		if (scheduleFragment != null) {
			((EventsActivity) activity).getSupportFragmentManager().beginTransaction()
					.remove(scheduleFragment).commitAllowingStateLoss();
		}
		super.dismiss();
		// Tells listeners that the schedule overlay has closed.
		action("hide_schedule", 1L);
	}

	private void toggleFavourite() {
		// Removes the favourite if the channel is already one, otherwise adds it. Every path ends
		// in showFavourite, which hides the progress bar shown by the button click.
		if (Channel.isFav(channel)) {
			Channel channelFav = Channel.Fav(channel);
			if (channelFav != null) {
				Users.favoritesDelete(channelFav.favorite.id, new Program.LoaderOne() {
					@Override
					public void onLoad(Program program) {
						loadFav();
					}

					@Override
					public void onError(int codeError, Message message) {
						GlobalVar.GlobalVars().error(message, 2L);
						showFavourite();
					}
				});
			} else {
				showFavourite();
			}
		} else {
			Users.favorites(channel, new Channel.LoaderOne() {
				@Override
				public void onLoad(Channel item) {
					loadFav();
				}

				@Override
				public void onError(int codeError, Message message) {
					GlobalVar.GlobalVars().error(message, 2L);
					showFavourite();
				}
			});
		}
	}

	/**
	 * Reloads the favourites list so that Channel.isFav reflects the change before the icon is
	 * redrawn.
	 */
	private void loadFav() {
		Channel.favorites(new Channel.Loader() {
			@Override
			public void onLoad(Channel[] items) {
				showFavourite();
			}

			@Override
			public void onError(int codeError, Message message) {
				GlobalVar.GlobalVars().error(message, 2L);
				showFavourite();
			}
		});
	}

	private void showFavourite() {
		if (Channel.isFav(channel)) {
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.ico_favourite_on);
			// setCompoundDrawables uses the bounds set here, so the icon is drawn at 20 scaled
			// pixels square.
			drawable.setBounds(0, 0, GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
			((Button) findViewById(R.id.bt_favourite)).setCompoundDrawables(
					drawable,
					null,
					null,
					null
			);
		} else {
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.ico_favourite);
			drawable.setBounds(0, 0, GlobalVar.scaleVal(20), GlobalVar.scaleVal(20));
			((Button) findViewById(R.id.bt_favourite)).setCompoundDrawables(
					drawable,
					null,
					null,
					null
			);
		}
		findViewById(R.id.pbProductLoading).setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
				if (!findViewById(R.id.bt_rewind).isFocused()
						&& !findViewById(R.id.bt_favourite).isFocused()
						&& !findViewById(R.id.bt_settings).isFocused()) {
					// UP from the schedule only reveals the buttons when the grid is on its first
					// row. Otherwise the event falls through so the grid moves up.
					if (scheduleFragment.getVerticalGridView().getSelectedPosition() == 0) {
						findViewById(R.id.bt_settings).requestFocus();
						findViewById(R.id.buttons).animate().alpha(1).setDuration(300).start();
						// Slides the menu from a top padding of minus 168 scaled pixels back to 0.
						showEpisode(-GlobalVar.scaleVal(168), 0);
						return true;
					}
				} else {
					if (findViewById(R.id.bt_rewind).isFocused()
							|| findViewById(R.id.bt_favourite).isFocused()
							|| findViewById(R.id.bt_settings).isFocused()) {
						// UP from the button row closes the dialog and asks the player to show its
						// seek line.
						cancel();
						GlobalVar.GlobalVars().action("showSeekLine", 0);
						return true;
					}
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
					&& (findViewById(R.id.bt_rewind).isFocused()
					|| findViewById(R.id.bt_favourite).isFocused()
					|| findViewById(R.id.bt_settings).isFocused())
			) {
				findViewById(R.id.buttons).animate().alpha(0).setDuration(300).start();

				// Slides the menu up by 168 scaled pixels; when the animation ends, focus moves to
				// the grid, and here it is also moved to the live entry.
				showEpisode(0, -GlobalVar.scaleVal(168));
				scheduleFragment.focus(liveGuide);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void showEpisode(int startValue, int stopValue) {
		// Animates the top padding of menuScroll from startValue to stopValue over 500 ms.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, stopValue);
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the hiding animation (stopValue not 0) moves focus to the schedule grid.
				if (stopValue != 0) {
					if (scheduleFragment != null && scheduleFragment.getVerticalGridView() != null) {
						scheduleFragment.getVerticalGridView().requestFocus();
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		valueAnimator.addUpdateListener(animation -> {
			findViewById(R.id.menuScroll).setPadding(0,
					(Integer) animation.getAnimatedValue(), 0, 0);
		});
		valueAnimator.setDuration(500);
		valueAnimator.start();
	}

	@Override
	protected void onEvent(String event, long count, Intent data) {
		super.onEvent(event, count, data);
		switch (event) {
			case "playVideo":
				cancel();
				break;
			case "loadData":
				// A count of 1 means a load started; any other count means one finished. For
				// example, two starts and one finish leave 1, so the progress bar stays visible.
				loadData += count == 1 ? 1 : -1;
				findViewById(R.id.pbProductLoading).setVisibility(loadData > 0 ? View.VISIBLE : View.GONE);
				break;
			default:
				break;
		}
	}
}
