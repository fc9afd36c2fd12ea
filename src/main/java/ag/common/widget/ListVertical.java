package ag.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * D-pad list. A key that would leave the list (up/down at its first/last item, left/right always)
 * goes to the delegate first; the delegate returns true to consume it.
 */
public class ListVertical extends RecyclerView {

    public interface listDelegate {
        boolean onUp();

        boolean onDown();

        boolean onLeft();

        boolean onRight();
    }

    private listDelegate delegate;
    private int scroll;

    public ListVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDelegate(listDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Keeps the focused row this many rows below the top of the list (0: default scrolling).
     */
    public void setScroll(int rows) {
        scroll = rows;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (scroll > 0 && getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(getChildAdapterPosition(child), scroll * child.getHeight());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return edgeKey(this, delegate, event) || super.dispatchKeyEvent(event);
    }

    /**
     * Gives a key down that leaves the list along or across its orientation to the delegate.
     */
    static boolean edgeKey(RecyclerView list, listDelegate delegate, KeyEvent event) {
        View focused = list.getFocusedChild();
        if (delegate == null || focused == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        int pos = list.getChildAdapterPosition(focused);
        int last = list.getAdapter() == null ? -1 : list.getAdapter().getItemCount() - 1;
        boolean vertical = !(list.getLayoutManager() instanceof LinearLayoutManager)
                || ((LinearLayoutManager) list.getLayoutManager()).getOrientation() == VERTICAL;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return (!vertical || pos == 0) && delegate.onUp();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return (!vertical || pos == last) && delegate.onDown();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return (vertical || pos == 0) && delegate.onLeft();
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return (vertical || pos == last) && delegate.onRight();
            default:
                return false;
        }
    }
}
