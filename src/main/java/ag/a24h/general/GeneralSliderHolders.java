/*
 * Draws one slider bullet for ApiViewAdapter: draw shows a hollow dot with a textLabel border, and
 * focus fills it with textLabel or clears the fill again.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.hdodenhof.circleimageview.CircleImageView;

public class GeneralSliderHolders extends JViewHolder {

    private static final String TAG = "GeneralSliderHolders";

    private GeneralSliderHolders(View r) {
        super(r);
    }

    public GeneralSliderHolders(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent yields a null item view instead of inflating holder_bullet.
        this(parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bullet, parent, false));

        // Keeps the adapter passed in on the field inherited from JViewHolder.
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean onFocus) {
        CircleImageView img = itemView.findViewById(R.id.igView);

        if (onFocus) {
            img.setImageDrawable(img.getResources().getDrawable(R.color.textLabel));
            img.setBorderColor(itemView.getResources().getColor(R.color.textLabel));
        } else {
            // Losing focus clears only the fill; the border keeps whatever colour it last had.
            img.setImageDrawable(img.getResources().getDrawable(R.color.transparent));
        }
    }

    @Override
    public void draw(JObject data) {
        super.draw(data);

        CircleImageView img = itemView.findViewById(R.id.igView);

        img.setBorderColor(itemView.getResources().getColor(R.color.textLabel));
        img.setImageDrawable(img.getResources().getDrawable(R.color.transparent));
    }
}
