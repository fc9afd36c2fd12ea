package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal D-pad list; keys that would leave it go to its delegate first (see ListVertical).
 */
public class ListHorizontal extends RecyclerView {
    protected ListVertical.listDelegate delegate;

    public ListHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ListVertical.edgeKey(this, delegate, event) || super.dispatchKeyEvent(event);
    }
}
