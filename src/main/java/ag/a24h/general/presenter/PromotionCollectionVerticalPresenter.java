/*
 * Binds a Promotion, bare or wrapped in a DataObjectAdapter.DataView, into a tall promo card whose
 * image is loaded with Glide. Clicking sends a Metrics event and runs the promotion's destination
 * against HomeAtvFragment.self. Gaining focus sends a Metrics event, and any focus change toggles
 * the border view.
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

public class PromotionCollectionVerticalPresenter extends Presenter {
    private static final String TAG = "PromotionPresenter";

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View v = layoutInflater.inflate(R.layout.presenter_promo_vertical, viewGroup, false);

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

        // An id of 0 marks an empty slot: the card stays in place but is hidden. VISIBLE is
        // restored below for recycled views.
        if(promotion.id == 0) {
            itemViewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }
        itemViewHolder.view.setVisibility(View.VISIBLE);
        final DataObjectAdapter.DataView dv = bData ? (DataObjectAdapter.DataView) item : null;
        int position = dv != null ? dv.position : 0;
        String event = "";

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemViewHolder.view.getLayoutParams();


        // The infix holds the 1-based position and the row. For example, position 2 in row 5 gives
        // "_3_5_" and the click event "promo_channel_3_5_click". A bare Promotion leaves it empty,
        // giving "promo_channelclick".
        if(bData) event = "_"+(position+1)+"_"+dv.row+"_";

        ImageView imageView = (ImageView) itemViewHolder.view.findViewById(R.id.image);

        // getImage is given an empty string, and the returned URL is loaded without size
        // parameters.
        String img = promotion.getImage("");
        Log.i(TAG,"Show poster img: collection "+img);
        Glide.with(imageView.getContext())
                .asBitmap()
                .load(img)
                .into(imageView);

        int w = GlobalVar.scaleVal(450);
        int h = GlobalVar.scaleVal(795);

        // Copied to an effectively final local because event is reassigned above, and a lambda can
        // only capture effectively final variables.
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
