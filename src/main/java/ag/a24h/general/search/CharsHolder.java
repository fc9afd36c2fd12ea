/*
 * Renders one key of an on-screen search keyboard from a Simple item, whose name selects the look.
 * "<" shows a backspace icon, "_" a wider space icon and "|" a microphone icon; an empty name
 * hides the key, and any other name is shown as text. Because holders are reused, draw first
 * restores visibility, focusability, width and the hidden microphone before the switch applies the
 * key's own state. focus toggles a border only for keys whose button is focusable in touch mode.
 */
package ag.a24h.general.search;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CharsHolder extends JViewHolder {
    /**
     * Width read from the inflated layout params, so draw can undo the space key's widening when
     * the holder is reused for another key.
     */
    private int defaultWidth;

    private CharsHolder(final View itemView) {
        super(itemView);
        defaultWidth = itemView.getLayoutParams().width;
    }

    public CharsHolder( ViewGroup parent, final ApiViewAdapter adapter) {
        // Inflates holder_search_char without attaching it to parent; the parent only supplies the
        // layout params that the private constructor reads.
        this( (parent == null) ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_search_char, parent, false) );
        this.adapter = adapter;
    }

    @Override
    public void focus(final boolean focus) {
        // For keys whose button is not focusable in touch mode, the border keeps whatever
        // visibility it had.
        if( itemView.findViewById(R.id.btn).isFocusableInTouchMode() == false)
            return;

        itemView.findViewById(R.id.border).setVisibility( focus ? View.VISIBLE : View.GONE);
    }

    @Override
    public void draw(JObject item) {
        super.draw (item);
        // Items must be Simple, and name must not be null, because switching on a null String
        // throws NullPointerException.
        final Simple simple = (Simple) item;
        itemView.setFocusable( true);
        itemView.setVisibility( View.VISIBLE);
        itemView.getLayoutParams().width = defaultWidth;
        itemView.findViewById(R.id.microphon).setVisibility(View.GONE);
        switch (simple.name) {
            case "<":
                itemView.findViewById(R.id.backSpace).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);

                float width = 42;
                width *= 3;
                width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, itemView.getResources().getDisplayMetrics());
                break;
            case "_":
                itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                // The space key is widened to scaled 60; other keys keep the inflated width.
                itemView.getLayoutParams().width = GlobalVar.scaleVal(60);
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                ((ImageView) itemView.findViewById(R.id.space)).setColorFilter( Color.parseColor("#eeeeee") );
                break;
            case "|":
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                itemView.findViewById(R.id.microphon).setVisibility(View.VISIBLE);
                break;

            // An empty name makes a placeholder: the key is gone and not focusable, so focus moves
            // past it.
            case "":
                itemView.setVisibility( View.GONE);
                itemView.setFocusable( false);

                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                itemView.findViewById(R.id.microphon).setVisibility(View.GONE);
                break;

            default:
                ((TextView) itemView.findViewById(R.id.catName)).setText(simple.name);

                itemView.findViewById(R.id.catName).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
        }


    }
}
