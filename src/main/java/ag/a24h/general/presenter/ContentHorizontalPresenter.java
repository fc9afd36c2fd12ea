/*
 * Binds Content items, each wrapped in DataObjectAdapter.DataView, as wide 16:9 cards with a name,
 * a Glide-loaded image and a focus border. Clicking a card with no id switches the menu to a fixed
 * page and fires "general_change_page". Clicking any other card opens the content through the
 * current EventsActivity.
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
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

public class ContentHorizontalPresenter extends Presenter {
    private static final String TAG = "PromoWidesStandart";
    /**
     * Read in onCreateViewHolder to choose between two layouts, so setBase must run before views
     * are created. Views that already exist keep their layout.
     */
    protected boolean base = true;

    public void setBase(boolean base){
        this.base = base;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(base?R.layout.home_promo_history:R.layout.home_promo_history2, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        // Objects must be a DataView wrapping a Content; any other type throws ClassCastException.
        DataObjectAdapter.DataView dv = (DataObjectAdapter.DataView)object;
        Content content = (Content) dv.object;
        int position = dv.position;

        TextView name = viewHolder.view.findViewById(R.id.name);
        name.setText(content.name);

        int categoryId = dv.row;
        ImageView imageView = viewHolder.view.findViewById(R.id.image);

        // Card size before scaling is 235 by 132, and it is sent with crop=true in the image URL.
        int width = GlobalVar.scaleVal(235);
        int height = GlobalVar.scaleVal(132);

        String url_arh = content.getImageArType("16:9", "poster");
        if (url_arh != null && !url_arh.isEmpty()) {
            String imgUrl = url_arh + "?w=" + width + "&h=" + height + "&crop=true";
            Log.i(TAG, "cinema img:" + imgUrl);

            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .into(imageView);
        } else {
            // Clearing cancels any load from an earlier bind and removes its image, so a recycled
            // card without a 16:9 poster shows no stale picture.
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }

        viewHolder.view.setOnClickListener(v -> {
            // An entry with a null id works as a link to the page with the given id rather than as
            // a content item. If the current activity is not an EventsActivity, a click on a
            // normal entry does nothing.
            if (content.id == null) {
                GeneralMenuDialog.setCurrentPage("404642988103303919");
                GlobalVar.GlobalVars().action("general_change_page", 0);
                return;
            } else
            if (WinTools.getActivity() instanceof EventsActivity){
                ((EventsActivity) WinTools.getActivity()).showContent(content);
            }

        });

        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            viewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });
        // Chosen from the image's focus state at bind time. After that, only the border view
        // reacts to focus changes.
        imageView.setBackground(viewHolder.view.getContext().getResources().getDrawable(imageView.isFocused()?R.drawable.home_border_focus:R.drawable.home_border_normal));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
