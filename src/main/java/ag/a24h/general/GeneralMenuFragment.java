/*
 * Shows a compact icon column for the same row sets the menu dialog lists, and highlights the page
 * held by GeneralMenuDialog. Loading starts 100 ms after the view is created and is wrapped in
 * show_main_loader and hide_main_loader actions. Each row is turned into its icon form. The
 * general_change_page event redraws the highlight, and main_menu_show hides or reveals the whole
 * view after a delay.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GeneralMenuFragment extends Base24hFragment {
    private final static String TAG = GeneralMenuFragment.class.getSimpleName();
    private VerticalGrid verticalGrid;
    /**
     * Icon forms that line up by index with the rows returned by load.
     */
    private RowSets.RowSetsIcon[] rowsets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general_menu, container, false);
        init();
        // Список разделов загружается с небольшой задержкой
        new Handler().postDelayed(this::initRowsets, 100);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "general_change_page":
                // The grid is null until the delayed initRowsets has run.
                if (verticalGrid != null)
                    ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                break;
            case "main_menu_show":
                // A value of 1 hides the view after 250 ms, and any other value shows it again.
                new Handler().postDelayed(() -> mMainView.setVisibility(value == 1 ? View.GONE : View.VISIBLE), 250);
                break;
        }
    }

    private void initRowsets() {
        // The grid sits inside this fragment's own layout, so the child fragment manager is used.
        verticalGrid = (VerticalGrid) this.getChildFragmentManager().findFragmentById(R.id.rowsetsIconList);
        Log.i(TAG, "show_main_loader:fragment");
        action("show_main_loader", 0L);
        RowSets.load(new RowSets.Loader() {
            @Override
            public void onLoad(RowSets[] rows) {
                // Element i is the icon of row i, and the array has the same length as rows.
                rowsets = new RowSets.RowSetsIcon[rows.length];
                int i = 0;
                for (RowSets rowset : rows)
                    rowsets[i++] = rowset.getIcon();
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(rowsets);
                i = 0;
                // Matches each icon's id against the dialog's current page. If nothing matches, no
                // selection or focus change happens.
                for (RowSets rowset : rowsets) {
                    if (GeneralMenuDialog.getCurrentPage() != null && GeneralMenuDialog.getCurrentPage().equals(rowset.getStringId())) {
                        verticalGrid.setSelectedPosition(i);
                        verticalGrid.getVerticalGridView().requestFocus();
                        break;
                    }
                    i++;
                }
                Log.i(TAG,"show_main_loader:hide");
                action("hide_main_loader", 0L);
            }

            @Override
            public void onError(int errNum, Message err) {
                // The loader is hidden even on failure, and the old rowsets are kept.
                GlobalVar.GlobalVars().error(err, 2L);
                action("hide_main_loader", 0L);
                Log.i(TAG,"show_main_loader:error");
            }
        });
    }
}
