/*
 * Configures leanback list rows whose layout is keyed by one width value given at construction.
 * Each row gets a HomeHeaderPresenter header, no shadow, scaled item spacing and a minimum height
 * picked from a fixed set of widths. A non-zero width also sets the window alignment offset.
 * Callers can reach the installed header presenter through getHomeHeaderPresenter.
 */
package ag.a24h.general.presenter.row;

import ag.common.tools.GlobalVar;

import android.util.Log;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * the line presenter for row view
 */
public class ChannelRowPresenter extends ListRowPresenter {
    private static final String TAG = ChannelRowPresenter.class.getCanonicalName();
    /**
     * Used both as the key of the minimum-height switch and as the alignment offset; 0 skips the
     * alignment step.
     */
    protected final int nWidth;

    public HomeHeaderPresenter getHomeHeaderPresenter() {
        return homeHeaderPresenter;
    }
    private final HomeHeaderPresenter homeHeaderPresenter;
    public ChannelRowPresenter(int aspectWidth) {
        // Zoom factor 0 and false turn off focus zoom and the focus dimmer in ListRowPresenter.
        super(0, false);

        nWidth = aspectWidth;
        homeHeaderPresenter = new HomeHeaderPresenter();
        setHeaderPresenter( homeHeaderPresenter);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        // Set before the superclass initializes the holder, so it is already in effect there.
        setShadowEnabled(false);
        super.initializeRowViewHolder(holder);
        final ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) holder;
        setShadowEnabled(false);
        final HorizontalGridView grid = viewHolder.getGridView();
        grid.setHorizontalSpacing(GlobalVar.scaleVal(10));

        // minimum row height depends on the item width
        switch (nWidth) {
            // Widths outside these cases, such as 0 or 150, leave the minimum height unchanged;
            // for example, 208 yields scaleVal(137+54), that is scaleVal(191).
            case 208:
                grid.setMinimumHeight(GlobalVar.scaleVal(137+54));
                break;
            case 242:
                grid.setMinimumHeight(GlobalVar.scaleVal(170));
                break;
            case 166:
                grid.setMinimumHeight(GlobalVar.scaleVal(84));
                break;
            case 170:
                grid.setMinimumHeight(GlobalVar.scaleVal(233));
                break;
            case 240:
                grid.setMinimumHeight(GlobalVar.scaleVal(167));
                break;
            case 188:
                grid.setMinimumHeight(GlobalVar.scaleVal(314));
                break;

        }

        // The listener only logs focus changes.
        grid.setOnFocusChangeListener((v, hasFocus) -> {
            Log.i(TAG, "setOnFocusChangeListener:" + hasFocus);
        });
        // Places the grid's alignment keyline at scaleVal(nWidth) from the start, with percent 0
        // adding nothing, and uses high-edge alignment; for example, nWidth 240 gives an offset of
        // scaleVal(240).
        if (nWidth != 0) {
            grid.setWindowAlignment(
                    HorizontalGridView.WINDOW_ALIGN_HIGH_EDGE);
            grid.setWindowAlignmentOffset(GlobalVar.scaleVal(nWidth));

            grid.setWindowAlignmentOffsetPercent(
                    0);
            Log.i(TAG,"getWindowAlignmentOffset:width   " + nWidth);
            Log.i(TAG,"getWindowAlignmentOffsetPercent:" + grid.getWindowAlignmentOffsetPercent());
            Log.i(TAG,"getWindowAlignmentOffset:" + grid.getWindowAlignmentOffset());

        }
    }
}
