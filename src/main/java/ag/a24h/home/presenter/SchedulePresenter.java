/*
 * Binds a programme entry (a Schedule wrapped in a DataObjectAdapter.DataView) into a Leanback
 * guide card. It builds a title from programme and episode data, loads a preview frame or poster
 * with Picasso, loads the channel logos with Glide and Picasso, and sizes a watched-progress line.
 * onCreateViewHolder reads the colours into fields that focus() later uses, so a holder must be
 * created before any card is bound. onBindViewHolder installs a focus listener that calls focus(),
 * then calls focus() once itself so a recycled card matches its current focus state. updateView
 * runs last and may re-show the progress line and triangle that the bind hides.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SchedulePresenter
        extends Presenter {
    private static final String TAG ="SchedulePresenter";
    /**
     * Colour fields are refilled from resources each time a holder is created and are shared by
     * every card this presenter binds; only focus() reads them.
     */
    private int text_color_focus;
    private int text_color;
    private int menu_bg;
    private int menu_bg_focus;
    private int menu_bg2;
    private int menu_bg_focus2;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the Leanback row adds the view to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.holder_v4_guide_big, parent, false);
        text_color = view.getResources().getColor( R.color.schedule_text );
        text_color_focus = view.getResources().getColor( R.color.schedule_text_focus );
        menu_bg = view.getResources().getColor( R.color.schedule_background );
        menu_bg_focus = view.getResources().getColor( R.color.schedule_background_focus );
        menu_bg2 = view.getResources().getColor( R.color.schedule_background2 );
        menu_bg_focus2 = view.getResources().getColor( R.color.schedule_background_focus2 );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        DataObjectAdapter.DataView item2 = (DataObjectAdapter.DataView) item;
        Schedule schedule = (Schedule) (item2).object;
        int start = item2.position;
        FrameLayout.LayoutParams addMarginLeft = (FrameLayout.LayoutParams) viewHolder.view.getLayoutParams();
        // Only the first card of a row (position 0) gets a scaled left margin of 30. Every other
        // card gets 0, which also resets a margin left over from recycling.
        addMarginLeft.setMargins(GlobalVar.scaleVal(start == 0 ? 30 : 0), 0, 0, 0);
        View view = viewHolder.view;
        TextView guideName = view.findViewById( R.id.guideName );
        try {
            String title = schedule.program.name;
            // With the schedule_extend flag set, the title is built from season and episode labels
            // plus the episode name. Without it, only the episode name is used, prefixed by its
            // series number.
            if(viewHolder.view.getResources().getBoolean(R.bool.schedule_extend)) {
            if (schedule.episode != null) {
                String txt = "";

                // When either number is positive, the programme name is dropped and the labels
                // replace it. For example, season 2 and series 5 give the seasonNumber string,
                // then " | ", then the episodeNumber string.
                if (schedule.episode.season > 0 || schedule.episode.series > 0 )
                {
                    title = "";

                }
                if (schedule.episode.season > 0)
                {
                    title += viewHolder.view.getResources().getString( R.string.seasonNumber, schedule.episode.season );

                }
                if (schedule.episode.series > 0)
                {
                    if (schedule.episode.season > 0)
                        title += " | ";
                    title += viewHolder.view.getResources().getString( R.string.episodeNumber, schedule.episode.series);
                }

                // After number labels the episode name goes on a new line. Without numbers it
                // follows the programme name, with ". " added unless the title already ends in
                // '.', '?' or '!'. For example, "News" and "Evening" give "News. Evening".
                if( schedule.episode.name != null && schedule.episode.name.trim().length() > 0)
                {
                    if (schedule.episode.season > 0 || schedule.episode.series > 0 )
                        title += " \n";
                    else {
                        // For an empty title txt stays empty, so the ". " separator is still
                        // added.
                        if( title.length() > 0)
                            txt = title.substring( title.length() - 1 );
                        if( !txt.contains(".") && !txt.contains("?") && !txt.contains("!"))
                            title += ". ";
                    }
                    title += schedule.episode.name;

                }

            }
            }
            else
            if (schedule.episode != null && schedule.episode.name != null && schedule.episode.name.trim().length() > 0) {
                // Non-extended mode: series 3 and name "Pilot" give "3. Pilot". Without an episode
                // name, the programme name stays.
                title = schedule.episode.name;
                if (schedule.episode.series > 0)
                    title =  schedule.episode.series + ". " + title;

            }
            guideName.setText( title );

            ImageView guideView = view.findViewById(R.id.guideView);
            Channel channel = schedule.channel;


            View hd = view.findViewById( R.id.hd );
            // The HD badge is read from the schedule's own channel, before that object may be
            // swapped below.
            hd.setVisibility(channel.hd? View.VISIBLE: View.GONE);

            // When DataMain holds a channel for this id, that object replaces the schedule's one
            // for the screenshot URL and the logos below.
            if (DataMain.instance().getAll(channel.getId()) != null)
                channel = DataMain.instance().getAll(channel.getId());


            // Cancelling the pending Picasso load and clearing the image stops a recycled card
            // from showing the previous item's picture when an old request finishes late.
            Picasso.get().cancelRequest(guideView);
            guideView.setImageDrawable(null);
            // preview frame from the middle of the programme
            if( !TimeFunc.checkNow(schedule.timestamp)) {
                // Reached only when TimeFunc.checkNow is false for the start time; otherwise the
                // preview stays blank. For example, start 1000 and duration 3600 give 2800.
                long timestamp = schedule.timestamp + (schedule.duration / 2);
                if (channel != null) {
                    // The default URL is the channel's screenUrl plus the timestamp and ".jpg". A
                    // schedule image replaces it with its src plus a query for the scaled width
                    // 126 and height 180.
                    String img = channel.screenUrl + timestamp + ".jpg";

                    if (schedule.img != null) {
                        String url = schedule.img.src;
                        int width = GlobalVar.scaleVal(126);
                        int height = GlobalVar.scaleVal(180);
                        img = url + String.format("?w=%d&h=%d", width, height);
                        Log.i(TAG, "channel image img:" + img);
                    }

                    Picasso.get().load(img)
                            .noFade()
                            .into(guideView);
                }
            }


            ImageView chView = view.findViewById(R.id.channelView);
            ImageView chViewSelect = view.findViewById(R.id.channelViewSelect);

            String time =  schedule.date + "\n" + schedule.time();
            ((TextView) view.findViewById( R.id.guideTime)).setText(time);

            // Both logo variants are loaded up front so focus() only has to switch visibility.
            // With no channel, the logos keep whatever the view already held.
            if(channel!= null) {
                channelLogo(channel, chView, "blackback");
                channelLogo(channel, chViewSelect, "whiteback");
                chViewSelect.setVisibility(View.VISIBLE);
                chView.setVisibility(View.VISIBLE);
            }

            // Both progress markers are hidden first; updateView shows them again when the
            // schedule has history.
            view.findViewById(R.id.triangle).setVisibility(View.GONE);
            view.findViewById(R.id.lineSee).setVisibility(View.GONE);

            view.setOnFocusChangeListener((v, hasFocus) -> {
                focus( v, hasFocus);
            });

            updateView( schedule, view);

        } catch(IllegalStateException e)
        {
            // An IllegalStateException anywhere above stops the rest of the setup, but focus()
            // below still runs.
            e.printStackTrace();
        }

        focus( view, view.hasFocus());
    }

    /**
     * On focus, the "whiteback" logo replaces the "blackback" one and the focus colours are
     * applied; losing focus restores the normal pair. The colours come from the fields filled in
     * onCreateViewHolder.
     */
    protected void focus( View v, boolean hasFocus)
    {
        ImageView chView1 = v.findViewById( R.id.channelView);
        ImageView chViewSelect1 = v.findViewById( R.id.channelViewSelect);

        if(hasFocus) {
            chView1.setVisibility( View.GONE);
            chViewSelect1.setVisibility( View.VISIBLE);

            v.findViewById(R.id.layTop).setBackgroundColor(menu_bg_focus2);
            v.findViewById(R.id.guideName).setBackgroundColor(menu_bg_focus);
            ((TextView) v.findViewById( R.id.guideName)).setTextColor( text_color_focus);
            ((TextView) v.findViewById( R.id.guideTime)).setTextColor( text_color_focus);


        } else {
            chView1.setVisibility( View.VISIBLE);
            chViewSelect1.setVisibility( View.GONE);
            ((TextView) v.findViewById( R.id.guideTime)).setTextColor( text_color);
            ((TextView) v.findViewById( R.id.guideName)).setTextColor( text_color);
            v.findViewById(R.id.layTop).setBackgroundColor(menu_bg2);
            v.findViewById(R.id.guideName).setBackgroundColor(menu_bg);
        }
    }

    /**
     * With a cover colour background, Glide puts color_bg into the image and Picasso sets cover.bg
     * as the view's background through a Target. Otherwise Glide loads the channel image for key
     * over a grey background. Both request the logo at a scaled 75x57.
     */
    private void channelLogo( Channel ch, ImageView imageView, String key)
    {
        int width = GlobalVar.scaleVal(75);
        int height = GlobalVar.scaleVal(57);
        try {
            // The Target is kept as a view tag under R.id.channelView. A rebind can then cancel
            // the previous background load before it overwrites the new card's background.
            Object previous = imageView.getTag(R.id.channelView);
            if (previous instanceof Target)
                Picasso.get().cancelRequest((Target) previous);
            if (ch.cover != null && ch.cover.color_bg != null) {
                String img = ch.cover.color_bg + "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + img);

                Glide
                        .with(imageView.getContext())
                        .asBitmap()
                        .load(img)
                        .into(imageView);

                img = ch.cover.bg + "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + img);

                // Only a successful load changes the view. A failure or the prepare step leaves
                // the background as it was.
                Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                BitmapDrawable ob = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                                imageView.setBackground(ob);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                        };
                imageView.setTag(R.id.channelView, target);
                Picasso.get().load(img)
                        .into(target);
            } else {
                String img = ch.getImage(key) + "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + img);

                Glide
                        .with(imageView.getContext())
                        .asBitmap()
                        .load(img)
                        .into(imageView);
                // The fallback path replaces any bitmap background left by the cover path with a
                // plain grey colour.
                imageView.setBackgroundColor( Color.parseColor("#cccccc"));

            }

        } catch (java.lang.IllegalArgumentException | java.lang.OutOfMemoryError e) {
            // A bad URL or running out of memory while starting the loads is only logged; the logo
            // is left as it was.
            e.printStackTrace();
        }
    }


    /**
     * The line width is the card's width times seconds watched over duration, rounded. For
     * example, width 300 with 1800 of 3600 seconds gives 150. The triangle shows once 80% or more
     * is watched, e.g. 2880 of 3600.
     */
    private void updateView( Schedule item, View view)
    {
        LinearLayout lineSee = view.findViewById( R.id.lineSee );
        if (item.history == null)
        {
            view.findViewById( R.id.triangle).setVisibility(View.GONE);
            // Without history, a zero width keeps the line invisible even if something makes it
            // visible.
            lineSee.getLayoutParams().width = 0;
        } else
        {
            // This uses the layout-param width, not a measured width, so the card's layout must
            // give it a fixed pixel width.
            int w = view.getLayoutParams().width;
            int nWidth = Math.round( ((float) w * item.history.seconds) / item.duration);
            lineSee.getLayoutParams().width = nWidth;
            Log.i(TAG, "nWidth:" + nWidth + " seconds:" + item.history.seconds);

            lineSee.setVisibility(View.VISIBLE);
            view.findViewById( R.id.triangle).setVisibility( !((100f * item.history.seconds / item.duration) < 80f) ? View.VISIBLE: View.GONE);
        }

    }
        /**
         * Nothing is released on unbind; pending image loads are cancelled at the next bind
         * instead.
         */
        @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
