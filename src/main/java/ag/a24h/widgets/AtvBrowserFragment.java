/*
 * A leanback browse fragment that registers itself with its hosting EventsHandler activity under a
 * per-instance key while attached and removes that entry on detach. It implements the Common
 * navigation calls. These open the content, program and filter screens, play a channel after
 * loading its guide, and open a video after a parental-code check when the video is
 * age-restricted. Events delivered through call() are only logged, while action() forwards events
 * up to the host. onCreateView links the layout's FrameBaseLayout back to this fragment as its
 * owner.
 */
package ag.a24h.widgets;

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
import ag.a24h.common.AtvFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.views.ContentCardScheduleActivity;
import ag.a24h.views.ProgramCardActivity;
import ag.a24h.views.vod.SeriesActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.leanback.app.BrowseSupportFragment;

import es.dmoral.toasty.Toasty;

public class AtvBrowserFragment extends BrowseSupportFragment implements Common, EventsFrame {
    private static final String TAG = AtvFragment.class.getName();
    /**
     * A static counter bumped by each constructor, so every instance gets a distinct key suffix.
     */
    private static int nKey = 0;
    private final String key;
    private View mMainView;

    public AtvBrowserFragment() {
        super();
        nKey++;
        // The fragment is not yet added here, so the number in front of the underscore is the id
        // from before attachment, and uniqueness comes from nKey.
        key = this.getId() + "_" + nKey;
    }

    /**
     * Host events end here and are logged only.
     */
    private void onEvent(String event, long value, Intent intent) {
        Log.i(TAG, "onEvent:" + event + " value:" + value + " intent:" + intent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The registration name, made of the simple class name, "_" and the key, must match the
        // name passed to deleteFrame in onDetach.
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).addFrame(this.getClass().getSimpleName() + "_" + key, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).deleteFrame(this.getClass().getSimpleName() + "_" + key);
        }
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Sends the event to the host's callMain with no object; it does nothing when the host is not
     * an EventsHandler.
     */
    public void action(@NonNull String event, long value) {
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler) getActivity()).callMain(event, value, null);
    }


    @Override
    public void call(@NonNull String event, long value, JObject obj) {
        // The object is wrapped in an Intent extra named "obj" only so that onEvent can log it.
        Intent intent = new Intent("mainEvent");
        if (obj != null)
            intent.putExtra("obj", obj);
        onEvent(event, value, intent);
    }

    //region Common
    @Override
    public void playContent(@NonNull Content program, Schedule[] schedules) {
    }

    @Override
    public void showVideo(long id) {
        // The load is asynchronous: success continues in playVideo, and a failure is reported
        // through GlobalVar's error with the value 2.
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video product) {
                playVideo(product);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showContent(@NonNull String content) {
        // Skipped while detached; the request code is 100.
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), ContentCardScheduleActivity.class);
            intent.putExtra("program_id", content);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void showProgram(long program) {
        if (getContext() != null) {
            Metrics.event("show_program", program);

            Intent intent = new Intent(getContext(), ProgramCardActivity.class);
            intent.putExtra("program_id", program);
            startActivityForResult(intent, 100);
        }
    }


    @Override
    public void showFilter(long filter) {
        // Program filters are tried first. For filter 12 whose parent is 5 the intent carries
        // filter_id 5 and filter_sub_id 12; for filter 5 itself only filter_id 5 is sent. Failing
        // that, a video filter is searched, and in that case filter_sub_id is always set.
        Filter parent_filter = Filter.searchParent(filter);
        if (parent_filter != null) {
            if (getContext() != null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", parent_filter.getId());
                if (parent_filter.getId() != filter)
                    intent.putExtra("filter_sub_id", filter);
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            Filter videoFilter = Filter.searchVideo(filter);
            if (videoFilter != null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", videoFilter.getId());
                intent.putExtra("filter_sub_id", filter);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void playChannel(@NonNull Channel channel, long timestamp) {
        // Without access, a channel Destination holding the timestamp is stored on the current
        // activity, with this fragment as baseFragment, before the access message is shown and
        // playback stops.
        if (!channel.access()) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(
                        new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage(channel.id, timestamp);
            return;
        }
        // A non-zero timestamp requests an archive position; if the channel is not available at
        // that time, it goes through the same destination and message path.
        if (timestamp != 0 && channel.NotAvailable(timestamp)) {
            Destination.baseFragment = this;
            WinTools.getActivity().setDestination(
                    new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage(channel.id, timestamp);
            return;
        }

        // the guide date is taken from the current time when no timestamp is given
        channel.guideList(TimeFunc.sysDayFormat().format(timestamp == 0 ? System.currentTimeMillis() : timestamp * 1000L),
                new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] a) {
                        internalPlayChannel(channel, timestamp);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        internalPlayChannel(channel, timestamp);
                    }
                });
    }

    private void internalPlayChannel(@NonNull Channel channel, long timestamp){
        // Already inside PlayActivity, the channel plays in place; the second argument is true
        // only when the timestamp is 0.
        if (WinTools.getActivity() instanceof PlayActivity) {
            channel.playBack(timestamp, timestamp == 0, true, true, null);
        } else {
            if (getActivity() == null)
                return;
            // Otherwise PlayActivity is started with the PLAYBACK_CHANNEL action, the channel id
            // and the timestamp.
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.setAction("PLAYBACK_CHANNEL");
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("timestamp", timestamp);
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

//endregion

    public View main() {
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        return mMainView;
    }

    /**
     * The owner is set only when the view contains R.id.main and it is a FrameBaseLayout.
     */
    private void init() {
        if (mMainView != null && mMainView.findViewById(R.id.main) != null)
            if (mMainView.findViewById(R.id.main) instanceof FrameBaseLayout)
                ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
    }


    private void playVideo(@NonNull Video product) {
        // A video rated 18 or above with no current age access opens a numeric dialog; the code
        // entered is compared with Users.user.parental_code, and a match records the access time
        // through AgeTime.setAccessTime.
        if (product.age >= 18 && AgeTime.notAccess()) {
            if (getActivity() == null)
                return;
            NumbersDialog.run((EventsActivity) getActivity(),
                    getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String value) {
                            boolean res = value.equals(Users.user.parental_code);
                            if (res) {
                                AgeTime.setAccessTime();
                            } else {
                                GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                                if (getActivity() != null)
                                    Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }
                            return res;
                        }

                        //region Result
                        @Override
                        public void onHide() {
                            // Closing the dialog runs playVideo again, so once a correct code has
                            // been entered the age check passes and the video opens.
                            playVideo(product);
                        }
                        //endregion
                    });
        } else {
            Intent intent = new Intent(WinTools.CurrentActivity(), SeriesActivity.class);
            // A video with one episode or none opens SingleActivity, and any other opens
            // SeriesActivity; in both cases it starts from WinTools.CurrentActivity with
            // episode_id 0 and request code 1000.
            if (product.episodes.length <= 1)
                intent = new Intent(WinTools.CurrentActivity(), SingleActivity.class);
            intent.putExtra("video", product);
            intent.putExtra("episode_id", 0L);
            WinTools.CurrentActivity().startActivityForResult(intent, 1000);

        }
    }

}
