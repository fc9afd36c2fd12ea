/*
 * A horizontal list in which a ListDelegate may consume keys before the list does and may hold the
 * focus inside the list's items.
 */
package ag.a24h.widgets;

import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * The dialogs' horizontal D-pad list with a ListDelegate.
 */
public class HorizontalList extends ListHorizontal {
    private ListDelegate listDelegate;

    public HorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListDelegate(ListDelegate listDelegate) {
        this.listDelegate = listDelegate;
        // The same object is also set as the inherited delegate.
        delegate = listDelegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The delegate sees each key first; the list handles it only when no delegate is set or it
        // returns false.
        return listDelegate != null && listDelegate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        // While the delegate reports focus, a search that finds nothing or lands outside the
        // list's items returns the current view, so the focus stays where it is.
        if (listDelegate != null && listDelegate.isFocus() && (next == null || findContainingItemView(next) == null))
            return focused;
        return next;
    }
}
