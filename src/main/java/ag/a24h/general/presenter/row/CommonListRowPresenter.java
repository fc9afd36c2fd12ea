/*
 * Presents generic leanback list rows with their own HomeHeaderPresenter, no focus zoom, dimmer or
 * shadow, and an equal scaled spacing of 10 both horizontally and vertically between items.
 */
package ag.a24h.general.presenter.row;

import ag.common.tools.GlobalVar;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * the line presenter for row view
 */
public class CommonListRowPresenter extends ListRowPresenter {
    private final HomeHeaderPresenter homeHeaderPresenter;
    /**
     * Exposes the header presenter that binds this row's titles.
     */
    public HomeHeaderPresenter getHomeHeaderPresenter() {
        return homeHeaderPresenter;
    }

    public CommonListRowPresenter() {
        super(0, false);

        homeHeaderPresenter = new HomeHeaderPresenter();
        setHeaderPresenter( homeHeaderPresenter);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        // Set before the superclass initializes the holder, so it is already in effect there.
        setShadowEnabled(false);
        super.initializeRowViewHolder(holder);
        final ViewHolder viewHolder = (ViewHolder) holder;

        final HorizontalGridView grid = viewHolder.getGridView();
        grid.setHorizontalSpacing(GlobalVar.scaleVal(10));
        grid.setVerticalSpacing(GlobalVar.scaleVal(10));

    }
}
