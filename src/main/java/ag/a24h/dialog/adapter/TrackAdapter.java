/*
 * Renders one button per Track and keeps the chosen track's id in value. A click stores the
 * button's id, hands the track to the Select callback, and then rebinds every item. After the
 * rebind, only buttons whose id equals value appear selected. The nested Track holds an id, group,
 * track index, name and render index, with Gson names for serialization.
 */
package ag.a24h.dialog.adapter;

import ag.a24h.R;
import ag.common.data.DataObject;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.annotations.SerializedName;

public class TrackAdapter
        extends RecyclerView.Adapter<TrackAdapter.ItemHolder> {

    /**
     * Id of the selected track; it starts at 1, so a track with id 1 shows as selected before any
     * click.
     */
    public long value = 1;
    protected Track[] mDataSet;
    protected final Select select;
    protected boolean subtitle = false;

    public TrackAdapter(Track[] list, Select select) {
        this.mDataSet = list;
        this.select = select;
        setHasStableIds(true);
    }

    public TrackAdapter(Track[] list, Select select, boolean subtitle) {
        this.subtitle = subtitle;
        this.mDataSet = list;
        this.select = select;
        setHasStableIds(true);
    }

    public Track[] getData (){
        return mDataSet;
    }

    /**
     * Returns null when the index is at or past the end.
     */
    public Track get(int index){
        if(index < mDataSet.length)
            return mDataSet[index];
        return null;
    }

    public void setDataSet(Track[] list) {
        mDataSet = list;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        Track f = get(position);
        if (f != null)
            return f.getId();
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // The dataset must be non-null here.
        return mDataSet.length;
    }

    /**
     * Triggers a full rebind so every button's selected state is recomputed against value.
     */
    public void notyfy(){
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.holder_track_button, viewGroup, false);

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.data = mDataSet[position];


        Button v = holder.itemView.findViewById(R.id.button);
        v.setSelected(holder.data.getId() == value);
        v.setText(holder.data.name);
        // Value is updated before the callback and rebind, so the rebind already highlights the
        // new choice and the callback can read it.
        v.setOnClickListener(view -> {
           value = holder.data.getId();
           select.onSelect(holder.data);
           notyfy();
        });
        // The focus listener sits on the button rather than the item view.
        v.setOnFocusChangeListener((view,b)-> holder.focus(b));
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        protected Track data;

        public ItemHolder(View itemView) {
            super(itemView);


        }
        public void setData(Track data) {
            this.data = data;
        }


        /**
         * Sets the same color whether or not the button gained focus.
         */
        public void focus(boolean select) {
            TextView v = itemView.findViewById(R.id.button);
            v.setTextColor(itemView.getResources().getColor(R.color.track_color));
        }
    }

    public static class Track extends DataObject {

        @SerializedName("id")       public final int id;
        @SerializedName("group_id") public final int group_id;
        @SerializedName("track_id") public final int track_id;
        @SerializedName("name")     public final String name;
        @SerializedName("render_index")  public final int render_index;

        @Override
        public long getId() {
            return id;
        }

        /**
         * The argument order differs from the field order: the fourth argument goes to group_id
         * and the fifth to track_id.
         */
        public Track(int id, String name, int render_index, int group_index, int track_id) {
            this.id = id;
            this.name = name;
            this.render_index = render_index;
            this.group_id = group_index;
            this.track_id = track_id;
        }
    }

    public interface Select{
        void onSelect(Track data);
    }
}
