/*
 * Binds standard-size promo tiles from DataView-wrapped Filter.promoStandart items. The tile's
 * wide image is loaded with Picasso at 320x180 design units scaled for the screen. The
 * border_vertical view tracks focus, and focus and click send Metrics events keyed by position and
 * row. A click runs the item's destination against HomeAtvFragment.self.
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

public class PromoWidesStandartPresenter extends Presenter {
    final static private String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View promoRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_standart_item, parent, false);
        return new ViewHolder(promoRow);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object row) {
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
        Filter.promoStandart p = (Filter.promoStandart) dw.object;
        // The position is one-based, so position 4 in row 0 gives "_5_0_".
        String pos = "_" + (dw.position+1) + "_" + dw.row + "_";

        ImageView image = holder.view.findViewById(R.id.image);

        String img = p.getTypeImage("wide");
        if ( img != null && ! img.isEmpty()) {
            int w = GlobalVar.scaleVal(320);
            int h = GlobalVar.scaleVal(180);
            img = img + String.format("?w=%d&h=%d",w, h);
            Log.d(TAG, "promo url: " + img);

            try {
                // These errors from starting the load are printed and binding goes on, so the
                // focus and click listeners below are still attached.
                Picasso.get().load(img).noFade().into(image);
            } catch (IllegalStateException | NoSuchMethodError | NoSuchFieldError e) {
                e.printStackTrace();
            }

        } else {
            // Cancelling before clearing keeps a pending load for a previous item from filling
            // this recycled view.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable( null );
        }
        holder.view.setOnFocusChangeListener(( v, focus ) -> {
            if ( focus ){
                Metrics.event("promo_standart" + pos +"focus", p.getId());
            }
            View border = holder.view.findViewById(R.id.border_vertical);
            border.setVisibility(focus ? View.VISIBLE : View.GONE);
        });
        // This syncs the border once at bind time, because a view that is already focused gets no
        // new focus-change call. The check skips the sync when the layout has no border_vertical
        // view.
        if ( holder.view.findViewById(R.id.border_vertical) != null )
            holder.view.findViewById(R.id.border_vertical).setVisibility(holder.view.isFocused() ? View.VISIBLE : View.GONE);

        holder.view.setOnClickListener((v) -> {
            // The click event is logged before the destination runs.
            Metrics.event("promo_standart" + pos +"click", p.getId());
            p.destination.run( HomeAtvFragment.self );
        });

    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Nothing
    }
}
