/*
 * Leanback single-column grid fragment for the schedule entries on the program card. It is built
 * like the channel grid: onCreate sets a DataObjectAdapter with a class-name presenter selector,
 * and the custom grid presenter captures the grid view and sets its alignment. Its selector maps
 * only Schedule items to a presenter.
 */
package ag.a24h.views;

import ag.a24h.views.presenters.SchedulePresenter;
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

public class ProgramCardScheduleGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";

    /**
     * Null until initializeGridViewHolder runs; the host activity reads it through
     * getVerticalGridView to select and focus rows.
     */
    private VerticalGridView verticalGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides every component of the fragment's title view.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    /**
     * Runs from onCreate so the adapter is ready before the host activity calls setData on it.
     */
    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new CustomGridPresenter();
        PresenterSelector selector = new CardPresenterSelector();
        setAdapter(new DataObjectAdapter(selector));
        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // No zoom on focus and no dimming of unfocused rows.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);

            verticalGridView = vh.getGridView();

            // The values in effect are the last ones set: 20 scaled spacing and a 85 scaled offset
            // from the high edge at 0 percent.
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);

            verticalGridView.setWindowAlignmentOffset(0);
            verticalGridView.setFocusDrawingOrderEnabled(false);

            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(20));

            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(85));
            verticalGridView.setWindowAlignmentOffsetPercent(0);
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        }
    }


    /**
     * Caches presenters by class simple name in a static map. DataView wrappers are resolved to
     * their inner object's class name before choosing.
     */
    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";

        private static final HashMap<String, Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object o) {
            if (o == null) {
                Log.i(TAG, "getPresenter:null");
                return null;
            }
            String objectClass = o.getClass().getSimpleName();
            Log.i(TAG, "objectClass:" + objectClass);
            Presenter presenter = presenters.get(objectClass);
            if (presenter == null) {
                String classText = objectClass;
                if (objectClass.equals("DataView")) {
                    DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView) o;
                    classText = dataView.object.getClass().getSimpleName();
                }
                // Schedule is the only mapped class; for any other, a null presenter is cached and
                // returned.
                if ("Schedule".equals(classText)) {
                    presenter = new SchedulePresenter();
                }
                presenters.put(classText, presenter);
            }
            return presenter;
        }
    }

}
