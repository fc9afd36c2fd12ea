/*
 * Opens a rowset page described by the Destination in the intent's "destination" extra. For type
 * "rowset" it loads the whole rowset and shows its title. For type "row" it loads a single row and
 * wraps it in a new RowSetsDetail. Both paths end in initFragment, which passes the result to a
 * GeneralContentFragment and places it in main_container. Any other type loads nothing and leaves
 * the container empty.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.general.presenter.row.HomeHeaderPresenter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.widget.TextView;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

public class RowsetActivity extends EventsActivity {
    /**
     * Created once in onCreate and reused: initFragment puts this same instance into
     * main_container.
     */
    GeneralContentFragment generalContentFragments;

    private Destination destination;
    /**
     * Only the load callbacks set this field, and they set it before calling initFragment, so it
     * is non-null there.
     */
    private RowSetsDetail rowsets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rowset);
        generalContentFragments = new GeneralContentFragment();
        // The intent must carry this extra. Without it destination is null and the switch below
        // throws.
        destination = (Destination) getIntent().getSerializableExtra("destination");
        switch (destination.type){
            case "rowset":
                loadData();
                break;
            case "row":
                // Only the rows array of this bare RowSetsDetail is filled, with the one loaded
                // row, so the fragment receives a rowset holding a single row and no title.
                rowsets = new RowSetsDetail();
                ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
                presenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());
                RowSetsDetail.Row.load(destination.getStringId(), new RowSetsDetail.Row.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row detail) {
                        rowsets.rows = new RowSetsDetail.Row[]{detail};
                        initFragment();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // On failure nothing is placed in the container. The error goes to
                        // GlobalVar with the value 2.
                        GlobalVar.GlobalVars().error(message, 2);
                    }
                });
                break;
        }


    }

    @Override
    public void call(String action, long id, JObject obj) {
        super.call(action, id, obj);
    }
    private void loadData() {
        RowSets.load(destination.getStringId(), new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail detail) {
                rowsets = detail;
                // Only the rowset path sets rowTitle, so a single row keeps the layout's default
                // text.
                TextView title = findViewById(R.id.rowTitle);
                title.setText(detail.title);
                initFragment();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }
    private void initFragment() {
        // Fires "show_main_loader" through the activity's action before the fragment is swapped
        // in.
        action("show_main_loader", 0);
        generalContentFragments.setRowset(rowsets);
        // commitAllowingStateLoss is used because this runs from a load callback that can arrive
        // after the activity has saved its state, where a plain commit would throw
        // IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, generalContentFragments).commitAllowingStateLoss();
    }

    /**
     * Row presenter with no focus zoom and no dimming that lays out each list row as three rows of
     * items.
     */
    class CommonListRowPresenter extends ListRowPresenter {

        CommonListRowPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
            setHeaderPresenter(new HomeHeaderPresenter());
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder rowViewHolder) {
            // This is set before the super call because the super call reads the shadow setting
            // when it prepares the row's shadow support.
            setShadowEnabled(true);
            super.initializeRowViewHolder(rowViewHolder);
            ListRowPresenter.ViewHolder lp = (ListRowPresenter.ViewHolder) rowViewHolder;
            lp.getGridView().setNumRows(3);
            lp.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(5));
            lp.getGridView().setVerticalSpacing(GlobalVar.scaleVal(5));
        }
    }
}
