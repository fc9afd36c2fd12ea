/*
 * Shows search results as a two-column Leanback vertical grid whose cards come from a
 * DataObjectAdapter driven by CardPresenterSelector. Setup runs in onCreate, before the base
 * fragment builds its views, so the adapter and the custom grid presenter are in place when the
 * grid is created. If the launching intent carries a "search_text" extra, that text is broadcast
 * as a "searchText" action through GlobalVar, wrapped in a Name with id 0. Once the view exists,
 * the title view components are made visible.
 */
package ag.a24h.search;

import ag.a24h.api.models.system.Name;
import ag.a24h.home.CardPresenterSelector;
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

public class SearchViewFragment extends VerticalGridSupportFragment {
    private static final String TAG = "SearchViewFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so that the title view adapter already exists.
        getTitleViewAdapter().updateComponentsVisibility(View.VISIBLE);
    }

    private void setupFragment() {
        CustomGridPresenter gridPresenter = new CustomGridPresenter();

        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenterSelector());
        setAdapter(adapter);
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setKeepChildForeground(true);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(2);
        // Without the extra nothing is broadcast, and the grid keeps the adapter it was given,
        // which starts with no items.
        if (getActivity().getIntent().getStringExtra("search_text") != null) {
            GlobalVar.GlobalVars().action("searchText", 0, new Name(0,getActivity().getIntent().getStringExtra("search_text")));
        }
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // No zoom on focus and no focus dimmer, so cards keep their size and brightness when
            // selected.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
        }
        @Override
        public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
            super.onBindViewHolder(vh, item);
            VerticalGridView grid = ((ViewHolder)vh).getGridView();
            grid.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            grid.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            grid.setGravity(Gravity.LEFT);
            grid.setFocusDrawingOrderEnabled(false);
            grid.setVerticalSpacing(GlobalVar.scaleVal(12));
            grid.setHorizontalSpacing( 30);
        }
    }

}
