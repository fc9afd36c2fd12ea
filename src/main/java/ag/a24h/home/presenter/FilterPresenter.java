/*
 * Binds a filter card from the home_promo_history layout and loads its icon by filter id with
 * Picasso. Focus shows the border and marks the name as selected. Focus and click each send a
 * metrics event tagged with the card's place, and a click opens the filter through
 * HomeAtvFragment.self.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

/**
 * Card for a catalogue filter: its menu icon and name; a click opens the filter.
 */
public class FilterPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_history, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object row) {
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
        Filter filter = (Filter) dw.object;
        // The position is 1-based and is followed by the row. For example, position 0 in row 4
        // gives "_1_4_", so the focus event is named "promo_filter_1_4_focus".
        String pos = "_" + (dw.position + 1) + "_" + dw.row + "_";

        TextView name = holder.view.findViewById(R.id.name);
        name.setText(filter.name);
        // The same icon the main menu shows for the filter.
        Picasso.get().load(PropertyWrapper.staticDomain() + "api/icon/filter/" + filter.getId() + "-w.png")
                .noFade().into((ImageView) holder.view.findViewById(R.id.image));
        holder.view.setOnFocusChangeListener((v, focus) -> {
            // The border is the only focus highlight, so it is hidden again when focus leaves.
            holder.view.findViewById(R.id.border).setVisibility(focus ? View.VISIBLE : View.GONE);
            name.setSelected(focus);
            if (focus)
                Metrics.event("promo_filter" + pos + "focus", filter.getId());
        });
        holder.view.setOnClickListener(v -> {
            Metrics.event("promo_filter" + pos + "click", filter.getId());
            // HomeAtvFragment.self is read at click time, not bind time, so the click goes to
            // whichever row fragment is on screen then.
            HomeAtvFragment.self.showFilter(filter.getId());
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Nothing
    }
}
