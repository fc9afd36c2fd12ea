/*
 * Shows a single content row as a full-screen grid in GridFragment. The row id comes from a
 * Destination extra of type row or rowset, otherwise from the intent action, and can later be
 * replaced by a WAMP grid_id message; a reload event loads the stored id again. initFragment
 * installs the fragment, sends select_object for each selected item, and loads data by
 * content_type (promotion, channel, history or content) into setData, changing the grid's padding
 * and alignment for channels and contents. Every network error is reported through the global
 * error handler with code 2.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Promotion;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.service.WAMPClient;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class GridActivity extends EventsActivity {
    /**
     * Current row id, reused by reload and by grid_id messages.
     */
    protected String rowId = "";
    protected GridFragment gridFragment;

    @Override
    public void call(String event, long id, JObject data) {
        super.call(event, id, data);
        if ("reload".equals(event))
            loadData();
    }

    @Override
    protected void wamp(WAMPClient.WAMPObject data) {
        super.wamp(data);

        if ("grid_id".equals(data.type)) {
            // The message value becomes the new row id and is loaded right away.
            rowId = data.value;
            loadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid);

        gridFragment = new GridFragment();

        Destination destination = (Destination) getIntent().getSerializableExtra("destination");

        if (destination == null) {
            // With no destination the intent action is the row id; a null action loads nothing.
            rowId = getIntent().getAction();
            if (rowId != null) {
                loadData();
            }
        } else {
            switch (destination.type) {
                case "row":
                    // Only this path sets the row title on screen.
                    rowId = destination.getStringId();
                    RowSetsDetail.Row.load(destination.getStringId(), new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row row) {
                            TextView title = findViewById(R.id.rowTitle);
                            title.setText(row.title);

                            initFragment(row);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 2L);
                        }
                    });
                    break;
                case "rowset":
                    // A rowset id is loaded through RowSets.load, without setting the title.
                    rowId = destination.getStringId();
                    loadDataRowset();
                    break;
            }
        }
    }

    /**
     * Loads the row stored in rowId and builds the grid from it; used by reload, grid_id and the
     * action path.
     */
    private void loadData() {
        // делаем загрузку данных из сети
        RowSetsDetail.Row.load(rowId, new RowSetsDetail.Row.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row row) {
                initFragment(row);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    /**
     * Loads rowId as a rowset and shows only its first row, so the rowset must hold at least one
     * row.
     */
    private void loadDataRowset() {
        // делаем загрузку данных из сети
        RowSets.load(rowId, new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail data) {
                initFragment(data.rows[0]);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
            }
        });
    }

    /**
     * Each call reinstalls the same GridFragment and its listener, so a reload swaps in the new
     * data without a new fragment.
     */
    private void initFragment(RowSetsDetail.Row row) {
        action("show_main_loader", 0L);

        gridFragment.setOnItemViewSelectedListener((itemViewHolder, o, rowViewHolder,  row1) -> {
            // Selected items are DataView wrappers; the wrapped object is what select_object
            // carries.
            action("select_object", 0L, ((DataObjectAdapter.DataView)o).object);
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, gridFragment).commitAllowingStateLoss();

        // Any other content_type installs the empty grid but loads no data.
        switch (row.content_type) {
            case "promotion":
                row.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowPromotion data) {
                        gridFragment.setData(data.promotions);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
                break;
            case "channel":
                row.loadChannels(new RowSetsDetail.Row.RowChannels.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowChannels data) {
                        // pad the grid with ten empty channels
                        int len = data.channels.length + 10;
                        Channel[] channels = new Channel[len];
                        // Real channels come first: 12 loaded channels give an array of 22 whose
                        // last 10 are default Channel objects.
                        System.arraycopy(data.channels, 0, channels, 0, data.channels.length);

                        for (int i = data.channels.length; i < len; i++) {
                            channels[i] = new Channel();
                        }

                        // Channel grids get a scaled alignment offset and top padding of 52 and
                        // bottom padding of 720, are stretched to fill the parent and brought to
                        // the front before data is set.
                        gridFragment.vg.setWindowAlignmentOffset(GlobalVar.scaleVal(52));
                        gridFragment.vg.setPadding(0, GlobalVar.scaleVal(52), 0, GlobalVar.scaleVal(720));
                        gridFragment.vg.setGravity(Gravity.START);
                        gridFragment.vg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        gridFragment.vg.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                        gridFragment.vg.bringToFront();
                        gridFragment.setData(channels);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
                break;
            case "history":
                row.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowHistory data) {
                        gridFragment.setData(data.histories);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
                break;
            case "content":
                row.loadContent(new RowSetsDetail.Row.RowContent.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowContent data) {
                        // An empty favorite row is given one default Content so the grid still has
                        // a cell to show.
                        if(data.contents.length == 0 && "favorite".equals(row.row_type)){
                            data.contents = new Content[]{new Content()};
                        }

                        gridFragment.setData(data.contents);
                        // Contents use an alignment offset and top padding of 127 instead of 52,
                        // applied after the data is set.
                        gridFragment.vg.setWindowAlignmentOffset(GlobalVar.scaleVal(127));
                        gridFragment.vg.setPadding(0, GlobalVar.scaleVal(127), 0, GlobalVar.scaleVal(720));
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
                break;
        }

    }
}
