/*
 * Binds a Promotion, bare or wrapped in a DataObjectAdapter.DataView, into a small promo card.
 * With an image URL the card shows a sized Glide image; without one it shows a stock background
 * and the promotion's text. Click and focus report Metrics events using the same position-and-row
 * infix. Clicking runs the destination against HomeAtvFragment.self, and focus toggles the border.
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
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class PromotionPresenter extends Presenter {
    private static final String TAG = "PromotionPresenter";

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View v = layoutInflater.inflate(R.layout.presenter_promo, viewGroup, false);

        return new Presenter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder itemViewHolder, Object item) {
        final Promotion promotion;
        boolean bData = (item instanceof DataObjectAdapter.DataView);

        if(bData){
            DataObjectAdapter.DataView dv = (DataObjectAdapter.DataView) item;
            promotion = (Promotion)dv.object;
        }else promotion = (Promotion) item;

        // An id of 0 marks an empty slot, hidden but keeping its place. The next line restores
        // visibility on recycled views.
        if(promotion.id == 0) {
            itemViewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }
        itemViewHolder.view.setVisibility(View.VISIBLE);
        final DataObjectAdapter.DataView dv = bData ? (DataObjectAdapter.DataView) item : null;
        int position = dv != null ? dv.position : 0;
        String event = "";

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemViewHolder.view.getLayoutParams();

        // In this row the first item gets a left margin
        if(promotion.row != null
               && "405444305897914946".equals(promotion.row.getStringId())){
                // Position 0 gets scaleVal(90) and every other position gets 0, which also resets
                // margins on recycled views in this row.
                layoutParams.setMargins(GlobalVar.scaleVal(position == 0 ? 90 : 0), 0, 0, 0);
        }


        // For example, position 0 in row 3 gives "_1_3_", so focus logs "promo_channel_1_3_focus".
        // Bare items leave the infix empty.
        if(bData) event = "_"+(position+1)+"_"+dv.row+"_";

        ImageView imageView = itemViewHolder.view.findViewById(R.id.image);

        String img = promotion.getImage("");
        Log.i(TAG,"Show poster img: collection "+img);
        if(img != null) {
            // Asks for an image sized scaleVal(204) by scaleVal(120) through query parameters. The
            // name text is cleared so text from a recycled text card does not overlay the image.
            img += "?w=" + GlobalVar.scaleVal(204) + "&h=" + GlobalVar.scaleVal(120);
            ((TextView) itemViewHolder.view.findViewById(R.id.name)).setText(null);

           Glide.with(imageView.getContext())
                   .asBitmap()
                   .load(img)
                   .into(imageView);
        }else{

            if (promotion.row != null) {
                // Cancels any pending Glide load into this view, so an image from an earlier
                // binding cannot land over the placeholder.
                Glide.with(imageView.getContext()).clear(imageView);

                if (promotion.row.getStringId().equals("406223334670336957")){
                    // ID ряда. Котеригоии каналов в подборках. Заглушка для image
                    imageView.setImageResource(R.drawable.channels_cats_bg);
                } else {
                    // Any other row gets the genre background.
                    imageView.setImageResource(R.drawable.ganres_bg);
                }
            }
            String text = null;
            // Prefers shortDescription, falling back to the name when it is null or empty.
            if (promotion.shortDescription == null || promotion.shortDescription.isEmpty()) {
                text = promotion.name;
            } else {
                text = promotion.shortDescription;
            }

            TextView siName = itemViewHolder.view.findViewById(R.id.name);
            siName.setText(text);
        }



        String finalEvent = event;
        itemViewHolder.view.setOnClickListener((v) -> {
            Metrics.event("promo_channel"+finalEvent+"click", promotion.getId());
            promotion.destination.run(HomeAtvFragment.self);
        });
        itemViewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) Metrics.event("promo_channel"+ finalEvent +"focus", promotion.getId());
            itemViewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // no op
    }

    ;
}
