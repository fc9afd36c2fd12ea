/*
 * Shows DataObject items in a six-column leanback vertical grid. onCreate builds the grid
 * presenter and a DataObjectAdapter whose GeneralPresenterSelector picks a presenter for each
 * item, and setData then replaces the adapter's contents. Each time the grid presenter binds, it
 * applies size, spacing and alignment to the grid view again and stores that view in vg.
 */
package ag.a24h.general;

import ag.a24h.general.presenter.GeneralPresenterSelector;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class GridFragment extends VerticalGridSupportFragment {
    private static final String TAG = "CollectionFragment";
    private static final int NUM_COLUMNS = 6;

    /**
     * Grid view from the most recent bind of CustomGridPresenter; it stays null until the grid has
     * been bound.
     */
    public VerticalGridView vg;

    /**
     * Created in setupFragment during onCreate. setData dereferences it, so setData must not be
     * called before onCreate.
     */
    private DataObjectAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the grid presenter and adapter exist before the fragment
        // creates its view.
        setupFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated, because the title view adapter is only available once
        // the view exists.
        getTitleViewAdapter().updateComponentsVisibility(View.VISIBLE);
    }
    public void setData(DataObject[] objects){
        // The whole index is replaced by the given array on each call rather than appended to.
        mAdapter.setDataIndex(objects);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);
        gridPresenter.setShadowEnabled(true);
        setGridPresenter(gridPresenter);


        mAdapter = new DataObjectAdapter(new GeneralPresenterSelector());
        setAdapter(mAdapter);
    }

    /**
     * Grid presenter with no focus zoom and no focus dimming, the two values passed to the super
     * constructor.
     */
    class CustomGridPresenter extends VerticalGridPresenter {
        protected ViewHolder mGridViewHolder;

        CustomGridPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            super.onBindViewHolder(holder,item);
            // The cast holds because VerticalGridPresenter binds its own ViewHolder type.
            mGridViewHolder = (ViewHolder) holder;
            vg = mGridViewHolder.getGridView();

            vg.setGravity(GravityCompat.START);
            vg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            vg.setHorizontalSpacing(GlobalVar.scaleVal(20));
            vg.setVerticalSpacing(GlobalVar.scaleVal(20));
            // High-edge alignment with a key line at 0 px and 0 percent sets where the focused row
            // settles as the grid scrolls.
            vg.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
            vg.setWindowAlignmentOffset(GlobalVar.scaleVal(0));
            vg.setWindowAlignmentOffsetPercent(0);

        }
    }

}
