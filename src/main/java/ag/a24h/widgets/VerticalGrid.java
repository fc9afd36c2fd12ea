/*
 * A single-column Leanback grid fragment whose rows are drawn by a presenter chosen from each
 * item's model type. In onCreate it installs a DataObjectAdapter backed by CardPresenterSelector
 * and a CustomGridPresenter with shadows off. When that presenter initialises its view holder, it
 * stores the inner VerticalGridView in this fragment's field, and getVerticalGridView and
 * setSelectedPositionQuikc read that field. The field stays null until the grid view holder has
 * been initialised.
 */
package ag.a24h.widgets;

import ag.a24h.general.RowsetsIconPresenter;
import ag.a24h.general.RowsetsPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.a24h.widgets.presenter.SchedulePresenter;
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

public class VerticalGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }


    /**
     * Moves the selection only when the grid view exists and already has an adapter, so a call
     * made before the view is built does nothing.
     */
    public void setSelectedPositionQuikc(int position) {
        if ((verticalGridView != null) && (verticalGridView.getAdapter() != null))
            verticalGridView.setSelectedPosition(position);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Passing 0 clears every visibility flag, so no title view components are shown above the
        // grid.
        getTitleViewAdapter().updateComponentsVisibility(0);

    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));

        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        // Runs during onCreate, before the view exists, so the grid is built with the single
        // column.
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // Turns off focus zoom and passes false for the focus dimmer, so a focused row is
            // neither scaled nor dimmed.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            // Nothing else in this file assigns the fragment's grid view field.
            verticalGridView = vh.getGridView();
            // A zero move duration makes reordered rows jump straight to their new place with no
            // animation.
            if (verticalGridView.getItemAnimator() != null)
                verticalGridView.getItemAnimator().setMoveDuration(0);
        }
    }

    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * Static, so every selector instance and every grid shares these presenters. The map is
         * keyed by simple class name.
         */
        private final static HashMap<String, Presenter> presenters = new HashMap<>();

        public CardPresenterSelector() {
        }

        @Override
        public Presenter getPresenter(Object item) {
            Presenter presenter;
            if (item == null) {
                Log.i(TAG, "getPresenter:null");
                return null;
            }
            // The cache is checked under the item's own class name. For a DataView wrapper the
            // name is then replaced by the wrapped object's class name, and the map entry is
            // written under that resolved name.
            String className = item.getClass().getSimpleName();
            presenter = presenters.get(className);
            if (presenter != null)
                return presenter;
            if (className.equals("DataView"))
                className = ((DataObjectAdapter.DataView) item).object.getClass().getSimpleName();
            // For example, a Channel item, or a DataView wrapping one, resolves to "Channel" and
            // gets an EpgChannelPresenter. "RowSets" and "Rowsets" both use RowsetsPresenter.
            switch (className) {
                case "Categorie":
                    presenter = new EpgCategoriesPresenter();
                    break;
                case "RowSets":
                case "Rowsets":
                    presenter = new RowsetsPresenter();
                    break;
                case "RowSetsIcon":
                    presenter = new RowsetsIconPresenter();
                    break;
                case "Channel":
                    presenter = new EpgChannelPresenter();
                    break;
                case "Schedule":
                    presenter = new SchedulePresenter();
                    break;
                case "DayArchive":
                    presenter = new EpgDayPresenter();
                    break;
                default:
                    // Unknown types store null. Because get then returns null again, the switch
                    // runs on every later lookup for that type.
                    presenter = null;
                    break;
            }
            presenters.put(className, presenter);

            return presenter;
        }
    }

}
