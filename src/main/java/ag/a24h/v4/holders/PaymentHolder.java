/*
 * Shows one SettingsTypeMenu as a payment row: draw puts the title and the HTML-rendered
 * description into the two text views of holder_payment, and focus switches both texts between a
 * dark and a white colour.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Row of a payment way (a pay form or the saved card): title and description.
 */
public class PaymentHolder extends JViewHolder {
    private PaymentHolder(View itemView) {
        super(itemView);
    }

    public PaymentHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // With a null parent nothing is inflated and null goes to the base constructor; the
        // settings_menu background is then skipped as well.
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_payment, parent, false));
        this.adapter = adapter;
        if (parent != null) itemView.setBackgroundResource(R.drawable.settings_menu);
    }

    @Override
    public void focus(boolean focus) {
        // Focused rows get dark text and the others white, and both views always change together.
        int color = focus ? Color.parseColor("#212121") : Color.parseColor("#ffffff");
        ((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
        ((TextView)itemView.findViewById(R.id.description)).setTextColor(color);
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);
        // Only SettingsTypeMenu objects may be drawn; any other JObject throws ClassCastException
        // here. A null description shows an empty line instead of reaching Html.fromHtml.
        SettingsTypeMenu menu = (SettingsTypeMenu) obj;
        ((TextView)itemView.findViewById(R.id.name)).setText(menu.name);
        ((TextView)itemView.findViewById(R.id.description)).setText(menu.description == null ? "" : Html.fromHtml(menu.description));
    }
}
