/*
 * A single-column leanback grid fragment that lists seasons. onCreate installs a
 * DataObjectAdapter, which picks each item's presenter through CardPresenterSelector, and a grid
 * presenter with no focus zoom and no shadow. When leanback builds the grid view holder,
 * CustomGridPresenter stores the grid view in the fragment and sets its spacing and top-edge
 * alignment. getVerticalGridView returns null until that has happened.
 */
package ag.a24h.views.vod;

import ag.a24h.views.presenters.ChannelPresenter;
import ag.a24h.views.vod.presenters.SeasonPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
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

public class SeasonsCardGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";

    /**
     * Set by CustomGridPresenter.initializeGridViewHolder and null before the grid view holder is
     * built.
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

        // A flag set of 0 turns on none of the title view's components, so no title, badge or
        // search orb is drawn over the list.
        getTitleViewAdapter().updateComponentsVisibility(0);

    }

    private void setupFragment() {
        final CustomGridPresenter gridPresenter = new CustomGridPresenter();

        setAdapter(new DataObjectAdapter( new CardPresenterSelector() ));


        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        // A single column makes the grid behave as a vertical list of season cards.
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
            // Stores the grid view so the hosting activity can select positions and request focus
            // through getVerticalGridView.
            SeasonsCardGrid.this.verticalGridView = vh.getGridView();

            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(10) );
            verticalGridView.setFocusDrawingOrderEnabled(false);

            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(50));
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);

            verticalGridView.setWindowAlignmentOffset( 0 );
            verticalGridView.setFocusDrawingOrderEnabled(false);

            // Later calls replace earlier ones, so the settings in effect are: the focused row
            // held 25 scaled pixels below the top edge, a 0% offset, and 10 scaled pixels between
            // rows.
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(25));
            verticalGridView.setWindowAlignmentOffsetPercent(0.0f);
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        }
    }

    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * A static map shared by every selector of this class in the process, keyed by simple
         * class name, so one presenter instance serves all items of a type.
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
                // A DataView wrapper is resolved to the simple name of the object it wraps, and
                // the presenter is cached under that inner name.
                if(objectClass.equals("DataView"))
                    objectClass = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
                // A name with no case leaves presenter null, and that null is both cached and
                // returned.
                switch (objectClass){
                    case "Season":
                        presenter = new SeasonPresenter();
                        break;
                    case "Channel":
                        presenter = new ChannelPresenter();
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
