/*
 * Builds a vertical list of horizontal rows from a RowSets source and keeps the grid's scroll
 * position, fading and header margins in step with the current selection. loadData uses an
 * already-detailed RowSetsDetail directly or loads one, then showData makes one ListRow subclass
 * per row and posts loadRow to fill each row's DataObjectAdapter asynchronously. The row's class
 * decides which presenter the ClassPresenterSelector uses, so the template picks the row class in
 * showData. Selection changes set window alignment on the shared grid vg according to the selected
 * object's class and publish "select_left" and "select_object" actions. setRowset, and optionally
 * setPresenterSelectorLocal, take effect only if called before onActivityCreated, where the
 * selector is built and data is loaded.
 */
package ag.a24h.general;

import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Promotion;
import ag.a24h.common.AtvFragment;
import ag.a24h.general.presenter.GeneralPresenterSelector;
import ag.a24h.general.presenter.row.ChannelRowPresenter;
import ag.a24h.general.presenter.row.CommonListRowPresenter;
import ag.a24h.home.HomeAtvFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.leanback.R;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GeneralContentFragment extends AtvFragment {
    private static final String TAG = GeneralContentFragment.class.getCanonicalName();
    /**
     * Maps each row class to its row presenter; when injected through setPresenterSelectorLocal
     * before onActivityCreated, the default mapping is not built.
     */
    private ClassPresenterSelector mPresenterSelector;
    /**
     * Outer adapter holding one row per RowSetsDetail.Row plus a trailing filler row; recreated in
     * setupUIElements and cleared and refilled by each showData.
     */
    private ArrayObjectAdapter mAdapter;
    /**
     * Card presenter selector shared by every per-row DataObjectAdapter created in showData.
     */
    private GeneralPresenterSelector cardPresenterSelector;
    /**
     * Data source for the rows; while null, loadData returns without building anything.
     */
    private RowSets rowset;
    /**
     * Assigned at the end of onActivityCreated, after the selection listener that reads it has
     * been registered.
     */
    private VerticalGridView vg;
    /**
     * The row whose template is "promo-bg"; it is kept out of the grid and sent with the
     * "promo_bg" action. With several such rows the last one wins, and showData does not clear it.
     */
    private RowSetsDetail.Row mainRow;

    public void setRowset(RowSets rowset) {
        this.rowset = rowset;
    }

    public RowSets getRowset() {
        return rowset;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        // Clears any padding the base view carries.
        if( mMainView != null ) mMainView.setPadding( 0, 0, 0, 0);
        return mMainView;
    }

    public void setPresenterSelectorLocal(ClassPresenterSelector mPresenterSelector) {
        this.mPresenterSelector = mPresenterSelector;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        // Default mapping: plain ListRow gets CommonListRowPresenter, and each marker row class
        // gets a ChannelRowPresenter built with its own constant (166 for channels, 242 for
        // history, and so on).
        if( mPresenterSelector == null ) {
            mPresenterSelector = new ClassPresenterSelector();
            mPresenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());
            mPresenterSelector.addClassPresenter(ChannelsRow.class, new ChannelRowPresenter(166));
            mPresenterSelector.addClassPresenter(HistoryRow.class, new ChannelRowPresenter(242));
            mPresenterSelector.addClassPresenter(ContentVerticalRow.class, new ChannelRowPresenter(170));
            mPresenterSelector.addClassPresenter(CollectionVerticalRow.class, new ChannelRowPresenter(240));
            mPresenterSelector.addClassPresenter(Collection.class, new ChannelRowPresenter(240));
            mPresenterSelector.addClassPresenter(ContentHorisontalRow.class, new ChannelRowPresenter(208));
            mPresenterSelector.addClassPresenter(PromoBgVerticalRow.class, new ChannelRowPresenter(188));
        }
        // Order matters: setupUIElements creates mAdapter, which loadData then fills and passes to
        // setAdapter.
        setupUIElements();
        loadData();
        setOnItemViewSelectedListener( (OnItemViewSelectedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            if( item != null ) {
                // Identity test: select_left is 1 only when the selected card is the first item of
                // its row.
                Object it0 = ((ListRow)row).getAdapter().get( 0 );
                GlobalVar.GlobalVars().action( "select_left", it0 == item ? 1 : 0);
                DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView)item;

                DataObject otem = dw.object;
                // select_object carries 1 when the selected row has the same id as the first row
                // of the outer adapter, otherwise 0, along with the selected data object.
                action( "select_object", row.getId() == ((ListRow)getAdapter().get( 0 )).getId() ? 1 : 0, otem );
                // The switch keys on the exact simple class name, so a subclass with another name
                // falls into the default case.
                String className = otem.getClass().getSimpleName();
                Log.i(TAG, "className:"+className);
                // Each case places the selected row with a scaled pixel offset; for a Channel card
                // the percent is 50 and the offset is GlobalVar.scaleVal(114).
                vg.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
                switch (className) {
                    case "Channel":
                        vg.setWindowAlignmentOffsetPercent(50);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(114));
                        break;
                    case "History":
                        vg.setWindowAlignmentOffsetPercent(50);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(170));
                        break;
                    case "ContentVertical":
                    case "Content":
                        vg.setWindowAlignmentOffsetPercent(50);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(188));
                        break;
                    case "ContentHorizontal":
                        vg.setWindowAlignmentOffsetPercent(50);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(155));
                        break;
                    case "Promotion":
                        vg.setWindowAlignmentOffsetPercent(50);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(130));
                        break;
                    case "PromotionPromoWide":{
                        // The previous percent is read before it is overwritten; it is non-zero
                        // when the selection arrives from a row handled by another case.
                        float offs = vg.getWindowAlignmentOffsetPercent();
                        vg.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
                        vg.setWindowAlignmentOffset(0);
                        vg.setWindowAlignmentOffsetPercent(50);
                        Log.i(TAG, "setWindowAlignmentOffsetPercent:" + offs);
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(199));
                        vg.setWindowAlignmentOffsetPercent(0);
                        // Coming from another case, the grid jumps to position 3, scrolls to the
                        // origin and after 50 ms returns to position 0, re-laying out with the new
                        // zero percent.
                        if( offs != 0 ) {
                            vg.scrollToPosition(3);
                            vg.scrollTo(0, 0);
                            new Handler().postDelayed(() -> {
                                vg.scrollToPosition(0);
                            }, 50);
                        }
                    } break;
                    case "PromotionCollectionV":
                        vg.setWindowAlignmentOffsetPercent(50);
                        // Both-edge alignment with zero offset instead of the high-edge alignment
                        // used by the other cases.
                        vg.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
                        vg.setWindowAlignmentOffset(0);
                        break;
                    // Plain DataObject instances are the blank filler created by AppendArray and
                    // by the trailing row in showData.
                    case "DataObject":
                        // placeholder cell: step back and skip the rest of the selection handling
                        setSelectedPosition( getSelectedPosition() - 1 );
                        return;
                    default:
                        // Only the pixel offset changes here; the percent keeps whatever value the
                        // previous case left.
                        vg.setWindowAlignmentOffset(GlobalVar.scaleVal(100));
                        Log.i(TAG, "className:"+className+"--error");
                        break;
                }

            }
            // Also runs for a null item; the repeated actions here are guarded so a null item
            // sends no select_object.
            if (row instanceof ListRow) {
                ListRow lst = (ListRow)row;
                if( lst.getAdapter() != null && lst.getAdapter().size() > 0) {
                    Object it0 = lst.getAdapter().get( 0 );
                    GlobalVar.GlobalVars().action( "select_left", it0 == item ? 1 : 0);
                    DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) item;
                    if( dw != null ) {
                        DataObject otem = dw.object;
                        action( "select_object", row.getId() == ((ListRow)getAdapter().get( 0 )).getId() ? 1 : 0, otem );
                    }
                    Log.i(TAG, "getChildCount:"+ getVerticalGridView().getChildCount());
                    // hideTop runs now and again after 500 ms, once the grid has settled on the
                    // new position; the delayed call checks the grid still exists.
                    hideTop(getVerticalGridView().getSelectedPosition());
                    new Handler().postDelayed(() -> {
                        if(getVerticalGridView() != null) {
                            hideTop(getVerticalGridView().getSelectedPosition());
                        }
                    }, 500);

                    // Only bound view holders are touched; the selected row's header container
                    // gets a negative bottom margin of scaleVal(16) and every other bound row gets
                    // 0.
                    for (int i = 0; i < getVerticalGridView().getAdapter().getItemCount(); i++) {
                        RecyclerView.ViewHolder viewHolder = getVerticalGridView().findViewHolderForLayoutPosition(i);
                        if( viewHolder != null ) {

                            // R here is androidx.leanback.R, so this is Leanback's row header; its
                            // grandparent must carry LinearLayout.LayoutParams or the cast below
                            // throws.
                            View view = viewHolder.itemView.findViewById(R.id.row_header);

                            if( i == getVerticalGridView().getSelectedPosition()) {
                                ((LinearLayout.LayoutParams)((ViewGroup)view.getParent().getParent()).getLayoutParams()).setMargins(0, 0, 0, -GlobalVar.scaleVal(16));
                            } else {
                                ((LinearLayout.LayoutParams)((ViewGroup)view.getParent().getParent()).getLayoutParams()).setMargins(0, 0, 0, -GlobalVar.scaleVal(0));
                            }
                        }

                    }
                }
            }
        });
        // Starts with select_left cleared before any selection event.
        GlobalVar.GlobalVars().action( "select_left", 0 );
        // Publishes this instance through the static HomeAtvFragment.self.
        HomeAtvFragment.self = this;
        vg = getVerticalGridView();
        vg.setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        Log.i(TAG, "isItemAlignmentOffsetWithPadding:"+getVerticalGridView().isItemAlignmentOffsetWithPadding());
        vg.setFocusDrawingOrderEnabled(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean onLast = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.i(TAG, "getSelectedPosition:"+getSelectedPosition());
            if(getSelectedPosition() + 2  == getVerticalGridView().getAdapter().getItemCount()) onLast = true;
        }
        if (onLast || super.dispatchKeyEvent( event )) {
            return true;
        }
        return false;
    }



    /**
     * Fades rows above pos: rows more than two above are hidden at once, the two just above
     * animate to transparent over 300 ms, and pos and below are shown. For pos 4, rows 0 and 1 go
     * to 0, rows 2 and 3 animate, rows 4 onward stay at 1.
     */
    private void hideTop(int pos) {
        Log.i(TAG, "hideTop:"+pos);
        for (int i = 0; i < getVerticalGridView().getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder viewHolder = getVerticalGridView().findViewHolderForLayoutPosition( i );
            if (viewHolder != null) {
                if( i < pos -2 ) {
                    viewHolder.itemView.setAlpha((float) 0);
                } else {
                    if( i < pos ){
                        viewHolder.itemView.animate().setDuration(300).alpha( (float) 0).start();
                    } else {
                        viewHolder.itemView.setAlpha((float) 1);
                    }
                }
                Log.i(TAG, "i:"+i+" alpha:"+viewHolder.itemView.getAlpha());
                // The final alpha is set directly: 0 for every row above pos, 1 for the rest.
                viewHolder.itemView.setAlpha(i < pos ? 0 : 1);
            }
        }
    }


    /**
     * Creates the outer adapter with the presenter selector, so mPresenterSelector must already be
     * set here.
     */
    private void setupUIElements() {
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        cardPresenterSelector = new GeneralPresenterSelector();
        setSelectedPosition(0);
    }
    @Override
    protected void onEvent(String name, long value, Intent intent){
        super.onEvent(name, value, intent);
        switch (name) {
            case "reload":
                loadData();
                break;
            case "lost_slider":
                getVerticalGridView().setSelectedPosition(0);
                getVerticalGridView().smoothScrollToPosition(0);
                setSelectedPosition(0);
                getVerticalGridView().requestFocus();
                break;
            default:
                break;
        }
    }

    /**
     * Resends the promo_bg action for mainRow, focuses the main view immediately and resets the
     * grid to the top 100 ms later.
     */
    public void active() {
        action("promo_bg", 0, mainRow);
        new Handler().postDelayed(() -> {
            getVerticalGridView().setSelectedPosition( 0 );
            getVerticalGridView().scrollToPosition(0);
            setSelectedPosition(0);
            getVerticalGridView().requestFocus();
        }, 100);

        if (mMainView != null)
            mMainView.requestFocus();
    }

    /**
     * First pass pulls the "promo-bg" row out as mainRow; the remaining rows each become one grid
     * row in their original order.
     */
    private void showData(RowSetsDetail rows) {
        mAdapter.clear();
        ArrayList<RowSetsDetail.Row> list = new ArrayList<RowSetsDetail.Row>();
        for (RowSetsDetail.Row r: rows.rows) {
            if( r.template.equals("promo-bg") ) {
                mainRow = r;
            } else {
                list.add(r);
            }
        }
        for (RowSetsDetail.Row row: list.toArray(new RowSetsDetail.Row[list.size()])) {
            Log.i(TAG, "title: "+row.title);
            DataObjectAdapter objectAdapter = new DataObjectAdapter( cardPresenterSelector );
            String name = row.title;
            if( row.template.equals("promo-bg") )
                name = null;
            // promo-wide rows get a header with a null title.
            if( row.template.equals("promo-wide") )
                name = null;
            HeaderItem headerItem = new HeaderItem(row.getId(), name);
            switch (row.template) {
                case "button":
                    // One specific row id gets a plain ListRow without a header; other "button"
                    // rows become PromoBgVerticalRow.
                    if( row.getStringId().equals( "405444305897914946" )) {
                        mAdapter.add( new ListRow(objectAdapter));
                    } else {
                        mAdapter.add(new PromoBgVerticalRow(headerItem, objectAdapter));
                    }
                    break;
                case "favorite-chan":
                case "channels":
                    mAdapter.add( new ChannelsRow(headerItem, objectAdapter));
                    break;
                case "content-h":
                    mAdapter.add( new ContentHorisontalRow(headerItem, objectAdapter));
                    break;
                case "content-v":
                case "favorite-h":
                case "favorite-v":
                    mAdapter.add( new ContentVerticalRow(headerItem, objectAdapter));
                    break;
                case "collection-v":
                    mAdapter.add( new CollectionVerticalRow(headerItem, objectAdapter));
                    break;
                case "history-h":
                    mAdapter.add( new HistoryRow(headerItem, objectAdapter));
                    break;
                // Unknown templates fall back to a plain ListRow, presented by
                // CommonListRowPresenter.
                default:
                    mAdapter.add( new ListRow(headerItem, objectAdapter));
                    break;
            }
            // Posted with zero delay so each row's items load after showData returns; the index
            // passed is always 0.
            new Handler().postDelayed(() -> {
                loadRow( 0, row, objectAdapter);
            }, 0);
        }
        // Trailing filler row with a single blank DataObject; dispatchKeyEvent stops DPAD_DOWN
        // before it.
        DataObjectAdapter objectAdapter = new DataObjectAdapter( cardPresenterSelector );
        mAdapter.add( new ListRow(objectAdapter));
        objectAdapter.setDataIndex( new DataObject[]{ new DataObject() } );
        mAdapter.notifyArrayItemRangeChanged(0, rows.rows.length);
        action("promo_bg", 0, mainRow);
    }
    /**
     * Returns quietly without an activity or rowset, leaving the adapter unset. A RowSetsDetail is
     * shown synchronously; otherwise setAdapter runs first and mAdapter fills when onLoad arrives.
     */
    private void loadData() {
        if( getActivity()== null) return;
        if( rowset == null ) return;
        if( rowset instanceof RowSetsDetail ) {
            showData((RowSetsDetail)rowset);
        } else {
            rowset.load( new RowSetsDetail.Loader() {
                @Override
                public void onLoad(RowSetsDetail page) {
                    showData(page);
                }
                @Override
                public void onError(int code, Message msg) {
                    GlobalVar.GlobalVars().error(msg, 2);
                }
            });
        }
        setAdapter(mAdapter);
    }

    /**
     * Returns a copy of res extended by 10 blank DataObject entries, for example 3 items become
     * 13; the array's runtime type is DataObject[] whatever T is.
     */
    class AppendArray <T extends DataObject> {
        T[] res;
        public T[] uppendArray( T[] res ) {
            this.res = (T[])new DataObject[res.length + 10];
            System.arraycopy(res, 0, this.res, 0, res.length);
            for( int i = res.length; i < this.res.length; i++ ) {
                this.res[i] = (T)new DataObject();
            }
            return this.res;
        }
    }
    /**
     * Fills one row by content_type; an unrecognised type leaves the row's adapter empty. Only the
     * promotion branch retries on failure.
     */
    private void loadRow( int index, RowSetsDetail.Row rowSet, DataObjectAdapter objectAdapter) {
        switch (rowSet.content_type) {
            case "promotion":
                rowSet.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowPromotion content) {
                        // collection-v promotions are padded with 10 blank PromotionCollectionV
                        // entries; 4 promotions become 14.
                        if( rowSet.template.equals("collection-v")) {
                            RowSetsDetail.Row.PromotionCollectionV[] res = new RowSetsDetail.Row.PromotionCollectionV[content.promotions.length + 10];
                            System.arraycopy(content.promotions, 0, res, 0, content.promotions.length);
                            for (int i = content.promotions.length; i < res.length; i++) {
                                res[i] = new RowSetsDetail.Row.PromotionCollectionV();
                            }
                            Log.i(TAG, "promotion:"+content.promotions.length+"   new "+res.length+" template:"+rowSet.template);
                            objectAdapter.setDataIndex(res);
                        } else
                        if( rowSet.template.equals( "button" ) && !rowSet.getStringId().equals("405444305897914946")) {
                            Promotion[] res = new Promotion[content.promotions.length + 20];
                            System.arraycopy(content.promotions, 0, res, 0, content.promotions.length);
                            for (int i = content.promotions.length; i < res.length; i++) {
                                res[i] = new Promotion();
                            }
                            Log.i(TAG, "promotion:"+content.promotions.length+"   new "+res.length+" template:"+rowSet.template);
                            objectAdapter.setDataIndex( res );
                        } else
                            objectAdapter.setDataIndex( content.promotions );
                    }
                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                        // Retries the same row every 500 ms after each error, with no limit on
                        // attempts.
                        new Handler().postDelayed(()->{loadRow(index, rowSet, objectAdapter); },500);
                    }
                });
                break;
            case "history":
                rowSet.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowHistory content) {
                        objectAdapter.setDataIndex(new AppendArray <DataObject>().uppendArray(content.histories));
                        objectAdapter.setDataIndex( content.histories );
                    }
                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;
            case "channel":
                rowSet.loadChannels(new RowSetsDetail.Row.RowChannels.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowChannels content) {
                        // Channels are padded with 7 blank Channel entries; 12 channels become 19.
                        Channel[] res = new Channel[content.channels.length + 7];
                        System.arraycopy(content.channels, 0, res, 0, content.channels.length);
                        for( int i = content.channels.length; i < res.length; i++ ) {
                            res[i] = new Channel();
                        }
                        Log.i(TAG, "channels:"+res.length);
                        objectAdapter.setDataIndex(res);
                    }
                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;
            case "content":
                rowSet.loadContent(new RowSetsDetail.Row.RowContent.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowContent content) {
                        // An empty favorite row is given one blank Content with id "0" instead of
                        // the usual padding.
                        if( content.contents.length == 0 && "favorite".equals(rowSet.row_type)) {
                            content.contents = new Content[]{ new Content() };
                            content.contents[0].id = "0";
                            objectAdapter.setDataIndex(content.contents);
                        } else {
                            // Other content rows are padded with 10 blank Content entries, which
                            // the selection listener handles as "Content".
                            Content[] res = new Content[content.contents.length + 10];
                            System.arraycopy(content.contents, 0, res, 0, content.contents.length);
                            for (int i = content.contents.length; i < res.length; i++) {
                                res[i] = new Content();
                            }
                            Log.i(TAG, "content :" + content.contents.length + "   new " + res.length + " template:" + rowSet.template);
                            objectAdapter.setDataIndex(res);
                        }
                    }
                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 2);
                    }
                });
                break;
                default:
                break;
        }
    }

    /**
     * Marker row classes add nothing to ListRow; their class alone lets the ClassPresenterSelector
     * choose a presenter.
     */
    protected class Collection extends CustomRow {
        public Collection(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class ContentHorisontalRow extends CustomRow{
        public ContentHorisontalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class ContentVerticalRow extends CustomRow {
        public ContentVerticalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class CollectionVerticalRow extends CustomRow {
        public CollectionVerticalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }
    protected class PromoBgVerticalRow extends CustomRow {
        public PromoBgVerticalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class HistoryRow extends CustomRow {
        /**
         * Builds the row with a null header.
         */
        public HistoryRow(ObjectAdapter adapter) {
            super( null, adapter);
        }
        public HistoryRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class ChannelsRow extends CustomRow {
        /**
         * Builds the row with a null header.
         */
        public ChannelsRow(ObjectAdapter adapter) {
            super( null, adapter);
        }
        public ChannelsRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    /**
     * Common base of the marker rows; behaves exactly like ListRow.
     */
    protected class CustomRow extends ListRow {
        public CustomRow(HeaderItem headerItem, ObjectAdapter adapter){
            super( headerItem, adapter );
        }
    }

}
