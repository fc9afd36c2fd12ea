/*
 * A single-column leanback grid fragment. onCreate installs a DataObjectAdapter with
 * CardPresenterSelector and a grid presenter with no focus zoom and no shadow. The presenter
 * records the grid view when leanback builds it, leaving spacing and window alignment at their
 * leanback defaults. The selector maps FilmMenu, Categorie, Episode and DayArchive items to
 * presenters and caches one presenter per type.
 */
package ag.a24h.views.vod;

import ag.a24h.views.vod.presenters.EpisodePresenter;
import ag.a24h.views.vod.presenters.FilmMenuPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.common.data.DataObjectAdapter;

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

public class VideoButtonsGrid extends VerticalGridSupportFragment {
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

        // A flag set of 0 turns on none of the title view's components, so the grid shows no title
        // area content.
        getTitleViewAdapter().updateComponentsVisibility(0);

    }

    private void setupFragment() {
        final CustomGridPresenter gridPresenter = new CustomGridPresenter();

        setAdapter(new DataObjectAdapter( new CardPresenterSelector() ));


        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        // A single column makes the grid a vertical list.
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            // Turns off zoom on the focused item, and the false argument turns off the focus
            // dimmer.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // Only stores the grid view, so its spacing and alignment stay at the leanback
            // defaults.
            VideoButtonsGrid.this.verticalGridView = vh.getGridView();
        }
    }

    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * A static cache shared by all selectors of this class, keyed by simple class name.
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
            Log.i(TAG, ">objectClass:" + objectClass);
            Presenter presenter = presenters.get(objectClass);


            if(presenter == null )
            {
                // A DataView wrapper is resolved to its wrapped object's simple name, and the
                // presenter is cached under that name.
                if(objectClass.equals("DataView"))
                    objectClass = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
                // A name with no case leaves presenter null, and that null is cached and returned.
                switch (objectClass){
                    case "FilmMenu":
                        presenter = new FilmMenuPresenter();
                        break;
                    case "Categorie":
                        presenter = new EpgCategoriesPresenter();
                        break;
                    case "Episode":
                        presenter = new EpisodePresenter();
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
