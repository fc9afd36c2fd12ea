package ag.common.views;

import ag.common.models.JObject;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a JObject array. Holders are made by reflection through the holder
 * class's (ViewGroup, ApiViewAdapter) constructor, and item ids are the items' getId(). Focus and
 * click of an item go to the listener as FocusType.focus and FocusType.click.
 */
public class ApiViewAdapter<T extends JObject> extends RecyclerView.Adapter<JViewHolder> {

    public interface onSelectItem<T extends JObject> {
        void onClick(View view, T item, FocusType type);
    }

    public interface OnClickListener extends onSelectItem<JObject> {
    }

    public interface OnLongClickListener {
        boolean onLongClick(JViewHolder holder);
    }

    /**
     * The list that holds the current selection; null while none does (e.g. during playback).
     */
    public static ApiViewAdapter activeAdapter;

    /**
     * Buttons keep the selected state only while focused; other lists (menus) keep it on the
     * last chosen row after focus leaves them.
     */
    public boolean bIsButtons = true;

    private JObject[] mDataSet;
    private final onSelectItem<? super T> listener;
    private final Class<? extends JViewHolder> holderClass;
    private long selectedId;
    private boolean bFocus;
    private OnLongClickListener longClickListener;
    private RecyclerView list;
    private JViewHolder current;

    /**
     * @param selectedId id of the item that starts selected
     * @param focus      the selected item takes focus when it is first shown
     */
    public ApiViewAdapter(T[] data, onSelectItem<? super T> listener, Class<? extends JViewHolder> holder, long selectedId, boolean focus) {
        mDataSet = data;
        this.listener = listener;
        holderClass = holder;
        this.selectedId = selectedId;
        bFocus = focus;
        setHasStableIds(true);
    }

    public void setDataSet(JObject[] data) {
        mDataSet = data;
        notifyDataSetChanged();
    }

    public JObject[] getDataSet() {
        return mDataSet;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Item of the last focus or click event.
     */
    public JObject data() {
        return current == null ? null : current.data();
    }

    /**
     * Position of the item with this id, or -1.
     */
    public long getPositionId(long id) {
        for (int i = 0; mDataSet != null && i < mDataSet.length; i++)
            if (mDataSet[i].getId() == id) return i;
        return -1;
    }

    /**
     * Called by a listener for an event on an item that is not selected. When the item of that
     * event is not yet the selection of the active list, it becomes so and is handed on as a focus
     * event (taking the focus if it has none); true means the original event is done with.
     */
    public boolean updateFocus() {
        JViewHolder holder = current;
        if (holder == null || (activeAdapter == this && holder.itemView.isSelected()))
            return false;
        select(holder);
        if (holder.itemView.isFocused())
            send(holder, FocusType.focus);
        else
            holder.itemView.requestFocus();
        return true;
    }

    void onFocus(JViewHolder holder, boolean hasFocus) {
        if (!hasFocus) {
            if (bIsButtons) holder.itemView.setSelected(false);
            return;
        }
        send(holder, FocusType.focus);
        if (!holder.itemView.isSelected()) select(holder);
    }

    private void select(JViewHolder holder) {
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            list.getChildAt(i).setSelected(false);
        holder.itemView.setSelected(true);
        selectedId = holder.getItemId();
        activeAdapter = this;
    }

    @SuppressWarnings("unchecked")
    private void send(JViewHolder holder, FocusType type) {
        current = holder;
        if (listener != null)
            listener.onClick(holder.itemView, (T) holder.data(), type);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        list = recyclerView;
    }

    @NonNull
    @Override
    public JViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            return holderClass.getConstructor(ViewGroup.class, ApiViewAdapter.class).newInstance(parent, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(holderClass.getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull JViewHolder holder, int position) {
        holder.draw(mDataSet[position]);
        holder.itemView.setSelected(mDataSet[position].getId() == selectedId);
        holder.itemView.setOnClickListener(v -> send(holder, FocusType.click));
        holder.itemView.setOnLongClickListener(v -> longClickListener != null && longClickListener.onLongClick(holder));
        if (bFocus && mDataSet[position].getId() == selectedId) {
            bFocus = false;
            holder.itemView.post(holder.itemView::requestFocus);
        }
    }

    @Override
    public long getItemId(int position) {
        return mDataSet[position].getId();
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.length;
    }
}
