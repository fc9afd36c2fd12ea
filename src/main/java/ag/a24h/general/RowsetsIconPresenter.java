/*
 * Presenter for icon-only menu entries. Each RowSets.RowSetsIcon is bound to a
 * presenter_rowsets_icons view with an icon chosen by the item's string id. A selection marker
 * shows when that id equals GeneralMenuDialog's current page, and the icon is dimmed. No title
 * text is set and no focus listener is attached during bind.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.RowSets;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class RowsetsIconPresenter extends Presenter {
    private static final String TAG = "EpgCategoriesPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because the leanback grid adds the view itself.
        View v = inflater.inflate(R.layout.presenter_rowsets_icons, parent, false);

        return new ViewHolder(v);
    }

    private void focus(boolean hasFocus, View v) {
        TextView name = v.findViewById(R.id.name);
        name.setTextColor(v.getResources().getColor(hasFocus ? R.color.general_menu_text_color_focus : R.color.general_menu_text_color));
        if (Build.VERSION.SDK_INT >= 26) {
            name.setTypeface(v.getResources().getFont(hasFocus ? R.font.museo_sans_bold : R.font.museo_sans_regular));
        }
        ImageView icon = v.findViewById(R.id.icon);

        icon.setAlpha(hasFocus?1.0f:0.5f);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        // Items must be RowSets.RowSetsIcon; any other type throws ClassCastException.
        RowSets.RowSetsIcon rowset = (RowSets.RowSetsIcon) object;
        View v = viewHolder.view;

        ImageView icon = v.findViewById(R.id.icon);
        // Ids not listed here clear the image, so a recycled view does not keep the icon from its
        // previous item.
        switch (rowset.getStringId()){
            case "404630527987941488":
                icon.setImageResource(R.drawable.icox_home);
                break;
            case "404643036652372328":
                icon.setImageResource(R.drawable.icon_series2);
                break;
            case "404643260418490428":
                icon.setImageResource(R.drawable.icon_shows2);
                break;
            case "404642988103303919":
                icon.setImageResource(R.drawable.icon_movies2);
                break;
            case "404642875930837975":
                icon.setImageResource(R.drawable.icon_channels2);
                break;
            case "404642794074800892":
                icon.setImageResource(R.drawable.icox_my);
                break;
            case "0":
                icon.setImageResource(R.drawable.icox_search);
                break;
            case "404643320690639067":
                icon.setImageResource(R.drawable.icon_more);
                break;
            default:
                icon.setImageDrawable(null);
                break;
        }

        View select = v.findViewById(R.id.select);
        // The marker is set on every bind, either visible or gone, so a recycled view never keeps
        // the previous item's state. It reflects the current page at bind time and changes only
        // when the entry is bound again.
        select.setVisibility(rowset.getStringId().equals(GeneralMenuDialog.getCurrentPage())?View.VISIBLE:View.GONE);

        // Each bind leaves the icon at half opacity, whether or not the view has focus.
        icon.setAlpha(0.5f);
    }

    /**
     * Nothing needs releasing here, since the next bind rewrites the icon, the marker and the
     * opacity.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
