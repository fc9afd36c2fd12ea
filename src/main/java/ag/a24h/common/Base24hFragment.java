/*
 * A base fragment that joins its host activity's event system and opens the app's screens. On
 * attach it registers under a per-instance key, and on detach it removes that entry. The host's
 * events reach it through call, which wraps the data in an Intent and passes it to onEvent, and
 * subclasses override onEvent. Its navigation and playback methods check channel access or
 * parental control, then launch other activities with startActivityForResult. Around each launch
 * it saves and restores the static ApiViewAdapter.activeAdapter.
 */
package ag.a24h.common;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.VodActivity;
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
import ag.a24h.pages.InitAppActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;
import ag.service.WAMPClient;
import ag.system.ActivityManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.dmoral.toasty.Toasty;

public class Base24hFragment extends Fragment implements Common, EventsFrame {
    protected static final String TAG = Base24hFragment.class.getSimpleName();
    protected static long init_count = 1;
    protected View mMainView;

    /**
     * Each constructor bumps this shared counter, so every instance gets a different key suffix,
     * even when getId() gives the same value.
     */
    private static int nKey = 0;
    private final String key;
    private ApiViewAdapter currentAdapter;

    public Base24hFragment() {
        nKey++;
        // onAttach and onDetach both build the class simple name plus this key, so deleteFrame
        // removes exactly the entry that addFrame created.
        key = getId() + "_" + nKey;
    }

    @Override
    public Context getContext() {
        // Returns the host activity, so it is null while the fragment is detached; the launch
        // methods below check it before building an Intent.
        return getActivity();
    }

    /**
     * This default handler is reached from call(). Only "wamp" is handled here: it unwraps the
     * WAMPObject stored under the "obj" extra. Subclasses override this and call super first.
     */
    protected void onEvent(String action, long type, Intent intent) {
        if ("wamp".equals(action)) {
            wamp((WAMPClient.WAMPObject) intent.getSerializableExtra("obj"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Puts back the adapter that was active when this fragment launched the activity, undoing
        // whatever the launched screen set in the static field.
        ApiViewAdapter.activeAdapter = currentAdapter;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The adapter is captured before the launch, so onActivityResult can restore it
        // afterwards.
        currentAdapter = ApiViewAdapter.activeAdapter;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showContent(String id) {
        if (getContext() != null) {
            Metrics.event("show_content", id);
            Intent intent = new Intent(getContext(), ContentCardScheduleActivity.class);
            intent.putExtra("program_id", id);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showProgram(long id) {
        if (getContext() != null) {
            Metrics.event("show_program", id);
            Intent intent = new Intent(getContext(), ActivityManager.programActivity);
            intent.putExtra("program_id", id);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showFilter(long id) { // Открыть фильтр по id
        // The broadcast filter tree is tried first. If id is a child filter, the parent's id
        // becomes filter_id and id becomes filter_sub_id. For example, id 12 under parent 5 gives
        // filter_id 5 and filter_sub_id 12.
        Filter filter = Filter.searchParent(id);
        if (filter != null) { //попробуем открыть как фильтр трансляций
            if (getContext() != null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                if (filter.getId() != id)
                    intent.putExtra("filter_sub_id", id);
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            // The fallback is the video filters; in this branch filter_sub_id is always set.
            filter = Filter.searchVideo(id);
            if (filter != null) { //или фильтр видео
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                intent.putExtra("filter_sub_id", id);

                // A "subfilters" template replaces the browser intent with VodActivity, which gets
                // the raw id under "filter". filter_type is then put on that new intent.
                if (filter.template != null && filter.template.equals("subfilters")) {
                    intent = new Intent(getContext(), VodActivity.class);
                    intent.putExtra("filter", id);
                }
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
        // If no filter matched and the current activity is InitAppActivity, the main activity is
        // opened instead.
        if (filter == null && WinTools.CurrentActivity() instanceof InitAppActivity)
            startActivity(new Intent(getContext(), InitAppActivity.mainActivity));
    }

    // дальше play: передача цепочки вызовов в PlayActivity

    protected void playGuide(Schedule schedule, Runnable off) {
        // While not attached, the call is re-posted every 100 ms until a context exists.
        if (getContext() == null) {
            new Handler().postDelayed(() -> playGuide(schedule, off), 100);
            return;
        }

        // Inside the player, the schedule plays in place through playBack with the off callback,
        // and no new activity starts.
        if (getActivity() instanceof PlayActivity) {
            schedule.playBack(off);
            return;
        }

        Channel channel = DataMain.instance().get(schedule.channel_id);

        // For a missing, locked or unavailable channel, the host EventsActivity is given a
        // Destination for this channel and time, with this fragment recorded. Then the access
        // message is shown and no player starts.
        if (channel == null || !channel.access() || channel.NotAvailable(schedule.timestamp)) {
            EventsActivity eventsActivity = (EventsActivity) WinTools.getActivity();
            if (eventsActivity != null) {
                Destination.baseFragment = this;
                    eventsActivity.setDestination(new Destination(schedule.channel_id, "channel", schedule.timestamp));
            }

            Channel.accessMessage(schedule.channel_id, schedule.timestamp);
            return;
        }

        Intent intent = new Intent(getContext(), PlayActivity.class);
        intent.setAction("PLAYBACK");
        intent.putExtra("schedule", schedule.id);
        startActivityForResult(intent, 100);
    }

    /**
     * timestamp is in seconds, and 0 means live. There are three outcomes: no access, an archive
     * time outside the available range, or loading the guide and then playing.
     */
    @Override
    public void playChannel(Channel channel, long timestamp) { //включить канал; timestamp 0 - live, sec
        if (!channel.access()) {
            EventsActivity eventsActivity = (EventsActivity) WinTools.getActivity();
            if (eventsActivity != null) {
                Destination.baseFragment = this;
                eventsActivity.setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage(channel.id, timestamp);

        } else if (timestamp != 0 && channel.NotAvailable(timestamp)) {
            Destination.baseFragment = this;
            WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage(channel.id, timestamp);

        } else

            channel.guideList(TimeFunc.sysDayFormat().format(timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000), new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] list) {
                    internalPlayChannel(channel, timestamp);
                }

                @Override
                public void onError(int code, Message mess) {
                    internalPlayChannel(channel, timestamp);
                }
            });
    }

    private void internalPlayChannel(Channel channel, long timestamp) {
        // Already in the player: the channel is switched directly and no activity is launched.
        if (WinTools.getActivity() instanceof PlayActivity) { // внутри воспроизведения
            channel.playBack(timestamp, timestamp == 0, true, true, null);
            return;
        }

        // The guide callback can arrive after detach; in that case nothing is launched.
        if (getContext() == null)
            return;

        Intent intent = new Intent(getContext(), PlayActivity.class);
        intent.setAction("PLAYBACK_CHANNEL");
        intent.putExtra("channel_id", channel.id);
        intent.putExtra("timestamp", timestamp);
        startActivityForResult(intent, 100);
    }

    @Override
    public void playContent(Content content, Schedule[] schedules) {

    }
    //конец блока play

    protected void main() {
        Log.i(TAG, "main:" + getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses call this after inflating mMainView. If R.id.main is a FrameBaseLayout, its owner
     * is set to this fragment.
     */
    protected void init() {
        if (mMainView != null)
            if (mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
                 ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
            }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).addFrame(getClass().getSimpleName() + "_" + key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).deleteFrame(getClass().getSimpleName() + "_" + key);
    }

    /**
     * Sends the action to the host's callMain with no object; nothing happens if the host is not
     * an EventsHandler.
     */
    public void action(String action, long type) {
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).callMain(action, type, null);
    }

    /**
     * Unlike the two-argument form, this goes through GlobalVar instead of the host activity.
     */
    protected void action(String action, long type, JObject object) {
        GlobalVar.GlobalVars().runAction(action, type, object); //звоним всем
    }


    @Override
    public void call(String action, long type, JObject obj) {
        // The Intent only carries obj under "obj" for onEvent to read back. It is never broadcast,
        // and obj is left out when null.
        Intent intent = new Intent("mainEvent");
        if (obj != null) {
            intent.putExtra("obj", obj);
        }

        onEvent(action, type, intent);
    }

    @Override
    public boolean focus() {
        return  false;
    }

    @Override
    public void showVideo(long id) {
        // The video loads asynchronously. Success plays it; failure is reported through GlobalVar
        // at level 2.
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                playVideo(video);
            }

            @Override
            public void onError(int code, Message mess) {
                GlobalVar.GlobalVars().error(mess, 2);
            }
        });
    }

    public void playVideo(Video data) {
        playVideo(data, 0);
    }

    public void playVideo(Video product, long episodeId) {
        if(getActivity() == null)
            return;

        // Content rated 18 or higher asks for the parental code through NumbersDialog unless
        // AgeTime currently allows access.
        if (product.age >= 18 && AgeTime.notAccess()) {
            NumbersDialog.run((EventsActivity) getActivity(), getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    // The entered text is compared with the user's parental_code. A match
                    // refreshes the access time, and a mismatch reports and toasts an error. The
                    // boolean result goes back to the dialog.
                    boolean ret = text.equals(Users.user.parental_code);
                    if (ret) {//если верно обновим время
                        AgeTime.setAccessTime();
                    } else {
                        if (getActivity() != null) {
                            GlobalVar.GlobalVars().error(new Message(Base24hFragment.this.getString(R.string.settings_password_error)), 4);
                            Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return ret;
                }

                @Override
                public void onHide() {
                    // When the dialog closes, playVideo runs again, so the age check is evaluated
                    // a second time.
                    playVideo(product, episodeId);
                }
            });
        } else {
            // Zero or one episode picks singleActivity, otherwise multiActivity. The launch goes
            // through the current activity with request 1000, so this fragment's override and
            // adapter saving are not involved.
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.multiActivity);
            if (product.episodes.length <= 1)
                intent = new Intent(WinTools.CurrentActivity(), ActivityManager.singleActivity);

            intent.putExtra("video", product);
            intent.putExtra("episode_id", episodeId);
            WinTools.CurrentActivity().startActivityForResult(intent, 1000);
        }
    }

    //wamp события
    protected void wamp(WAMPClient.WAMPObject message) {}

    // получает все события обработчик может быть прерван перезаписью (return true)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){return false; }
}
