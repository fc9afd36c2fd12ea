/*
 * A single-column leanback grid fragment that lists episode cards. onCreate installs a
 * DataObjectAdapter whose presenter is chosen per item by CardPresenterSelector, and a grid
 * presenter with no focus zoom and no shadow. When leanback builds the grid view holder, the
 * presenter stores the grid view in the fragment and sets row spacing and top-edge alignment. The
 * hosting activity fills the adapter and uses getVerticalGridView to select and focus rows, which
 * returns null until the view holder exists.
 */
package ag.a24h.views.vod;

import ag.a24h.views.vod.presenters.EpisodePresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.HashMap;

public class VideoCardEpisodeGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";

    /**
     * Set by CustomGridPresenter.initializeGridViewHolder and null before that.
     */
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView(){
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setupFragment();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A flag set of 0 turns on none of the title view's components, so nothing is drawn above
        // the list.
        getTitleViewAdapter().updateComponentsVisibility(0);

    }

    private void setupFragment() {
        final CustomGridPresenter gridPresenter = new CustomGridPresenter();

        setAdapter(new DataObjectAdapter( new CardPresenterSelector() ));


        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        // A single column makes the grid a vertical list of episodes.
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // Turns off zoom on the focused card, and the false argument turns off the focus
            // dimmer.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // Stores the grid view so the activity can call setSelectedPosition and requestFocus
            // on it.
            VideoCardEpisodeGrid.this.verticalGridView = vh.getGridView();

            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
            verticalGridView.setWindowAlignmentOffset( 0 );
            verticalGridView.setFocusDrawingOrderEnabled(false);
            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(20) );

            // This offset replaces the 0 set above, so the focused row is held 85 scaled pixels
            // below the top edge with a 0% offset, and rows are 20 scaled pixels apart.
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(85));
            verticalGridView.setWindowAlignmentOffsetPercent(0.0f);
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);

        }
    }

    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * A static cache shared by all selectors of this class in the process, keyed by simple
         * class name.
         */
        private final static HashMap<String, Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object item) {
            // A null item gets no presenter.
            if(item == null ){
                Log.i(TAG, "getPresenter:null");
                return null;
            }

            String objectClass = item.getClass().getSimpleName();
            Log.i(TAG, "objectClass:" + objectClass);
            Presenter presenter = presenters.get(objectClass);


            if(presenter == null )
            {
                // A DataView wrapper is resolved to its wrapped object's simple name, and the
                // presenter is cached under that name.
                if(objectClass.equals("DataView"))
                    objectClass = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
                // Unlike the seasons grid, Channel maps to EpgChannelPresenter here; a name with
                // no case leaves presenter null, and that null is cached and returned.
                switch (objectClass){
                    case "Episode":
                        presenter = new EpisodePresenter();
                        break;
                    case "Channel":
                        presenter = new EpgChannelPresenter();
                        break;
                    case "Categorie":
                        presenter = new EpgCategoriesPresenter();
                        break;
                    case "DayArchive":
                        presenter = new EpgDayPresenter();
                        break;
                }
                presenters.put(objectClass, presenter);
            }
            return presenter;
        }
    }
}
