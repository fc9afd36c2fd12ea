/*
 * Binds episode cards: the title, a Picasso thumbnail and a watched-progress bar. Items must be
 * DataObjectAdapter.DataView wrappers, because the cast is unconditional. showHistory runs on bind
 * and again each time the card gains focus, so the bar is redrawn from the episode's current
 * history values.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class EpisodePresenter extends Presenter {
    final static private String TAG = "EpisodePresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_video_item, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object row) {
        Log.i(TAG,"onBindViewHolder");
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
        int pos = dw.position;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
        // Only the first card in the row gets a left margin of 30 scaled units. The other cards
        // get 0, which also removes a margin left by an earlier bind of the recycled view.
        p.setMargins(GlobalVar.scaleVal(pos == 0 ? 30 : 0), 0, 0, 0);

        final Video.Episode video = (Video.Episode) dw.object;

        View pv = holder.view;
        TextView titleView = pv.findViewById(R.id.serName);
        titleView.setText(video.title);
        ImageView img = pv.findViewById(R.id.igView);

        String url = video.img;
        // The episode's own image gets size parameters. The fallback source image is used exactly
        // as given.
        if ( url != null && ! url.equals("") ) {
            url = url + "?w=" + GlobalVar.scaleVal(250) +"&h=" + GlobalVar.scaleVal(136);
            Log.i(TAG, "img:"+url);
        } else if ( video.source != null ) {
            url = video.source.img;
        }
        if ( url != null && ! url.equals("")) {
            Picasso.get().load( url ).noFade().into( img );
        } else {
            // Cancelling before clearing keeps a pending load for a previous episode from filling
            // this recycled view.
            Picasso.get().cancelRequest( img );
            img.setImageDrawable( null );
        }
        showHistory(video, pv);
        holder.view.setOnFocusChangeListener(( v, focus )-> {
            View border = v.findViewById(R.id.border);
            border.setVisibility(focus ? View.VISIBLE : View.GONE);
            if ( focus ) {
                showHistory(video, pv);
            }
        });
    }
    private void showHistory(Video.Episode video, View view){
        LinearLayout history = view.findViewById(R.id.history);
        if (video.history != null) {

            // The bar width is the watched share of the 250-unit card width. For example, 600 s
            // watched of 1200 s gives 125 units before scaling.
            int w = GlobalVar.scaleVal( 250f * video.history.seconds / video.duration );
            RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) history.getLayoutParams();
            pr.width = w;
            history.setLayoutParams(pr);
            // Playback within 5% of the end counts as finished. With a 1200 s duration, 1140 s or
            // more hides the bar and shows the triangle mark instead.
            if (video.history.seconds * 1.05 >= video.duration) {
                history.setVisibility(View.GONE);
                View triangle = view.findViewById(R.id.triangle);
                triangle.setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.triangle).setVisibility(View.GONE);
                history.setVisibility(View.VISIBLE);
            }
        } else {
            // With no history, the bar width is set to zero and the finished mark is hidden.
            history.getLayoutParams().width = 0;
            view.findViewById(R.id.triangle).setVisibility(View.GONE);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {

    }
}
