/*
 * Binds Video items into leanback grid cards built from a promo layout. The cover image is loaded
 * through Picasso at a scaled 174x264 crop, or the image is cleared when there is none. A focus
 * listener installed on each bind highlights the focused card with a light background, a visible
 * border and full image alpha. When focus leaves, the listener restores a transparent background
 * and 0.7 image alpha.
 */
package ag.a24h.filters.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class VideoGridPresenter extends Presenter {

    public VideoGridPresenter() {}

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v5_video_promo, parent, false);
        return new Presenter.ViewHolder(mainView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        Video video = (Video) item;
        View view = viewHolder.view;
        ImageView v = (ImageView)view.findViewById(R.id.igView);

        // Only the "cover" image is used; if it is null or empty, the image view is cleared.
        String url = video.getImage("cover");
        if (url != null && !url.equals("")) {
            url =  url +"?w=" + GlobalVar.scaleVal(174) + "&h=" + GlobalVar.scaleVal(264) + "&crop=true";
            Picasso.get().
                    load(url).
                    into(v);
        } else {
            // Cancelling matters because holders are recycled; a pending load for a previous video
            // could otherwise land in this view.
            Picasso.get().cancelRequest(v);
            v.setImageDrawable(null);
        }
        // Only the image alpha follows focus at bind time; the background and border keep whatever
        // the listener last set until focus changes again.
        v.setAlpha(view.isFocused() ? 1.0f : 0.7f);

        view.setOnFocusChangeListener((v1, hasFocus) -> {
            if(hasFocus) {
                view.setBackgroundColor(Color.parseColor("#eeeeee"));
                // mainView is raised to full alpha on focus, and nothing in this listener lowers
                // it again.
                view.findViewById(R.id.mainView).setAlpha(1f);
            }else
                view.setBackgroundColor(Color.parseColor("#00ffffff"));
            view.findViewById(R.id.border).setVisibility(hasFocus? View.VISIBLE: View.GONE);
            v.setAlpha(!hasFocus? 0.7f: 1.0f);
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

}
