/*
 * Inflates an episode card and fills it from a Video.Episode: the title, the description, a poster
 * loaded with Picasso and a watched-progress bar. onBindViewHolder hides the card for a null
 * episode or one with id 0, and otherwise fills the views and hands off to updateView. updateView
 * sets the lineView bar's width to a share of lineSee's layout width, equal to history seconds
 * divided by duration.
 */
package ag.a24h.views.vod.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class EpisodePresenter extends CommonPresenter {
    private static final String TAG = EpisodePresenter.class.getCanonicalName();

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        try {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.presenter_video_card_episode, parent, false);
            return new CommonViewHolder(view);
        } catch (NullPointerException | InflateException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Video.Episode episode = (Video.Episode) item;
        // An id of 0 marks an empty slot: it is set to GONE so it takes no space, and VISIBLE must
        // be restored on the other path because holders are reused between items.
        if (episode == null || episode.id == 0) {
            viewHolder.view.setVisibility(View.GONE);
            return;
        } else {
            viewHolder.view.setVisibility(View.VISIBLE);
        }

        TextView serName = viewHolder.view.findViewById(R.id.title);
        TextView timeView = viewHolder.view.findViewById(R.id.time);
        TextView descriptionView = viewHolder.view.findViewById(R.id.description);

        ImageView imageViewPoster = viewHolder.view.findViewById(R.id.image);

        serName.setText(episode.name);

        if (episode.img != null) {
            // Width and height go to the image server as query parameters, scaled through
            // GlobalVar.scaleVal.
            String url = episode.img + "?w=" + GlobalVar.scaleVal(304) + "&h=" + GlobalVar.scaleVal(170);
            Log.i(TAG, "channel image img:" + url);
            Picasso.get().load(url).into(imageViewPoster);
        } else {
            // Cancelling the pending load stops a reused view from later receiving the image of
            // the item it showed before.
            Picasso.get().cancelRequest(imageViewPoster);
            imageViewPoster.setImageDrawable(null);
        }
        descriptionView.setText(episode.description);
        updateView(episode, viewHolder.view);
    }

    private void updateView(Video.Episode item, View mainView){
        FrameLayout ll = mainView.findViewById(R.id.lineView);
        // With no history or zero seconds watched, both bars are hidden and the width is reset to
        // 0, so a reused card does not keep an earlier episode's progress.
        if (item.history == null || item.history.seconds==0) {
            mainView.findViewById(R.id.lineView).setVisibility(View.GONE);
            mainView.findViewById(R.id.lineSee).setVisibility(View.GONE);
            ll.getLayoutParams().width = 0;
            return;
        }
        mainView.findViewById(R.id.lineView).setVisibility(View.VISIBLE);
        View ls = mainView.findViewById(R.id.lineSee);
        // The float cast keeps the fraction from truncating. For example, a lineSee width of 300
        // with 600 seconds watched of a 1800-second duration gives 300*600/1800 = 100.
        int nWidth = Math.round((float) ls.getLayoutParams().width * item.history.seconds / item.duration);
        ll.getLayoutParams().width = nWidth;
        Log.i(TAG, "nWidth:" + nWidth + " seconds:" + item.history.seconds);
        ll.setVisibility(View.VISIBLE);
        ls.setVisibility(View.VISIBLE);
    }
}
