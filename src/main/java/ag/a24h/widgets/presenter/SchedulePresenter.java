/*
 * Renders programme-guide entries as a start time and a title built from the programme and episode
 * data. An entry is bold while it is airing, and its colours depend on focus, on availability, and
 * on whether it matches DataMain's guide item. Binding tags the root view with the Schedule under
 * R.id.mainHolder. The focus listener posts a delayed update that compares this tag with its
 * entry, and unbinding clears the tag. A delayed update therefore only touches a view that still
 * shows the same entry.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SchedulePresenter extends CommonPresenter  {

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        try {

            View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_schedule, parent, false);
            return new CommonViewHolder(cardView);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
        }
        // When inflation fails, the holder returned is null.
        return null;

    }

    @Override
    public void onBindViewHolder(ViewHolder ViewHolder, Object item) {
        final Schedule data = (Schedule) item;

        ViewHolder.view.setOnLongClickListener(v ->{
            // A long press sends "schedule_click_long" with the entry's id and the entry itself.
            // Returning true consumes the press.
            GlobalVar.GlobalVars().action("schedule_click_long",data.getId(), data);
            return  true;
        });

        final TextView textTime = ViewHolder.view.findViewById(R.id.gdnTime);
        final TextView textName = ViewHolder.view.findViewById(R.id.gdnName);
        //Timestamp
        if (data.timestamp == 0) {
            textTime.setText("");
        } else {
            // timestamp is in seconds. The TimeFunc.gmt() offset is subtracted, then the result is
            // scaled to milliseconds for the formatter. 1000L keeps the product in long
            // arithmetic. For example, timestamp 7200 with offset 3600 gives 3,600,000 ms.
            textTime.setText(TimeFunc.dataShort().format((data.timestamp - TimeFunc.gmt()) * 1000L));
        }
        String sname = "";
        if (data.program != null)
            sname = data.program.name;
        sname = sname.trim();
        // The extended format joins parts with " | ". For example, name "News", season 2, series 5
        // and episode name "Pilot" give "News | " + seasonNumber(2) + " | " + episodeNumber(5) + "
        // | Pilot".
        if (ViewHolder.view.getResources().getBoolean(R.bool.schedule_extend)) {

            if (data.episode != null) {
                if (data.episode.season > 0 || data.episode.series > 0)
                    sname += " | ";
                if (data.episode.season > 0) {
                    sname += ViewHolder.view.getResources().getString(R.string.seasonNumber, data.episode.season);
                }
                if (data.episode.series > 0) {
                    if (data.episode.season > 0)
                        sname += " | ";
                    sname += ViewHolder.view.getResources().getString(R.string.episodeNumber, data.episode.series);
                }
                if (data.episode.name != null && data.episode.name.trim().length() > 0) {
                    sname += " | ";
                    sname += data.episode.name;
                }
            }
        }else {
            if (data.episode != null && data.episode.name != null) {
                // A period is added unless the title already ends in ".", "?" or "!". "News" plus
                // "Pilot" gives "News. Pilot", "Why?" gives "Why? Pilot", and an empty name gives
                // ". Pilot".
                String last = (sname.length() > 0) ? sname.substring(sname.length() - 1) : "";
                if (!(last.contains(".") || last.contains("?") || last.contains("!")))
                    sname += ".";
                sname += " ";
                sname += data.episode.name;
            }
        }
        textName.setText(sname);

        ViewHolder.view.setTag(R.id.mainHolder, data);
        // Applies the state now, because the listener only fires when focus changes.
        updateState(ViewHolder.view.isFocused(), data,ViewHolder.view);
        ViewHolder.view.setOnFocusChangeListener((view, b) -> {
            // After 50 ms, the update runs only if the view's tag is still this same entry,
            // compared by identity, so a rebound or unbound view is skipped. It then reads focus
            // as it is at that moment, not the value passed to the listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view.getTag(R.id.mainHolder) != data) return;
                    updateState(view.isFocused(),data,view);

                }
            },50);
        });

    }

    private void updateState(boolean focused, Schedule data, View view) {
        if (data == null) return;
        final TextView textViewTime = view.findViewById(R.id.gdnTime);
        final TextView textViewName = view.findViewById(R.id.gdnName);
        textViewName.setSelected(focused);
        // An entry counts as airing when timestamp < now < timestamp + duration, all in seconds.
        // With timestamp 1000 and duration 600, it is bold for now from 1001 to 1599.
        if ((data.timestamp + data.duration) > (System.currentTimeMillis() / 1000)
                && data.timestamp < (System.currentTimeMillis() / 1000)) {
            textViewName.setTypeface(null, Typeface.BOLD);
            textViewTime.setTypeface(null, Typeface.BOLD);
        } else {
            textViewName.setTypeface(null, Typeface.NORMAL);
            textViewTime.setTypeface(null, Typeface.NORMAL);
        }

        // Highlight the entry that matches the current guide item
        Schedule guide = DataMain.instance().getGuide();

        // Matching the guide item takes precedence over focus. The match uses live colours, with
        // the focused or plain background.
        if (guide != null && guide.getStrId().equals(data.getStrId())) {
            int color = view.getResources().getColor(focused ? R.color.epg_text_focus_live : R.color.epg_text_live);
            int bg = focused ? R.color.epg_background_focus_live : R.color.epg_background;
            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(bg));
            textViewName.setTextColor(color);
            textViewTime.setTextColor(color);
        } else if (focused) {
            //Захват фокуса
            initFocus(view, data);
        } else {
            //Потеря фокуса
            int color = view.getResources().getColor((data.isAvailableReal()) ? R.color.epg_text_color
                    : R.color.epg_background_focus_unavailable);
            //Текущая передача
            if (data.timestamp + data.duration > System.currentTimeMillis() / 1000L
                    && data.timestamp < System.currentTimeMillis() / 1000L) {//Текущая не выделена другим цветом
                // An entry that is airing and not focused keeps the normal text colour even when
                // isAvailableReal() is false.
                color = view.getResources().getColor(R.color.epg_text_color);
            }
            textViewName.setTextColor(color);
            textViewTime.setTextColor(color);
            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources().getColor(R.color.epg_background));
        }
    }

    private void initFocus(View view, Schedule data) {
        // Focus is checked again here. If the view is no longer focused, nothing changes and the
        // previous colours remain.
        if (view.isFocused()) {
            final TextView textViewTime = view.findViewById(R.id.gdnTime);
            final TextView textViewName = view.findViewById(R.id.gdnName);

            int color = view.getResources().getColor(R.color.epg_text_focus);
            textViewName.setTextColor(color);
            textViewTime.setTextColor(color);

            view.findViewById(R.id.mainHolder).setBackgroundColor(view.getResources()
                    .getColor((data.isAvailableReal()) ? R.color.epg_background_focus
                            : R.color.epg_background_focus_unavailable));


        }
    }


    @Override
    public void onUnbindViewHolder(ViewHolder ViewHolder) {
        // Removes the focus listener so a recycled view stops updating for this item. Runnables
        // already posted skip the view once it no longer shows their item.
        ViewHolder.view.setOnFocusChangeListener(null);
        // Clearing the tag makes any update still posted by the focus listener find a mismatch and
        // skip this view.
        ViewHolder.view.setTag(R.id.mainHolder, null);
    }

}
