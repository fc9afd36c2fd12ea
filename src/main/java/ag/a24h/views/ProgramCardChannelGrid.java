/*
 * Leanback single-column grid fragment for the channel list on the program card. onCreate sets a
 * DataObjectAdapter whose presenter selector picks a presenter by the item's class name. The
 * custom grid presenter captures the grid view when it builds the view holder, and sets spacing
 * and alignment there. The host activity fills the adapter and selects rows through it.
 */
package ag.a24h.views;

import ag.a24h.views.presenters.ChannelPresenter;
import ag.a24h.views.presenters.SchedulePresenter;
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

public class ProgramCardChannelGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";

    /**
     * Null until the grid presenter builds its view holder; set in initializeGridViewHolder.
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
     * Runs from onCreate, so the adapter exists before the host activity's setup and data reach it
     * through getAdapter.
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
            // ZOOM_FACTOR_NONE turns off zoom on focus, and false turns off dimming of unfocused
            // rows.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);

            verticalGridView = vh.getGridView();

            // Later calls replace earlier ones, so the settings in effect are 10 scaled spacing, a
            // 25 scaled offset at 0 percent from the high edge, and no focus drawing order.
            verticalGridView.setVerticalSpacing(GlobalVar.scaleVal(10));
            verticalGridView.setFocusDrawingOrderEnabled(false);
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(50));
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
            verticalGridView.setWindowAlignmentOffset(0);
            verticalGridView.setFocusDrawingOrderEnabled(false);
            verticalGridView.setWindowAlignmentOffset(GlobalVar.scaleVal(25));
            verticalGridView.setWindowAlignmentOffsetPercent(0);
            verticalGridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        }
    }

    /**
     * Picks a presenter by class simple name and caches it in a static map shared by every
     * instance of this selector. Lookup first uses the item's own class name. On a miss, a
     * DataView item is resolved to its wrapped object's class, and the result is stored under that
     * resolved name.
     */
    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";

        private static final HashMap<String, Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object o) {
            // A null item gets no presenter.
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
                // Only these four class names get a presenter. Any other name leaves presenter
                // null, and that null is cached and returned.
                switch (classText) {
                    case "DayArchive":
                        presenter = new EpgDayPresenter();
                        break;
                    case "Categorie":
                        presenter = new EpgCategoriesPresenter();
                        break;
                    case "Channel":
                        presenter = new ChannelPresenter();
                        break;
                    case "Schedule":
                        presenter = new SchedulePresenter();
                        break;
                }
                presenters.put(classText, presenter);
            }
            return presenter;
        }
    }

}
