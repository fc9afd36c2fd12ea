/*
 * Shows a Video from a DataView as a poster card in a Leanback row. Picasso loads the cover at
 * 300x450 with cropping. Click and focus events go to Metrics, tagged with whether the video comes
 * from history. A click opens the video through HomeAtvFragment.self, and focus toggles a border
 * view.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class VideoPresenter
extends Presenter {
    private static final String TAG ="PromoWidesStandart";


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate( R.layout.home_promo_video_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        DataObjectAdapter.DataView item2 = (DataObjectAdapter.DataView) item;
        Video video = (Video) (item2).object;
        // Encodes the 1-based position and the row: position 0 in row 2 gives "_1_2_", so an event
        // reads "promo_video_1_2_click".
        String stat = "_" + (item2.position + 1) + "_" + item2.row +"_";
        ImageView imageView = (ImageView) viewHolder.view.findViewById( R.id.image );
        String url = video.getImage("cover");

        String img = url + String.format( "?w=%d&h=%d&crop=true", 300, 450);

        Log.i(TAG, "Show poster img: " + img);
        Picasso.get().load( img )
                .noFade()
                .noFade()
                .into( imageView );

        viewHolder.view.setOnClickListener(v->
        {
            Metrics.event( (video.isHistory ? "history_video": "promo_video" ) + stat + "click", video.getId() );
            // Relies on the static HomeAtvFragment.self being set when the click happens.
            HomeAtvFragment.self.showVideo( video.getId() );

        });
        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
                Metrics.event((video.isHistory ? "history_video" : "promo_video") + stat + "focus", video.getId());
            viewHolder.view.findViewById( R.id.border ).setVisibility( hasFocus ? View.VISIBLE: View.GONE);
        });

        // The background is chosen once from the image's focus state at bind time; later focus
        // changes only toggle the border view.
        imageView.setBackground( viewHolder.view.getContext().getResources().getDrawable(
                imageView.isFocused() ? R.drawable.home_border_focus : R.drawable.home_border_normal) );

    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
