/*
 * Base for the app's leanback row fragments. It registers each instance with its host activity for
 * events, routes named actions onward, and opens the screens for content, programs, filters,
 * channels and videos. When attached to an activity implementing EventsHandler, the fragment is
 * added under a per-instance name and removed again on detach. Events reach it through call, which
 * wraps the payload in an Intent for onEvent. Playback helpers first check channel access or
 * parental control, then either act inside a running PlayActivity or start one.
 */
package ag.a24h.common;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;
import ag.service.WAMPClient;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.RowsSupportFragment;

import es.dmoral.toasty.Toasty;

import java.text.DateFormat;

/**
 * <h2>Общий класс фрагментов</h2>
 */
public class AtvFragment extends RowsSupportFragment implements Common, EventsFrame {
    final static protected String TAG = "ag.a24h.common.AtvFragment";
    private static int nKey = 0;
    private final String key;

    public AtvFragment() {
        super();
        // The static counter, incremented per instance, keeps keys distinct within the process
        // even when getId() returns the same value.
        nKey++;
        key = getId() + "_" + nKey;
    }

    protected View mMainView;

    static protected long init_count = 1;
    /**
     * The default handler reacts only to "wamp", casting the obj extra to WAMPClient.WAMPObject;
     * subclasses override this to handle other events.
     */
    protected void onEvent(String Event, long id, Intent in) {
        if ("wamp".equals(Event))
            wamp((WAMPClient.WAMPObject) in.getSerializableExtra("obj"));
    }

    protected void wamp(WAMPClient.WAMPObject obj) {
        Log.i(TAG, "wamp:" + obj.type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the view built by the rows fragment so that main() and init() can reach it; the
        // logs only report the grid's window alignment settings.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);

        Log.i(TAG, "getWindowAlignmentOffset: " + getVerticalGridView().getWindowAlignmentOffset());
        Log.i(TAG, "getWindowAlignmentOffsetPercent: " + getVerticalGridView().getWindowAlignmentOffsetPercent());
        Log.i(TAG, "getWindowAlignment: " + getVerticalGridView().getWindowAlignment());

        return mMainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity a = getActivity();
        // The registration name is the class simple name plus key. onDetach builds the same
        // string, so deleteFrame removes exactly this entry.
        if (a instanceof EventsHandler)
            ((EventsHandler) a).addFrame(getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).deleteFrame(getClass().getSimpleName() + "_" + key);
    }

    // события
    protected void action(String event, long id) {
        // Without an object, the event goes to the host activity's callMain and is dropped if the
        // activity is not an EventsHandler. The overload below instead sends the event through
        // GlobalVar together with the object.
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).callMain(event, id, null);
    }

    protected void action(String event, long id, JObject obj) {
        GlobalVar.GlobalVars().runAction(event, id, obj);
    }

    /**
     * Entry point for events delivered to this frame. The object travels as the "obj" extra of a
     * fresh Intent, and that extra is left out when obj is null.
     */
    public void call(String event, long id, JObject obj) {
        Intent in = new Intent("mainEvent");
        if (obj != null)
            in.putExtra("obj", obj);
        onEvent(event, id, in);
    }

    // вызов программы после загрузки
    public void showVideo(long video_id) {
        // Loads the video by id asynchronously. On success it goes through the parental check in
        // playVideo; on failure the message is reported through GlobalVar with level 2.
        Video.one(video_id, new Video.LoaderOne() {
            public void onLoad(Video card) {
                playVideo(card);
            }

            public void onError(int number, Message mes) {
                GlobalVar.GlobalVars().error(mes, 2);
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    public void showContent(String schedule_id) {
        // показать страницу просмотра контента
        if (getContext() == null) {
            return;
        }
        // Request code 100 is shared with showProgram, playGuide and internalPlayChannel.
        Intent in = new Intent(getContext(), ContentCardScheduleActivity.class);
        in.putExtra("program_id", schedule_id);
        startActivityForResult(in, 100);
    }

    public void showProgram(long program_id) {
        // показать страницу просмотра программы, передачи
        if (getContext() == null) {
            return;
        }
        try {
            Intent in = new Intent(getContext(), ActivityManager.programActivity);
            in.putExtra("program_id", program_id);
            startActivityForResult(in, 100);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void showFilter(long filter_id) {
        // Tries the program filter tree first, then the video tree; if neither finds the id,
        // nothing is opened.
        Filter f = Filter.searchParent(filter_id);
        if (getContext() == null) {
            return;
        }
        if (f != null) {
            // показать страницу просмотрно списка контента категории
            if (getContext() != null) {
                Intent in = new Intent(getContext(), BrowserFilterActivity.class);
                in.putExtra("filter_id", f.getId());
                // The sub-filter extra is set only when filter_id is a child. For example, child
                // 12 under parent 3 sends filter_id 3 and filter_sub_id 12.
                if (f.getId() != filter_id)
                    in.putExtra("filter_sub_id", filter_id);
                in.putExtra("filter_type", "program");
                startActivityForResult(in, 0);
            }
        } else {
            f = Filter.searchVideo(filter_id);
            if (f != null) {
                // показать страницу просмотрно списка контента категории
                if (getContext() != null) {
                    Intent in = new Intent(getContext(), BrowserFilterActivity.class);
                    in.putExtra("filter_id", f.getId());
                    // For video filters, filter_sub_id is always set, even when it equals the
                    // found filter's id.
                    in.putExtra("filter_sub_id", filter_id);
                    in.putExtra("filter_type", "video");
                    startActivityForResult(in, 0);
                }
            }
        }
    }

    protected void playGuide(final Schedule schedule) {
        // Until the fragment has a context, the call re-posts itself every 100 ms on the current
        // thread's looper.
        if (getContext() == null) {
            Handler h = new Handler();
            h.postDelayed(() -> playGuide(schedule), 100);
            return;
        }
        Channel channel = DataMain.instance().get(schedule.channel_id);
        // A missing channel, no access, or a schedule time the channel does not offer leads to the
        // same result. The user is sent to the channel destination, with this fragment recorded as
        // base, and the access message is shown instead of playback.
        if ((channel == null) || (!channel.access()) || (channel.NotAvailable(schedule.timestamp))) {
            // Недоступно
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
            }
            Channel.accessMessage(schedule.channel_id, schedule.timestamp);
            return;
        }
        // Inside PlayActivity, the schedule is passed on as an action through GlobalVar. Otherwise
        // a new PlayActivity is started with only the schedule id.
        if (getActivity() instanceof PlayActivity) {
            action("play_schedule", schedule.getScheduleId(), schedule);
        } else {
            Intent in = new Intent(getContext(), PlayActivity.class);
            in.setAction("PLAYBACK");
            in.putExtra("schedule", schedule.id);
            startActivityForResult(in, 100);
        }
    }

    public void playChannel(final Channel channel, final long program_id) {

        if (!channel.access()) {
            // Недоступно
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", program_id));
            }
            Channel.accessMessage(channel.id, program_id);
            return;
        }
        DateFormat format = TimeFunc.sysDayFormat();
        // program_id is treated as a timestamp in seconds and scaled to milliseconds, so 3600
        // becomes 3600000; zero means the current time. The day of that instant, formatted by
        // sysDayFormat, selects which guide day to load.
        long current = 1000;
        if (program_id != 0)
            current *= program_id;
        else
            current = System.currentTimeMillis();
        // The loaded list is not used here. Both success and error continue to
        // internalPlayChannel, so playback starts once the guide request finishes, whatever its
        // outcome.
        channel.guideList(format.format(current), new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] list) {
                internalPlayChannel(channel, program_id);
            }

            @Override
            public void onError(int number, Message mes) {
                internalPlayChannel(channel, program_id);
            }
        });

    }

    private void internalPlayChannel(final Channel channel, final long program_id) {
        if (WinTools.getActivity() instanceof PlayActivity) {
            // When the player is already showing, the channel is switched in place, and the second
            // argument is true only when program_id is 0.
            channel.playBack(program_id, program_id == 0, true, true, null);
        } else {
            if (getActivity() == null) {
                return;
            }
            Intent in = new Intent(getActivity(), PlayActivity.class);
            in.setAction("PLAYBACK_CHANNEL");
            in.putExtra("channel_id", channel.id);
            in.putExtra("timestamp", program_id);
            startActivityForResult(in, 100);
        }
    }

    public View main() {
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    protected void init() {
        // Acts only when the view exists and its R.id.main child is a FrameBaseLayout, in which
        // case it makes this fragment that layout's owner.
        if ((mMainView != null) && (mMainView.findViewById(R.id.main) != null) && (mMainView.findViewById(R.id.main) instanceof FrameBaseLayout)) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    private void playVideo(final Video product) {

        // проверка на родительский контроль
        if (!((product.age < 18) || !AgeTime.notAccess())) {
            if (getActivity() != null) {
                NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {

                    @Override
                    public boolean onSubmit(String value) {
                        // A correct parental code stores an access time through
                        // AgeTime.setAccessTime. A wrong one is reported both to GlobalVar and as
                        // a toast, and the result is returned to NumbersDialog.
                        boolean ret = value.equals(Users.user.parental_code);
                        if (ret) {
                            AgeTime.setAccessTime();
                        } else {
                            GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                            if (getActivity() != null)
                                Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                        return ret;
                    }

                    @Override
                    public void onHide() {
                        // Re-enters playVideo when the dialog closes, so the age check runs again
                        // against the updated access state.
                        playVideo(product);
                    }
                });
            }
            return;
        }

        Intent i;
        Activity a = WinTools.CurrentActivity();
        if (a != null) {
            // More than one episode opens the multi-episode screen, otherwise the single one.
            // Playback starts at episode id 0 with request code 1000, launched from the current
            // activity rather than from this fragment.
            if (product.episodes.length > 1) {
                i = new Intent(a, ActivityManager.multiActivity);
            } else {
                i = new Intent(a, ActivityManager.singleActivity);
            }
            i.putExtra("video", product);
            i.putExtra("episode_id", 0L);
            a.startActivityForResult(i, 1000);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false, so no key event is consumed here and focus() likewise reports no
        // handling; subclasses override both.
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }

    public void playContent(Content content, Schedule[] list) {

    }

}
