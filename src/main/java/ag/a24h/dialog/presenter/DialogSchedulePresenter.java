/*
 * Binds Leanback schedule cards. Each card shows a start time (timestamp seconds times 1000 for
 * milliseconds), a title built from program and episode data, an image and a progress line from
 * the schedule's history. onCreateViewHolder inflates holder_schedule_item; onBindViewHolder fills
 * it and ends with updateView for the progress line. Cards read shared static state:
 * PlayScheduleFragment.firstSchedule for the leading margin, Channel.Stream.current for screenshot
 * URLs and Channel.current for the image scale type.
 */
package ag.a24h.dialog.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.dialog.atv.PlayScheduleFragment;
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

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class DialogSchedulePresenter extends CommonPresenter {
    private static final String TAG = DialogSchedulePresenter.class.getName();



    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        // Returns null when the context lookup or inflation throws; the exception is only printed.
        CommonViewHolder cvh = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.holder_schedule_item, parent, false);
            cvh = new CommonViewHolder(view);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
        }
        return cvh;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        final Schedule schedule = (Schedule) item;

        // Gaining focus shows the border and marks the title selected; losing focus hides the
        // border and clears the selection.
        viewHolder.view.setOnFocusChangeListener((v, has_focus) -> {
            viewHolder.view.findViewById(R.id.border).setVisibility(has_focus? View.VISIBLE : View.GONE);
            viewHolder.view.findViewById(R.id.title).setSelected(has_focus);
        });



        ((TextView) viewHolder.view.findViewById(R.id.time)).setText(TimeFunc.timeCard().format(schedule.timestamp*1000L));

        FrameLayout.LayoutParams cardViewLayoutParams = (FrameLayout.LayoutParams) viewHolder.view.getLayoutParams();
        // Only the card that is the same object as PlayScheduleFragment.firstSchedule gets a 90 px
        // left margin. Every other card is set back to 0, because holders are reused for other
        // items.
        if ( PlayScheduleFragment.firstSchedule == item )
            cardViewLayoutParams.setMargins(90, 0, 0, 0);
        else
            cardViewLayoutParams.setMargins(0, 0, 0, 0);
        viewHolder.view.setLayoutParams(cardViewLayoutParams);
        viewHolder.view.setVisibility(View.VISIBLE);

        TextView titleTextView = viewHolder.view.findViewById(R.id.title);
        ImageView imageView = viewHolder.view.findViewById(R.id.image);

        String title = schedule.program.name;
        // With schedule_extend on and a season or series above 0, the program name is replaced.
        // Season 2, series 5 and name "Pilot" give the season text, " | ", the series text, then "
        // | Pilot". With both at 0 the program name stays and a non-blank episode name is appended
        // after " | ".
        if ( viewHolder.view.getResources().getBoolean(R.bool.schedule_extend) ) {
            if ( schedule.episode != null ) {
                if ( schedule.episode.season > 0 || schedule.episode.series > 0 ) {
                    title = "";
                    if (schedule.episode.season > 0)
                        title += viewHolder.view.getResources().getString(R.string.seasonNumberMin, schedule.episode.season);
                    if (schedule.episode.series > 0) {
                        if (schedule.episode.season > 0)
                            title += " | ";
                        title += viewHolder.view.getResources().getString(R.string.episodeNumberMin, schedule.episode.series);
                    }
                }

                if (schedule.episode.name != null && schedule.episode.name.trim().length() > 0) {
                    title += " | ";
                    title += schedule.episode.name;
                }
            }
        } else {
            // Without schedule_extend, a non-empty episode name replaces the program name. When
            // the season is not 0, episode_in_season wraps the name with the season number.
            if (schedule.episode != null )
                if (schedule.episode.name != null && !schedule.episode.name.isEmpty()){
                    title = schedule.episode.name;
                    if (schedule.episode.season != 0)
                        title = viewHolder.view.getResources().getString(R.string.episode_in_season, schedule.episode.season, title);
                }

        }
        titleTextView.setText(title);

        {
            // Image source order: the schedule's own img.src, then the program's 16:9 image, then
            // a stream screenshot. The first two get w and h (304 and 170, scaled) plus crop
            // parameters.
            String imageStringSrc = schedule.img != null ? schedule.img.src : null;

            if (imageStringSrc == null || imageStringSrc.isEmpty())
                imageStringSrc = schedule.program.getImageAr("16:9");

            if (imageStringSrc != null && !imageStringSrc.isEmpty()) {
                imageStringSrc += "?w=" + GlobalVar.scaleVal(304) + "&h=" + GlobalVar.scaleVal(170) + "&crop=true";
            } else {
                // no image available: fall back to a stream screenshot, if any
                imageStringSrc = null;
                // The screenshot time is a fifth of the way into the programme, shifted by
                // realTimestamp minus timestamp when realTimestamp is set. Timestamp 1000,
                // duration 3600 and realTimestamp 1060 give 1000 + 720 + 60 = 1780, so the URL is
                // the stream img followed by 1780.jpg. Without a current stream image the source
                // stays null.
                if (Channel.Stream.current != null && Channel.Stream.current.img != null) {
                    long timeScreen = schedule.timestamp + schedule.duration / 5;
                    if (schedule.realTimestamp != 0)
                        timeScreen += schedule.realTimestamp - schedule.timestamp;
                    imageStringSrc =  Channel.Stream.current.img + timeScreen + ".jpg";
                }
            }
            Log.i(TAG, "screenUrl:"+ Channel.current.screenUrl);
            Log.i(TAG, "channel image img:"+ imageStringSrc);
            Picasso.get().load(imageStringSrc).into(imageView);

            // 4:3 channels use CENTER_CROP to fill the card; any other or missing ratio uses
            // FIT_XY.
            if (Channel.current.ar != null ) {
                if (Channel.current.ar.equals("4:3"))
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                else
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        updateView(schedule, viewHolder.view);
    }

    /**
     * Without history, the progress line and lineSee are hidden and the line width is set to 0.
     * Otherwise the width is lineSee's layout width scaled in float by history.seconds over
     * duration: width 300, seconds 600 and duration 1800 give 100.
     */
    private void updateView(Schedule schedule, View view) {
        FrameLayout line = view.findViewById(R.id.lineView);
        if (schedule.history == null ) { //hide lineView
            view.findViewById(R.id.lineView).setVisibility(View.GONE);
            view.findViewById(R.id.lineSee).setVisibility(View.GONE);
            line.getLayoutParams().width = 0;
        } else {
            view.findViewById(R.id.lineView).setVisibility(View.VISIBLE);
            int nWidth = view.findViewById(R.id.lineSee).getLayoutParams().width;
            nWidth = Math.round((float) nWidth * schedule.history.seconds/schedule.duration);
            Log.i(TAG, "nWidth:"+nWidth+" seconds:"+schedule.history.seconds);
            line.getLayoutParams().width = nWidth;
            // The width was changed on the existing LayoutParams object, so requestLayout is
            // needed for it to take effect.
            line.requestLayout();

            line.setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineSee).setVisibility(View.VISIBLE);
        }


    }
}
