/*
 * Binds Video.Season items into cards that show the season number and an episode-count label built
 * by GlobalVar.decline. A season with n equal to 0 becomes an invisible placeholder that cannot
 * take focus, either by D-pad or by touch. A focus change on a real card sends a "select_season"
 * action through GlobalVar with the season object, so other listeners can react to the season
 * under focus.
 */
package ag.a24h.views.vod.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SeasonPresenter extends CommonPresenter {
    /**
     * Static and shared by all instances; it is separate from FilmMenuPresenter's season and
     * starts at -1.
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
        View view = inflater.inflate(R.layout.presenter_season, parent, false);
        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Video.Season p = (Video.Season) item;
        // A season number of 0 is treated as an empty slot, the same way id 0 is in the other
        // presenters.
        if (p.n == 0) {
            viewHolder.view.setFocusable(false);
            viewHolder.view.setFocusableInTouchMode(false);
            viewHolder.view.setVisibility(View.INVISIBLE);
            return;
        }

        // Visibility and both focus flags are reset because reused holders may have been
        // placeholders.
        viewHolder.view.setVisibility(View.VISIBLE);
        viewHolder.view.setFocusable(true);
        viewHolder.view.setFocusableInTouchMode(true);

        final int season = p.n;
        View v = viewHolder.view;

        v.setOnFocusChangeListener((iv, hasFocus) -> {
            // The value is 1 when the card gains focus and 0 when it loses focus, and the season
            // object is passed along so listeners know which season it was.
            GlobalVar.GlobalVars().action("select_season", hasFocus ? 1L : 0L, p);
        });

        final String TAG = "ChannelPresenter";
        Log.i(TAG, "select_schedule onBindViewHolder " + season);
        ((TextView) v.findViewById(R.id.channel_name)).setText(viewHolder.view.getResources().getString(R.string.seasonNumber, p.n));
        ((TextView) v.findViewById(R.id.channel_type)).setText(
                GlobalVar.decline(p.count, "seria"));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
