/*
 * Binds FilmMenu entries into button cards that show a name and an image resource. An item with id
 * 0 becomes an invisible placeholder that cannot take focus. A focused card shows its border view.
 * A static season value with a getter and setter is kept in the class, but binding does not read
 * it.
 */
package ag.a24h.views.vod.presenters;

import ag.a24h.R;
import ag.a24h.views.FilmMenu;
import ag.a24h.widgets.presenter.CommonPresenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class FilmMenuPresenter extends CommonPresenter {
    private static final String TAG = "FilmMenuPresenter";
    /**
     * Static, so one value is shared by every instance and by all callers; it starts at -1.
     */
    private static int season = -1;

    public static int getSeason() {
        return season;
    }

    public static void setSeason(int mSeason) {
        season = mSeason;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.presenter_film_button, parent, false);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        FilmMenu itm = (FilmMenu) item;
        // INVISIBLE keeps the slot's space in the row, unlike GONE, and turning focus off makes
        // D-pad navigation skip the placeholder.
        if (itm.getId() == 0) {
            viewHolder.view.setFocusable(false);
            viewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }

        viewHolder.view.setVisibility(View.VISIBLE);
        // Focus and visibility are restored explicitly because a reused holder may last have held
        // a placeholder.
        viewHolder.view.setFocusable(true);

        View v = viewHolder.view;

        // The listener is set again on each bind, so the border toggles on the view that is being
        // bound now.
        v.setOnFocusChangeListener((iv, hasFocus) -> {
            v.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });

        ((TextView) v.findViewById(R.id.name)).setText(itm.name);
        ((ImageView) v.findViewById(R.id.button_image)).setImageResource(itm.img);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
