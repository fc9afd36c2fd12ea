/*
 * Draws one input type entry and marks the chosen one. The static select holds the chosen id and
 * is shared by every holder; a holder that gains focus becomes the chosen one, and draw and focus
 * show the select marker only where the id matches select. The border view follows focus directly.
 */
package ag.a24h.general.search;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HolderInputType extends JViewHolder {
    /**
     * Starts at 1, so the entry with id 1 is marked before any focus.
     */
    protected static int select = 1;

    public static void setSelect(int sel) {
        select = sel;
    }

    private HolderInputType(View view) {
        super(view);
    }

    /**
     * A null parent gives a holder with a null view.
     */
    public HolderInputType(ViewGroup parent, ApiViewAdapter adapter) {
        this( (parent == null ) ? null :
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_input_types, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focused) {
        super.focus(focused);

        if(focused) setSelect( (int) getItemId() );
        itemView.findViewById(R.id.border).setVisibility( focused ? View.VISIBLE : View.INVISIBLE );
        // The marker update runs 10 ms later on the calling thread's looper, after this or another
        // holder's focus call may have changed select.
        Handler hand = new Handler();
        hand.postDelayed(() ->
                itemView.findViewById(R.id.select).setVisibility(select == getItemId() ? View.VISIBLE : View.INVISIBLE), 10);

    }


    @Override
    public void draw(JObject data) {
        super.draw(data);
        InputType item = (InputType) data;

        ((TextView)itemView.findViewById(R.id.name)).setText( item.name );
        // Same id test as in focus, but against the item's own id.
        itemView.findViewById(R.id.select).setVisibility(item.id == select ? View.VISIBLE : View.INVISIBLE );

    }
}
