/*
 * Shows a quick-packet offer in a list row with its title and total price, and highlights the
 * title on focus.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PacketHolder extends JViewHolder {
    private PacketHolder(View itemView) {
        super(itemView);
    }

    public PacketHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_packet, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        if (focus) {
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#212121"));
            // Focus makes the title dark and sets its selected state. Unfocus restores white and
            // clears the selection.
            itemView.findViewById(R.id.itemName).setSelected(true);
        }
        else {
            ((TextView)itemView.findViewById(R.id.itemName)).setTextColor(Color.parseColor("#ffffff"));
            itemView.findViewById(R.id.itemName).setSelected(false);
        }

    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);
        Channel.QuickPackets pack = (Channel.QuickPackets)obj;

        ((TextView)itemView.findViewById(R.id.itemName)).setText(pack.getTitle());

        TextView priceView = itemView.findViewById(R.id.price);
        // The plain amount stays only when the packets list is empty. Otherwise each pass of the
        // loop overwrites it with the amount, " / " and that packet's period, parsed as HTML, so
        // the last packet's period is the one shown.
        priceView.setText(ag.common.wrapper.PropertyWrapper.amount(pack.totalPrice));
        for (Packet packet: pack.packets) {
            priceView.setText(Html.fromHtml(ag.common.wrapper.PropertyWrapper.amount(pack.totalPrice)+" / "+packet.getPeriodTime()));
        }
    }

}
