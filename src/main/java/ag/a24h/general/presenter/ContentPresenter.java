/*
 * Binds Content items, each wrapped in DataObjectAdapter.DataView, as 2:3 poster tiles. An item
 * without an id leaves an invisible placeholder. Otherwise the poster is loaded with Glide at a
 * fixed 300 by 450 size, a focus border is wired, and a click asks the current EventsActivity to
 * open the content dialog by id. Unbinding drops the poster image.
 */
package ag.a24h.general.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Content;
import ag.a24h.common.EventsActivity;
import ag.a24h.general.GeneralMenuDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentPresenter extends Presenter {
    private static final String TAG = "PromoWidesStandart";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.home_promo_video_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        // Objects must be a DataView wrapping a Content; any other type throws ClassCastException.
        DataObjectAdapter.DataView dv = (DataObjectAdapter.DataView)object;
        Content content = (Content) dv.object;

        // INVISIBLE keeps the tile's space in the row. The early return skips image loading and
        // listener setup.
        if (content.id == null) {
            viewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }
        // Undoes the INVISIBLE state left on a recycled view by an earlier item that had no id.
        viewHolder.view.setVisibility(View.VISIBLE);

        int categoryId = dv.row;
        viewHolder.view.findViewById(R.id.empty).setVisibility(content.id == null?View.VISIBLE:View.GONE);
        ImageView imageView = viewHolder.view.findViewById(R.id.image);

        String imgUrl = content.getImageArType("2:3", "poster");

        if(!imgUrl.isEmpty()) {
            // Unlike the other presenters, the size here is in fixed pixels and does not go
            // through GlobalVar.scaleVal. The format produces "?w=300&h=450&crop=true".
            String url = imgUrl + String.format("?w=%d&h=%d&crop=true", 300, 450);
            Log.i(TAG,"Show poster img: "+  url);
            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(url)
                    .into(imageView);
        } else {
            // Cancels any pending load from an earlier bind so the recycled tile does not show
            // another item's poster.
            Glide.with(imageView.getContext()).clear(imageView);
        }

        // The content opens only when the current activity is an EventsActivity; otherwise the
        // click does nothing.
        viewHolder.view.setOnClickListener(v -> {
            if (content.id == null) {
                GeneralMenuDialog.setCurrentPage("404642988103303919");
                GlobalVar.GlobalVars().action("general_change_page", 0);
                return;
            } else
            if (WinTools.getActivity() instanceof EventsActivity){
                ((EventsActivity) WinTools.getActivity()).showContentDialog(content.id);
            }

        });

        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            viewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });
        // Chosen from the image's focus state at bind time. Later focus changes only toggle the
        // border view.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused()?R.drawable.home_border_focus:R.drawable.home_border_normal));

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
            ImageView imageView = viewHolder.view.findViewById(R.id.image);
            // Drops the poster when the tile is unbound, so a recycled tile starts blank.
            imageView.setImageDrawable(null);

    }
}
