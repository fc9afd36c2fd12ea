/*
 * Binds wide promo banners from DataView-wrapped Filter.promoWides items. Focus and click send
 * Metrics events keyed by position and row. A click runs the item's destination against
 * HomeAtvFragment.self. The banner image is requested at 1000x270 design units scaled for the
 * screen, and the view is emptied when the item has no wide image.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class PromoWidesPresenter extends Presenter {
    final static private String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View promoRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_wide_item, parent, false);
        return new ViewHolder(promoRow);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object row) {
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
        Filter.promoWides p = (Filter.promoWides) dw.object;
        // The position is one-based, so position 0 in row 3 gives "_1_3_".
        String pos = "_" + (dw.position + 1) + "_" + dw.row + "_";
        ImageView image = holder.view.findViewById(R.id.image);
        holder.view.setOnFocusChangeListener(( v, focus ) -> {
            if ( focus ){
                Metrics.event("promo_wides" + pos +"focus", p.getId());
            }
            // The layout may lack a border view, so the border is toggled only when one is found.
            if ( holder.view.findViewById(R.id.border) != null ) {
                View border = holder.view.findViewById(R.id.border);
                border.setVisibility(focus ? View.VISIBLE : View.GONE);
            }
        });
        holder.view.setOnClickListener((v) -> {
            Metrics.event("promo_wides" + pos +"click", p.getId());
            p.destination.run( HomeAtvFragment.self);
        });
        String img = p.getTypeImage("wide");
        if ( img != null && ! img.isEmpty() ) {
            int w = GlobalVar.scaleVal(1000);
            int h = GlobalVar.scaleVal(270);
            // The %d format puts plain decimal pixel counts into the query.
            img = img + String.format("?w=%d&h=%d",w, h);
            Log.i(TAG, "promo url: " + img);

            Picasso.get().load( img ).noFade().into(image);
        } else {
            // With no image URL, any pending load is cancelled before the view is cleared, so a
            // recycled banner cannot show a previous item's picture.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable( null );
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Nothing
    }
}
