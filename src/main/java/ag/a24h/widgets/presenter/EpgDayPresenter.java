/*
 * Shows each DayArchive as its name in the EPG category layout and recolours the text and the
 * background as the row gains or loses focus.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.system.DayArchive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

/**
 * Presenter for DayArchive rows (the EPG day list): the day name in the category row layout,
 * without its image.
 */
public class EpgDayPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_epg_category, parent, false);
        // The image of the shared layout is hidden once, at creation, so rebound views stay
        // without it.
        view.findViewById(R.id.catImage).setVisibility(View.GONE);
        return new ViewHolder(view);
    }

    /**
     * Focused means focus text on the focus background; otherwise normal text on a transparent
     * background.
     */
    private void focus(View view, boolean state) {
        ((TextView) view.findViewById(R.id.name)).setTextColor(view.getResources().getColor(state ? R.color.epg_category_text_focus : R.color.epg_category_text));
        view.setBackgroundColor(view.getResources().getColor(state ? R.color.epg_bg_focus : R.color.transparent));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        DayArchive day = (DayArchive) item;
        View view = viewHolder.view;
        ((TextView) view.findViewById(R.id.name)).setText(day.name);
        // Each bind sets a new listener that replaces the old one. The next line paints the
        // current state at once, because a view that is already focused gets no change event.
        view.setOnFocusChangeListener((v, hasFocus) -> focus(v, hasFocus));
        focus(view, view.isFocused());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // The focus listener is replaced at the next bind.
    }
}
