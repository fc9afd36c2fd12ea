/*
 * Shows items in a four-column vertical grid: setupFragment, run from onCreate, installs a
 * CustomGridPresenter and a DataObjectAdapter whose presenters ResultPresenterSelector chooses for
 * each item, and setData replaces the grid's contents. CustomGridPresenter restyles the grid view
 * on each bind and publishes it in vg.
 */
package ag.a24h.general.search;

import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * A {@link VerticalGridSupportFragment} that renders a grid of Items.
 *
 */
public class GridResultFragment extends VerticalGridSupportFragment {
    private static final int NUM_COLUMNS = 4;
    private static final String TAG = GridResultFragment.class.getName();
    private DataObjectAdapter mAdapter;
    /**
     * Set only once the grid presenter binds, so it is null until then; it then points at the most
     * recently bound grid view.
     */
    public VerticalGridView vg;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Runs before the view is created, so the grid presenter and adapter are already in place
        // when the grid is built.
        setupFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A flag value of 0 turns off every title view component.
        getTitleViewAdapter().updateComponentsVisibility(0);
    }



    /**
     * Relies on onCreate having run, since mAdapter is created there.
     */
    public void setData(DataObject[] newData){
        mAdapter.setDataIndex(newData);
    }

    private void setupFragment() {

        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        gridPresenter.setShadowEnabled(true);
        setGridPresenter(gridPresenter);

        mAdapter = new DataObjectAdapter(new ResultPresenterSelector());
        setAdapter(mAdapter);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        protected ViewHolder mGridViewHolder;

        CustomGridPresenter(){
            // No zoom on focus and no dimming of unfocused items.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            super.onBindViewHolder(holder, item);
            // The holder is stored on each bind, replacing any earlier one.
            mGridViewHolder = (ViewHolder)holder;

            vg = mGridViewHolder.getGridView();

            vg.setGravity(Gravity.START);
            vg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vg.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            vg.getLayoutParams().height =  ViewGroup.LayoutParams.MATCH_PARENT;
            vg.setHorizontalSpacing(GlobalVar.scaleVal(20));
            vg.setVerticalSpacing( GlobalVar.scaleVal(20));
            vg.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
        }
    }
}
