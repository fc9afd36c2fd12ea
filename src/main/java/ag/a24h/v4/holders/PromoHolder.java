/*
 * Shows a promotion as a poster tile with its name and loads the poster image with Picasso. draw
 * stores the name view in mName, which focus uses, so draw must run before focus.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PromoHolder extends JViewHolder {
    private static final String TAG = "FilterHolder";
    private TextView mName;

    public PromoHolder(View itemView) {
        super(itemView);
    }

    public PromoHolder(ViewGroup parent, ApiViewAdapter adapter) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_filter_big, parent, false));
        this.adapter = adapter;
    }


    @Override
    public void focus(boolean focus) {
        if (focus) {
            // Focus makes the border white and the name opaque white. Unfocus makes the border
            // transparent and dims the name to 60% alpha without changing its colour.
            itemView.findViewById(R.id.ImgBorder).setBackgroundColor(Color.parseColor("#ffffff"));
            mName.setTextColor(Color.parseColor("#ffffff"));
            mName.setAlpha(1.0f);
        }
        else {
            itemView.findViewById(R.id.ImgBorder).setBackgroundColor(Color.parseColor("#00000000"));
            mName.setAlpha(0.6f);
        }
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);

        mName = itemView.findViewById(R.id.filterName);
        Promotion promotion = (Promotion) obj;

        mName.setText(promotion.name);

        // The poster URL gets w and h query parameters taken from GlobalVar.scaleVal(295) and
        // GlobalVar.scaleVal(416), joined with a leading "?".
        String url = promotion.getImage("poster") + "?w=" + GlobalVar.scaleVal(295) + "&h=" + GlobalVar.scaleVal(416);
        Log.i(TAG, "img:" + url);

        ImageView mIcon = itemView.findViewById(R.id.igView);
        Picasso.get().load(url).into(mIcon);


    }

}
