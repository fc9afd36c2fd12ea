package ag.a24h.widgets;

import ag.common.widget.ListVertical;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dialogs' vertical D-pad list (see ListVertical).
 */
public class VerticalList extends ListVertical {

    public VerticalList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
