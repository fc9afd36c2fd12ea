/*
 * Binds a Promotion in a wide banner row into a card whose image Glide loads at a scaled 1100 by
 * 314 size. Clicking reports a promo_wides Metrics event and runs the promotion's destination
 * against HomeAtvFragment.self. Focus only toggles the border.
 */
package ag.a24h.general.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Promotion;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromotionPromoWidePresenter extends Presenter {

    private static final String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View rowItem = inflater.inflate(R.layout.home_promo_wide, viewGroup, false);
        return new ViewHolder(rowItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder itemViewHolder, Object item) {

        // Precondition: item must be a DataView holding a Promotion, or a ClassCastException is
        // thrown.
        final DataObjectAdapter.DataView itemDv = (DataObjectAdapter.DataView) item;
        final Promotion promotion = (Promotion)itemDv.object;

        int position = itemDv.position;
        // For example, position 0 in row 2 gives "_1_2_", so a click logs "promo_wides_1_2_click".
        final String event = "_"+(position+1)+"_"+itemDv.row+"_";

        ImageView imageView = itemViewHolder.view.findViewById(R.id.image);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemViewHolder.view.getLayoutParams();
        // Applied on every bind: the first card gets a scaleVal(90) left margin and the rest get
        // 0, so recycled views lose any stale margin.
        layoutParams.setMargins(GlobalVar.scaleVal(position == 0 ? 90 : 0),0,0,0 );

        itemViewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            itemViewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });
        itemViewHolder.view.setOnClickListener((v) -> {
            Metrics.event("promo_wides"+event+"click", promotion.getId());

            promotion.destination.run(HomeAtvFragment.self);
        });


        String imgUrl = promotion.getImage("wide");

        // For a null or empty URL, the else branch cancels any Glide load and drops the drawable,
        // so a recycled card does not keep an old banner.
        if(imgUrl != null && !imgUrl.isEmpty()) {
            final int w = GlobalVar.scaleVal(1100);
            final int h = GlobalVar.scaleVal(314);

            imgUrl = imgUrl + String.format("?w=%d&h=%d", w, h);
            Log.i(TAG, "promo url: " + imgUrl);

            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(imageView);
        }else{
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }


}
