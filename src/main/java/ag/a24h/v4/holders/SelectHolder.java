/*
 * Shows a model's toString text in a selection list row. Focus switches the text between dark grey
 * and a partly transparent light grey.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SelectHolder extends JViewHolder {

    private SelectHolder(View itemView) {
        super(itemView);
    }

    public SelectHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent gives a null item view instead of inflating holder_select.
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_select, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Alpha 178 of 255 keeps unfocused entries about 70% opaque.
        if (focus) ((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.parseColor("#606060"));
        else ((TextView)itemView.findViewById(R.id.name)).setTextColor(Color.argb(178, 238, 238, 238));
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);
        ((TextView)itemView.findViewById(R.id.name)).setText(obj.toString());

    }
}
