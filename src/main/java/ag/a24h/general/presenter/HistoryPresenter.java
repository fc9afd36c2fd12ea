/*
 * Binds a watch-history entry, a History wrapped in a DataObjectAdapter.DataView, into a
 * schedule-item card. The card gets a title, a thumbnail, a click action that resumes playback
 * and, for broadcast entries, a progress bar. onBindViewHolder fills the card from the episode,
 * then the video, then the schedule, and the schedule overrides the title and image set earlier.
 * It then calls updateView to size the bar. Images load through Picasso, and playback goes through
 * the activity returned by WinTools.getActivity(), cast to EventsActivity.
 */
package ag.a24h.general.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.views.presenters.SchedulePresenter;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class HistoryPresenter extends CommonPresenter {
    static private final String TAG = SchedulePresenter.class.getName();

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // On a null pointer or inflate failure, the error is printed and null is returned instead
        // of a holder.
        try {
            LayoutInflater lf = LayoutInflater.from(viewGroup.getContext());
            View v = lf.inflate(R.layout.holder_schedule_item, viewGroup, false);

            return new CommonViewHolder(v);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder itemViewHolder, Object item) {
        // Precondition: item must be a DataView holding a History, or these casts throw
        // ClassCastException.
        DataObjectAdapter.DataView dv = (DataObjectAdapter.DataView) item;
        History history = (History)dv.object;
        // A History with no id is a blank slot: the card keeps its space but is hidden.
        if(history.id == null) {
            itemViewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }

        // Views are recycled, so INVISIBLE left by an earlier blank slot must be undone here.
        itemViewHolder.view.setVisibility(View.VISIBLE);
        int position = dv.position;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemViewHolder.view.getLayoutParams();
        TextView vName = itemViewHolder.view.findViewById(R.id.title);
        ImageView imageView = itemViewHolder.view.findViewById(R.id.image);

        itemViewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            itemViewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });

        // Drops a listener left by a previous binding, so an entry with no episode, no video and
        // no id-based schedule click starts nothing.
        itemViewHolder.view.setOnClickListener(null);

        if(history.video_episode != null){
            vName.setText(history.video_episode.name);
            Picasso.get().load(history.video_episode.img).into(imageView);

            // Resumes the episode at history.seconds. This branch wins over the plain-video branch
            // when both fields are set.
            itemViewHolder.view.setOnClickListener(v -> {
                ((EventsActivity) WinTools.getActivity()).playVideo(history.video.id, history.video_episode.id, history.seconds);
            });

        }else if(history.video != null){
            vName.setText(history.video.name);
            Picasso.get().load(history.video.getImage()).into(imageView);

            // Plain videos pass 0 as the episode id.
            itemViewHolder.view.setOnClickListener(v -> {
                ((EventsActivity) WinTools.getActivity()).playVideo(history.video.id, 0L, history.seconds);
            });

        }
        // Runs after the video branches, so a schedule replaces the title and image they set.
        if(history.schedule != null){
            Schedule schedule = history.schedule;
            itemViewHolder.view.setVisibility(View.VISIBLE);
            long t = schedule.timestamp;
            String sName = schedule.program.name;
            // The title falls back to the program name unless the episode has a non-blank name.
            // With a nonzero season, e.g. season 2 and name "Pilot", it becomes "2 сезон. Pilot".
            if (schedule.episode != null && schedule.episode.name != null && schedule.episode.name.trim().length() > 0) {
                sName = schedule.episode.name;
                if (schedule.episode.season != 0) {
                    sName = String.format("%d сезон. %s", schedule.episode.season, sName);
                }
            }
            vName.setText(sName);
            // Both branches load a frame for the moment viewing stopped, t + history.seconds; e.g.
            // timestamp 1000 plus 90 seconds gives 1090. This branch takes the channel id from
            // schedule.channel and the other from schedule.channel_id. Only the other branch sets
            // a click that plays the channel from that moment.
            if(schedule.img != null) {
                String img = "http://rec2.media-archive.example:1930/ch/" + schedule.channel.id + "/1/" + (t + history.seconds) + ".jpg";
                Log.i(TAG, "channel image img:" + img);
                Picasso.get().load(img).into(imageView);
            }else {
                String img = "http://rec2.media-archive.example:1930/ch/" + schedule.channel_id + "/1/" + (t + history.seconds) + ".jpg";
                Log.i(TAG, "channel image img:" + img);
                if (imageView != null) {
                    Picasso.get().load(img).into(imageView);
                }
                itemViewHolder.view.setOnClickListener(v -> {
                    // The channel is looked up in DataMain when the card is clicked, not when it
                    // is bound.
                    Channel channel = DataMain.instance().get(schedule.channel_id);
                    ((EventsActivity) WinTools.getActivity()).playChannel(channel, schedule.timestamp + history.seconds);
                });
            }

            updateView(history, itemViewHolder.view);
        } else {
            // Only schedule entries reach updateView. Here both bar views are hidden, since a
            // recycled schedule card may have left them visible.
            itemViewHolder.view.findViewById(R.id.lineView).setVisibility(View.GONE);
            itemViewHolder.view.findViewById(R.id.lineSee).setVisibility(View.GONE);
        }

    }

    /**
     * Sets lineView's width to the watched fraction of lineSee's width. Duration comes from the
     * most specific source: episode, then video, then schedule. If none is set it stays equal to
     * seconds, which gives a full bar. Example: a lineSee width of 300 with 600 seconds of an
     * 1800-second item gives round(300*600/1800) = 100. A duration of 0 or less leaves the bar
     * untouched.
     */
    private void updateView(History history, View view) {
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.lineView);
        long seconds = history.seconds;
        long duration = history.seconds;
        if(history.schedule != null) duration = history.schedule.duration;
        if(history.video != null) duration = history.video.duration;
        if(history.video_episode != null) duration = history.video_episode.duration;
        if (duration>0) {
            view.findViewById(R.id.lineView).setVisibility(View.VISIBLE);
            int w = view.findViewById(R.id.lineSee).getLayoutParams().width;
            int nWidth = Math.round((float) w * (float) seconds / (float) duration);

            frameLayout.getLayoutParams().width = nWidth;
            Log.i(TAG, "nWidth:"+nWidth+" seconds:"+seconds+" duration:"+duration);
            frameLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineSee).setVisibility(View.VISIBLE);
        }

    }

}
