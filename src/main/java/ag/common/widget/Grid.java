package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid list; the screens that find it in a layout give it a GridLayoutManager.
 */
public class Grid extends RecyclerView {

    public Grid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
