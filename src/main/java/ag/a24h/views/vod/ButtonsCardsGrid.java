/*
 * A single-column leanback vertical grid fragment of menu buttons, with its title area hidden.
 * setupFragment, run from onCreate, installs a DataObjectAdapter whose selector returns a
 * FilmMenuPresenter for every item class. It also installs a custom grid presenter without zoom or
 * shadow. When that presenter initialises the grid view holder, it stores the VerticalGridView in
 * the fragment and sets spacing and focus alignment on it.
 */
package ag.a24h.views.vod;

import ag.a24h.views.vod.presenters.FilmMenuPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.HashMap;

public class ButtonsCardsGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";
    /**
     * Stays null until CustomGridPresenter.initializeGridViewHolder runs, so getVerticalGridView
     * returns null before the grid view exists.
     */
    private VerticalGridView verticalGridView;

    public ButtonsCardsGrid() {
    }

    public VerticalGridView getVerticalGridView() {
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
        // Passing 0 turns off all title view components (title, badge, search orb).
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();

        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        // One column makes the grid behave as a vertical list of buttons.
        gridPresenter.setNumberOfColumns(1);
    }

    static class CardPresenterSelector extends PresenterSelector {
        private final static String TAG = "CardPresenterSelector";
        /**
         * Static, so every instance of the selector shares one presenter per item class simple
         * name, created on first request.
         */
        private final static HashMap<String, Presenter> presenters = new HashMap<>();


        @Override
        public Presenter getPresenter(Object item) {

            if (item == null) {
                Log.i(TAG,"getPresenter:"+"null");
                return null;
            }
            String objectClass = item.getClass().getSimpleName();
            Log.i(TAG, "!objectClass:" + objectClass);

            // Whatever the item class, a miss creates a FilmMenuPresenter, so every non-null item
            // ends up with the same kind of presenter.
            Presenter presenter = presenters.get(objectClass);

            if (presenter == null) {

                presenter = new FilmMenuPresenter();
                presenters.put(objectClass, presenter);

                Log.i(TAG, "objectClass:" + objectClass+" -- OK");
            }

            return presenter;
        }
    }

    /**
     * An inner class rather than a static one, because it writes the enclosing fragment's
     * verticalGridView field.
     */
    class CustomGridPresenter extends VerticalGridPresenter {

        CustomGridPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
            super.initializeGridViewHolder(vh);

            // Captures the grid view when the holder is built, so the fragment can expose it for
            // selection and key handling.
            verticalGridView = vh.getGridView();

            verticalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
            verticalGridView.setWindowAlignmentOffset(0);
            verticalGridView.setFocusDrawingOrderEnabled(false);

            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(20));

            // These final settings win over the earlier alignment calls: the focused row is kept
            // at scaleVal(85) pixels below the top edge, with no percentage offset.
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(85));
            verticalGridView.setWindowAlignmentOffsetPercent(0);
            verticalGridView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);

        }

    }


}
