/*
 * Binds one broadcast schedule entry to a program card: start time, a title chosen from program,
 * content or episode, an optional sized and cropped image, the episode description and a
 * watch-progress line. onBindViewHolder does the text and image work, then calls updateView, which
 * sizes the progress line from the entry's history. Entries that are null or have no id stay in
 * the layout but are made invisible.
 */
package ag.a24h.views.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SchedulePresenter extends CommonPresenter {

    private final static String TAG = SchedulePresenter.class.getName();

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {

        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.presenter_program_card_schedule, parent, false);
            return new CommonViewHolder(view);

        } catch (NullPointerException | InflateException e){
            e.printStackTrace();
        }
        // Returns null when inflation throws NullPointerException or InflateException; callers
        // receive no holder in that case.
        return null;

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Schedule schedule = (Schedule) item;
        // INVISIBLE keeps the card's space in the row, unlike GONE, so neighbouring cards do not
        // shift.
        if (schedule == null || schedule.id == null) {
            viewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }
        viewHolder.view.setVisibility(View.VISIBLE);

        TextView title = viewHolder.view.findViewById(R.id.title);
        TextView time = viewHolder.view.findViewById(R.id.time);
        // The timestamp is in seconds and is multiplied by 1000 to the milliseconds the formatter
        // expects.
        time.setText(TimeFunc.timeCard().format(1000L * schedule.timestamp));
        TextView description = viewHolder.view.findViewById(R.id.description);

        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        Program program = schedule.program;
        // Title precedence, later steps overriding earlier ones: program name, then content name,
        // then a non-empty episode name. A non-zero season wraps the episode name in the
        // episode_in_season string.
        String title_text = (program != null) ? schedule.program.name:"";
        if (schedule.content != null){
            title_text = schedule.content.name;
        }
        if (schedule.episode != null) {
            if (schedule.episode.name != null && !schedule.episode.name.isEmpty()) {
                title_text = schedule.episode.name;
                if (schedule.episode.season != 0) {
                    title_text = viewHolder.view.getResources().getString(R.string.episode_in_season,
                            schedule.episode.season, title_text);
                }
            }
        }
        title.setText(title_text);

        if (schedule.img != null) {
            String img = schedule.img.src;
            Log.i(TAG, ">channel image img:" + img);
            Picasso.get().load(img).into(imageView);
        }else{
            long delta = schedule.duration/5;
            long time_shot = schedule.timestamp+delta;
            if (schedule.realTimestamp != 0) time_shot += schedule.realTimestamp - schedule.timestamp;


            String img = "http://rec.media.example:1930/ch/" + schedule.channel.id + "/1/" + time_shot + ".jpg";
            Log.i(TAG, "?channel image img:" + img);
            Log.i(TAG, "channel image img:" + img);
        }

        // The image is requested again with scaled width, height and crop=true; without an img the
        // ImageView is collapsed with GONE.
        if (schedule != null && schedule.img != null) {
            String img = schedule.img.src;

            int w = GlobalVar.scaleVal(304);
            int h = GlobalVar.scaleVal(170);

            img += "?w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "!channel image img:" + img);


            Picasso.get().load(img).into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The description comes only from the episode and is set to an empty string otherwise, so
        // a recycled view never keeps old text.
        description.setText((schedule.episode != null && schedule.episode.description != null && !schedule.episode.description.isEmpty()) ? schedule.episode.description : "");

        updateView(schedule, viewHolder.view);

    }

    /**
     * Shows progress as a bar whose width is a fraction of the lineSee view's layout width; when
     * there is no history both views are hidden and the lineView width is zeroed.
     */
    private void updateView(Schedule schedule, View view){
        FrameLayout lineSee = view.findViewById(R.id.lineView);
        if (schedule.history == null) {
            view.findViewById(R.id.lineView).setVisibility(View.GONE);
            view.findViewById(R.id.lineSee).setVisibility(View.GONE);
            lineSee.getLayoutParams().width = 0;
        } else {
            view.findViewById(R.id.lineView).setVisibility(View.VISIBLE);

            int nWidth = view.findViewById(R.id.lineSee).getLayoutParams().width;
            // Width scales by watched seconds over duration; for example, a base width of 300 with
            // 600 of 1800 seconds watched gives round(300 * 600 / 1800) = 100.
            nWidth = Math.round((float) nWidth * schedule.history.seconds / schedule.duration);
            Log.i(TAG, "nWidth:" + nWidth + " seconds:" + schedule.history.seconds);
            lineSee.getLayoutParams().width = nWidth;
            // Changing the layout params alone does not relayout the view; requestLayout applies
            // the new width.
            lineSee.requestLayout();

            lineSee.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineSee).setVisibility(View.VISIBLE);
        }


    }

}
