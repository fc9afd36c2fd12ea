/*
 * View holder for one menu row. It inflates holder_v4_menu3, draws the filter name and an icon
 * loaded from the static domain, and restyles the row on focus. The menu_origin resource chooses
 * the style: true swaps between the "-w" and "-b" icon images, false tints a single icon. Ids -1
 * and -5 map to the channels and search icon names, and ids -10 and -11 are drawn as titles.
 */
package ag.a24h.dialog.menu;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MenuHolders extends JViewHolder {
    private static final String TAG = "Menu2Holders";
    private ImageView iconView;
    private ImageView iconBg;

    public MenuHolders(View view) {
        super(view);

    }
    /**
     * Inflates the row layout without attaching it to the parent and keeps the adapter reference.
     */
    public MenuHolders(ViewGroup parent, ApiViewAdapter adapter){
        this(
                parent == null ? null :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_menu3, parent, false)
        );
        this.adapter = adapter;
    }

    /**
     * iconView is assigned in draw, so focus relies on draw having run first. Focused rows get
     * gray text; others get light text at alpha 178.
     */
    @Override
    public void focus(boolean is_focus) {
        if ( itemView.getResources().getBoolean(R.bool.menu_origin) ) {
            String url = PropertyWrapper.staticDomain();
            // Icon URLs follow domain + "api/icon/filter/" + id + suffix; id 7 unfocused gives
            // "api/icon/filter/7-w.png" after the domain.
            String urli = url + "api/icon/filter/" + mData.getId() + "-w.png";
            if (is_focus) {
                urli = url + "api/icon/filter/" + mData.getId() + "-b.png";
                if ( mData.getId() == -1)
                    urli = url +"/api/icon/filter/channels-b.png";
                if ( mData.getId() == -5)
                    urli = url + "/api/icon/filter/search-b.png";

                TextView v = itemView.findViewById(R.id.menuName);
                v.setTextColor(Color.parseColor("#606060"));
            } else {
                if ( mData.getId() == -1)
                    urli = url +"/api/icon/filter/channels-w.png";
                if ( mData.getId() == -5)
                    urli = url + "/api/icon/filter/search-w.png";
                TextView v = itemView.findViewById(R.id.menuName);
                v.setTextColor(Color.argb(178, 238, 238, 238));
            }
            Picasso.get()
                    .load(urli)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into(iconView);
        } else {
            // Without menu_origin the same image stays, and a color filter on it follows the text
            // color.
            if ( is_focus) {
                TextView v = itemView.findViewById(R.id.menuName);
                v.setTextColor(Color.parseColor("#606060"));
                iconView.setColorFilter(Color.parseColor("#606060"));
            } else {
                TextView v = itemView.findViewById(R.id.menuName);
                v.setTextColor(Color.argb(178, 238, 238, 238));
                iconView.setColorFilter(Color.argb(178, 238, 238, 238));
            }
        }
    }
    @Override
    public void draw(JObject data) {
        super.draw(data);
        Filter filter = (Filter) data;
        String url;
        iconView = itemView.findViewById(R.id.icon);
        String domain = PropertyWrapper.staticDomain();
        // The row starts with the "-w" image; focus swaps it when menu_origin is true.
        url = domain + "api/icon/filter/" + data.getId() + "-w.png";
        if ( data.getId() == -1)
            url = domain +"/api/icon/filter/channels-w.png";
        if ( data.getId() == -5)
            url = domain + "/api/icon/filter/search-w.png";
        if ( itemView.getResources().getBoolean(R.bool.menu_origin)) {
            // preload the focused icon so switching focus shows it without delay
            String urli = domain + "api/icon/filter/" + data.getId() + "-b.png";
            if (data.getId() == -1)
                urli = domain + "/api/icon/filter/channels-b.png";
            if (data.getId() == -5)
                urli = domain + "/api/icon/filter/search-b.png";
            // iconBg is never added to the layout; it exists only as a load target.
            iconBg = new ImageView(itemView.getContext());
            Picasso.get()
                    .load(urli)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into(iconBg);
        }
        TextView text = itemView.findViewById(R.id.menuName);
        TextView title = itemView.findViewById(R.id.title);
        if (data.getId() == -10||data.getId() == -11) { // если нужно вывести текст как заголовок
            title.setText(filter.name);
            title.setVisibility(View.VISIBLE);
            // Title rows cannot take focus, so D-pad moves skip over them.
            itemView.setFocusable(false);
            text.setVisibility(View.GONE);

        } else { // если обычная кнопка то текст удаляем
            title.setVisibility(View.GONE);
            itemView.setFocusable(true);
            text.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "http:" + url);

            Picasso.get()
                    .load(url)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into( iconView,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                                // After the icon loads, the focus styling is applied again, so a
                                // row that took focus before the image arrived still ends up with
                                // the right image or tint. A load error leaves the icon empty.
                                focus(itemView.isFocused());
                            }
                            @Override
                            public void onError(Exception e) {
                            }
                });
        text.setText(filter.name);
    }
}
