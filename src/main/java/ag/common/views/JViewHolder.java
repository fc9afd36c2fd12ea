package ag.common.views;

import ag.common.models.JObject;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one ApiViewAdapter item. It draws its JObject and passes focus changes of its view to
 * focus(boolean) and to the adapter.
 */
public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
    protected ApiViewAdapter adapter;
    protected JObject mData;

    public JViewHolder(View view) {
        super(view);
        view.setOnFocusChangeListener(this);
    }

    public JViewHolder(View view, ApiViewAdapter adapter) {
        this(view);
        this.adapter = adapter;
    }

    /**
     * Subclasses fill the view from the item and call super first.
     */
    public void draw(JObject data) {
        mData = data;
    }

    /**
     * Shows the focused or unfocused look; subclasses override it.
     */
    public void focus(boolean focus) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        focus(hasFocus);
        if (adapter != null)
            adapter.onFocus(this, hasFocus);
    }

    public JObject data() {
        return mData;
    }

    public void setData(JObject data) {
        mData = data;
    }
}
