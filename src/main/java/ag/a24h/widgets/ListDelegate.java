package ag.a24h.widgets;

import ag.common.widget.ListVertical;

import android.view.KeyEvent;

/**
 * Delegate of a HorizontalList: besides the edge keys it sees every key first
 * (dispatchKeyEvent, true consumes it), and isFocus() true keeps the focus inside the list.
 */
public interface ListDelegate extends ListVertical.listDelegate {
    boolean isFocus();

    boolean dispatchKeyEvent(KeyEvent event);
}
