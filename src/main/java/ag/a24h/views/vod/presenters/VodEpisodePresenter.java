/*
 * Binds DataObjectAdapter.DataView wrappers, each carrying a list position and a Video.Episode,
 * into episode cards. It extends the leanback Presenter directly. Binding applies a left margin to
 * the first item only, then picks an image: the episode's own image, with size parameters added,
 * or else the source's image. It then draws the watched-progress bar. updateView runs again
 * whenever the card gains focus, and the focus listener also toggles the border.
 */
package ag.a24h.views.vod.presenters;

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
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class VodEpisodePresenter extends Presenter {
    private static final String TAG = "EpisodePresenter";

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.holder_episode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Log.i(TAG, "onBindViewHolder");

        DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)item;
        // The position is used only to choose the left margin.
        int position = dataView.position;

        FrameLayout.LayoutParams aLP = (FrameLayout.LayoutParams) viewHolder.view.getLayoutParams();
        // Position 0 gets a scaled margin of 90 and every other position gets 0, which also clears
        // the margin on a reused view that was once first.
        int margin = GlobalVar.scaleVal(position == 0 ? 90 : 0);
        aLP.setMargins(margin, 0,0,0);

        Video.Episode episode = (Video.Episode) dataView.object;
        View v = viewHolder.view;

        TextView serName = v.findViewById(R.id.serName);
        serName.setText(episode.title);
        ImageView igView = v.findViewById(R.id.igView);
        String img = episode.img;
        // The fallback takes the source's image URL as is, without the size query parameters that
        // the episode's own image gets.
        if (img == null || img.equals("")){
            if (episode.source != null)
                img = episode.source.img;
            else
                img = "";
        }else{
            img = img + "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(170);
            Log.i(TAG, "img:" + img);
        }
        // The fallback can still be null when source.img is null, so this check covers null as
        // well as an empty string.
        if (img != null && !img.equals("")){
            Picasso.get().load(img).into(igView);
        } else {
            // Cancelling and clearing keeps a reused card from showing the previous episode's
            // image.
            Picasso.get().cancelRequest(igView);
            igView.setImageDrawable(null);
        }

        updateView(episode, v);
        // Recomputing on focus gain lets the progress bar pick up history that changed after the
        // card was bound.
        viewHolder.view.setOnFocusChangeListener((iv, hasFocus) -> {
            iv.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            if (hasFocus)
                updateView(episode, v);
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }


    /**
     * The same progress logic as EpisodePresenter.updateView: with no history or zero seconds it
     * hides both bars and sets the width to 0.
     */
    private void updateView(Video.Episode item, View mainView){
        FrameLayout ll = mainView.findViewById(R.id.lineView);
        if (item.history == null || item.history.seconds==0) {
            mainView.findViewById(R.id.lineView).setVisibility(View.GONE);
            mainView.findViewById(R.id.lineSee).setVisibility(View.GONE);
            ll.getLayoutParams().width = 0;
            return;
        }
        mainView.findViewById(R.id.lineView).setVisibility(View.VISIBLE);
        View ls = mainView.findViewById(R.id.lineSee);
        // Example: a lineSee width of 200 with 450 of 900 seconds watched gives 200*450/900 = 100;
        // the float cast avoids integer truncation.
        int nWidth = Math.round((float) ls.getLayoutParams().width * item.history.seconds / item.duration);
        ll.getLayoutParams().width = nWidth;
        Log.i(TAG, "nWidth:" + nWidth + " seconds:" + item.history.seconds);
        ll.setVisibility(View.VISIBLE);
        ls.setVisibility(View.VISIBLE);
    }
}
