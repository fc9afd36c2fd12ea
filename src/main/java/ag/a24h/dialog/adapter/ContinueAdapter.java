/*
 * Binds an array of History entries to RecyclerView rows from holder_history, one row for each
 * entry. Each holder keeps its entry so that a click can send it with the event. Focus changes
 * switch the text colour between dark and white.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.a24h.api.models.system.History;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

/**
 * Rows of the "continue watching" choice: one per saved position, and the blank History (no
 * seconds) as "start over". A click sends "play_history" with the History as "obj".
 */
public class ContinueAdapter
        extends RecyclerView.Adapter<ContinueAdapter.ItemHolder> {

    private final History[] mDataSet;

    public ContinueAdapter(History[] list) {
        mDataSet = list;
    }

    @Override
    public int getItemCount() {
        // A null array is treated as an empty list.
        return mDataSet == null ? 0 : mDataSet.length;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_history, viewGroup, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.data = mDataSet[position];
        TextView textView = holder.itemView.findViewById(R.id.continueName);
        int seconds = holder.data.seconds;
        // Seconds are split into h:mm:ss, so 3725 gives 1:02:05. Zero or a negative value shows
        // the start-over text instead.
        if (seconds > 0)
            textView.setText(holder.itemView.getContext().getString(R.string.continue_from,
                    String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)));
        else
            textView.setText(R.string.continue_start);
        // A recycled view can already be focused, so the colour follows its current focus state
        // rather than assuming it is unfocused.
        holder.focus(holder.itemView.isFocused());
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        History data;

        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnFocusChangeListener((view, b) -> focus(b));
            // The event carries the entry's numeric id (0 for the blank or non-numeric entry) and
            // the History object itself.
            itemView.setOnClickListener(v -> GlobalVar.GlobalVars().action("play_history", data.getId(), data));
        }

        /**
         * Dark text when focused, white otherwise.
         */
        void focus(boolean select) {
            ((TextView) itemView.findViewById(R.id.continueName))
                    .setTextColor(Color.parseColor(select ? "#212121" : "#ffffff"));
        }
    }
}
