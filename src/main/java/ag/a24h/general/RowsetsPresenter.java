/*
 * Presenter for menu entries built from RowSets items, each showing a title and an icon. The title
 * comes from the item, the icon from a fixed table of string ids, and a marker shows when the id
 * matches GeneralMenuDialog's current page. A focus listener set during bind calls focus, which
 * switches the text color, the font on API 26 and up, and the icon opacity.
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

public class RowsetsPresenter extends Presenter {
    private static final String TAG = "EpgCategoriesPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.presenter_rowsets, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Styles the entry for its focus state: focus or normal menu color, bold or regular font, and
     * the icon at full or half opacity.
     */
    private void focus(boolean hasFocus, View v) {
        TextView name = v.findViewById(R.id.name);
        name.setTextColor(v.getResources().getColor(hasFocus ? R.color.general_menu_text_color_focus : R.color.general_menu_text_color));
        // Resources.getFont exists only from API 26, so older devices keep the layout's font and
        // change only the color.
        if (Build.VERSION.SDK_INT >= 26) {
            name.setTypeface(v.getResources().getFont(hasFocus ? R.font.museo_sans_bold : R.font.museo_sans_regular));
        }
        ImageView icon = v.findViewById(R.id.icon);

        icon.setAlpha(hasFocus?1.0f:0.5f);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {
        RowSets rowset = (RowSets) object;
        View v = viewHolder.view;


        // The listener is replaced on each bind. The lambda uses the outer v, which is the same
        // view as v1.
        v.setOnFocusChangeListener((v1, hasFocus) -> focus(hasFocus, v));

        TextView name = v.findViewById(R.id.name);

        name.setText(rowset.title);

        ImageView icon = v.findViewById(R.id.icon);
        // Ids not listed show no icon.
        switch (rowset.getStringId()){
            case "404630527987941488":
                icon.setImageResource(R.drawable.icon_home2);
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
                icon.setImageResource(R.drawable.icon_my2);
                break;
            case "0":
                icon.setImageResource(R.drawable.icon_search2);
                break;
            case "404643320690639067":
                icon.setImageResource(R.drawable.icon_more);
                break;
            default:
                icon.setImageDrawable(null);
                break;
        }

        View select = v.findViewById(R.id.select);
        // The marker is compared with the current page at bind time and updates only when the
        // entry is bound again.
        select.setVisibility(rowset.getStringId().equals(GeneralMenuDialog.getCurrentPage())?View.VISIBLE:View.GONE);

        // A recycled view may already have focus when it is bound again, so the opacity follows
        // its actual focus instead of always being dimmed.
        icon.setAlpha(v.isFocused()?1.0f:0.5f);

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
