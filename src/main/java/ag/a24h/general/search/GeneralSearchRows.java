/*
 * Builds a Leanback rows screen from a RowSetsDetail: each row description becomes a ListRow
 * subclass whose presenter is picked by class, and each row's cards are fetched separately into
 * that row's own DataObjectAdapter. onActivityCreated prepares the presenter selector, calls
 * setupUIElements to create the shared row adapter, then loadData, which hands the row set to
 * showData directly or after an async load. showData keeps the "promo-bg" row aside in mainRow,
 * adds one row for each remaining entry plus a trailing filler row, and queues loadRow for each.
 * Selection, key and event handlers report focus through action calls and keep the selection off
 * the filler row.
 */
package ag.a24h.general.search;

import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Promotion;
import ag.a24h.common.AtvFragment;
import ag.a24h.general.GeneralContentFragment;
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

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GeneralSearchRows extends AtvFragment {
    private static final String TAG = GeneralContentFragment.class.getName();

    /**
     * Outer adapter holding every row in the order showData adds them; created in setupUIElements
     * and attached in loadData.
     */
    private ArrayObjectAdapter mAdapter;
    /**
     * Maps row classes to row presenters; a selector passed to setPresenterSelectorLocal before
     * onActivityCreated is kept, and the default one is then never built.
     */
    private ClassPresenterSelector mPresenterSelector;
    /**
     * Card presenter selector shared by every row's DataObjectAdapter.
     */
    private GeneralPresenterSelector cardPresenterSelector;
    /**
     * Row set to show; when null, loadData returns at once and no rows are built.
     */
    private RowSets rowset;
    /**
     * The "promo-bg" row from the last showData call; it gets no row of its own and is sent with
     * the "promo_bg" action instead. Stays null when no such row was present.
     */
    private RowSetsDetail.Row mainRow;

    /**
     * Uses the base view as is but clears its padding; a null view is returned unchanged.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView=super.onCreateView(inflater, container, savedInstanceState);

        if (mMainView != null) mMainView.setPadding(0, 0, 0, 0);

        return mMainView;
    }


    /**
     * Takes effect only when called before onActivityCreated, which keeps a non-null selector and
     * skips building the default.
     */
    public void setPresenterSelectorLocal(ClassPresenterSelector presenterSelector){
        mPresenterSelector = presenterSelector;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        // Default mapping: each row subclass gets its own ChannelRowPresenter instance with a
        // per-class number, while plain ListRow rows, such as the trailing filler row, use
        // CommonListRowPresenter.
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
        // setupUIElements must run first: it creates mAdapter and cardPresenterSelector, which
        // loadData and showData use.
        setupUIElements();
        loadData();
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowHolder, Row row) {
                // Reports two flags: "select_left" is 1 when the selected card is the same object
                // as the first item of its row, and "select_object" carries the card's DataObject
                // with 1 when the row has the id of the fragment's first row, else 0. The casts
                // rely on every row here being a ListRow and every card a
                // DataObjectAdapter.DataView.
                if( item != null ) {
                    Object item0 = ((ListRow)row).getAdapter().get(0);
                    GlobalVar.GlobalVars().action( "select_left",  (item0==item) ? 1: 0) ;
                    DataObject data = ((DataObjectAdapter.DataView)item).object;
                    action("select_object",  (row.getId() != ((ListRow)getAdapter().get(0)).getId()) ? 0 : 1, data );
                }
            }
        });
        // Starts with "select_left" cleared until the first selection arrives.
        GlobalVar.GlobalVars().action( "select_left",  0) ;
        HomeAtvFragment.self = this;
        getVerticalGridView();
        Log.i(TAG, "isItemAlignmentOffsetWithPadding:"+getVerticalGridView().isItemAlignmentOffsetWithPadding());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows D-pad down when the selected row is second to last, which is the last real row
        // because showData always ends with a filler row. Example: three data rows plus the filler
        // give a count of 4; at position 2, 2 + 2 == 4, so true is returned and the base class
        // never moves focus.
        boolean last = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.i(TAG, "getSelectedPosition:" + getSelectedPosition());
            last = (getSelectedPosition() + 2) == getVerticalGridView().getAdapter().getItemCount();
        }
        return last || super.dispatchKeyEvent(event);

    }

    private void hideTop(int position){
        Log.i(TAG, "hideTop:" + position);
        for( int i=0; i < getVerticalGridView().getAdapter().getItemCount(); i++ ){
            RecyclerView.ViewHolder vh = getVerticalGridView().findViewHolderForLayoutPosition(i);
            if( vh != null ){
                if( i < (position-2) ){
                    vh.itemView.setAlpha(0);

                } else
                if( i < position ) {
                    vh.itemView.animate()
                            .setDuration(300)
                            .alpha(0)
                            .start();
                } else
                    vh.itemView.setAlpha(1);
                Log.i(TAG, "i:" + i + " alpha:" + vh.itemView.getAlpha());
                vh.itemView.setAlpha(i<position ? 0 : 1);
            }

        }

    }



    /**
     * The outer adapter takes the presenter selector current at this moment, so a later
     * setPresenterSelectorLocal call does not change it.
     */
    private void setupUIElements() {
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        cardPresenterSelector = new GeneralPresenterSelector();
        setSelectedPosition(0);
    }

    protected void onEvent(String event, long val, Intent data){
        super.onEvent(event, val, data);
        // On "lost_slider", selection and scroll go back to the first row and the grid takes
        // focus.
        if ("lost_slider".equals(event)) {
            getVerticalGridView().setSelectedPosition(0);
            getVerticalGridView().smoothScrollToPosition(0);
            setSelectedPosition(0);
            getVerticalGridView().requestFocus();
        }
    }

    /**
     * Re-announces mainRow through "promo_bg" (null when the set had no such row), focuses the
     * main view at once, and resets selection to the first row 100 ms later on the calling
     * thread's looper.
     */
    public void active(){
        action("promo_bg", 0, mainRow);
        new Handler().postDelayed(() -> {
            getVerticalGridView().setSelectedPosition(0);
            getVerticalGridView().smoothScrollToPosition(0);
            setSelectedPosition(0);
        }, 100);
        if( mMainView != null ) mMainView.requestFocus();
    }

    private void showData(RowSetsDetail rowSetsDetail){
        // A "promo-bg" row goes to mainRow, the last one winning when there are several; every
        // other row keeps its order in temp.
        ArrayList<RowSetsDetail.Row> temp = new ArrayList<>();
        for (RowSetsDetail.Row row1 : rowSetsDetail.rows) {
            if( row1.template.equals("promo-bg") ) {
                mainRow = row1;
            }
            else temp.add(row1);
        }

        for( RowSetsDetail.Row row : temp.toArray( new RowSetsDetail.Row[temp.size()]) ) {
            Log.i(TAG, "title: " + row.title);
            // Each row gets its own card adapter, so loadRow can fill rows independently.
            DataObjectAdapter adapter = new DataObjectAdapter(cardPresenterSelector);
            String title = row.title;
            // Rows of these templates get a header without a title.
            if( row.template.equals("promo-bg") ) title = null;
            if( row.template.equals("promo-wide") ) title = null;
            HeaderItem header = new HeaderItem(row.getId(), title);
            // The template picks the row class, and so its presenter: the "button" row with that
            // one fixed id becomes a headerless ListRow, other buttons a PromoBgVerticalRow;
            // unknown templates fall back to a titled ListRow.
            switch (row.template) {
                case "button":
                    if (row.getStringId().equals("405444305897914946")) {
                        mAdapter.add(new ListRow(adapter));
                    } else {
                        mAdapter.add(new PromoBgVerticalRow(header, adapter));
                    }
                    break;
                case "content-v":
                    mAdapter.add(new ContentVerticalRow(header, adapter));
                    break;
                case "content-h":
                    mAdapter.add(new ContentHorisontalRow(header, adapter));
                    break;
                case "collection-v":
                    mAdapter.add(new CollectionVerticalRow(header, adapter));
                    break;
                case "channels":
                case "favorite-chan":
                    mAdapter.add(new ChannelsRow(header, adapter));
                    break;
                case "favorite-h":
                case "favorite-v":
                    mAdapter.add(new ContentVerticalRow(header, adapter));
                    break;

                case "history-h":
                    mAdapter.add(new HistoryRow(header, adapter));
                    break;
                default:
                    mAdapter.add(new ListRow(header, adapter));
            }
            // Posted with zero delay, so each loadRow starts only after this method returns, once
            // all rows, the filler included, are in mAdapter.
            new Handler().postDelayed(() -> {
                loadRow(0, row, adapter);
            }, 0);
        }
        // Filler row at the end holding one empty DataObject; dispatchKeyEvent keeps D-pad down
        // from selecting it.
        DataObjectAdapter adapter = new DataObjectAdapter(cardPresenterSelector);
        mAdapter.add(new ListRow(adapter));
        adapter.setDataIndex(new DataObject[]{ new DataObject() } );

        mAdapter.notifyArrayItemRangeChanged(0, rowSetsDetail.rows.length);
        action("promo_bg", 0, mainRow);
    }

    /**
     * Needs an attached activity and a row set. A ready RowSetsDetail is shown synchronously; any
     * other RowSets is loaded first and shown in onLoad, or reported through GlobalVar on failure
     * with no rows built. setAdapter runs right after either path, so with an async load the
     * adapter is attached empty and rows appear as showData adds them.
     */
    private void loadData(){
        if( getActivity() == null ) return;
        if( rowset == null ) return;
        if( rowset instanceof RowSetsDetail ) showData((RowSetsDetail) rowset);
        else
            rowset.load(new RowSetsDetail.Loader() {
            @Override
            public void onLoad(RowSetsDetail rowSetsDetail) {
                showData(rowSetsDetail);
            }

            @Override
            public void onError(int code, Message mess) {
                GlobalVar.GlobalVars().error( mess, 2 );
            }
        });
        setAdapter(mAdapter);
    }


    /**
     * Returns a new array ten slots longer than data: the original items first, and each extra
     * slot a new empty DataObject. Example: 3 items give length 13, with indices 3 to 12 blank;
     * the result is also kept in res.
     */
    class AppendArray<T extends DataObject> {
        T[] res;
        public T[] uppendArray(T[] data){
            res = (T[]) new DataObject[ data.length + 10];
            System.arraycopy( data, 0, res, 0, data.length );
            for( int i= data.length; i < res.length ; i++ )
                res[i] = (T) new DataObject();
            return res;
        }
    }
    /**
     * Fetches cards for one row by its content_type and puts them into that row's adapter; other
     * types leave the adapter empty. index only travels into retries. Promotion and channel loads
     * report an error and repeat the same call every 500 ms while errors continue; history and
     * content loads only report it.
     */
    private void loadRow( final int index, RowSetsDetail.Row row, DataObjectAdapter adapter  ){
        switch (row.content_type) {
            case "promotion":
                row.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowPromotion rowPromotion) {
                        // Promotions are copied into a longer array whose tail holds new empty
                        // items: ten PromotionCollectionV items for "collection-v", twenty
                        // Promotion items for "button" rows other than the fixed id; other
                        // templates get the promotions as received. Example: 4 promotions in a
                        // collection-v row give an array of 14.
                        if( row.template.equals("collection-v")) {
                            RowSetsDetail.Row.PromotionCollectionV[] temp = new RowSetsDetail.Row.PromotionCollectionV[rowPromotion.promotions.length+10];
                            System.arraycopy( rowPromotion.promotions, 0, temp, 0, rowPromotion.promotions.length );
                            for( int i= rowPromotion.promotions.length; i < temp.length ; i++ )
                                temp[i] = new RowSetsDetail.Row.PromotionCollectionV();
                            Log.i(TAG, "promotion:"+rowPromotion.promotions.length+ "   new "+temp.length+" template:"+row.template );
                            adapter.setDataIndex(temp);
                        } else
                            if( row.template.equals("button")
                                    && !row.getStringId().equals("405444305897914946")
                            ){
                                Promotion[] temp = new Promotion[rowPromotion.promotions.length+20];
                                System.arraycopy( rowPromotion.promotions, 0, temp, 0, rowPromotion.promotions.length );
                                for( int i= rowPromotion.promotions.length; i < temp.length ; i++ )
                                    temp[i] = new Promotion();
                                Log.i(TAG, "promotion:"+rowPromotion.promotions.length+ "   new "+temp.length+" template:"+row.template );
                                adapter.setDataIndex(temp);

                            }
                            else
                            adapter.setDataIndex(rowPromotion.promotions);
                    }

                    @Override
                    public void onError(int code, Message mess) {
                        GlobalVar.GlobalVars().error( mess, 2 );
                        new Handler().postDelayed(() -> loadRow(index, row, adapter), 500);

                    }
                });
                break;
            case "channel":
                row.loadChannels(new RowSetsDetail.Row.RowChannels.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowChannels rowChannels) {
                        // Seven empty Channel items are appended, so 12 channels yield 19 entries.
                        Channel[] temp = new Channel[rowChannels.channels.length+7];
                        System.arraycopy( rowChannels.channels, 0, temp, 0, rowChannels.channels.length );
                        for( int i= rowChannels.channels.length; i < temp.length ; i++ )
                            temp[i] = new Channel();
                        Log.i(TAG, "channels:"+temp.length);
                        adapter.setDataIndex(temp);
                    }

                    @Override
                    public void onError(int code, Message mess) {
                        GlobalVar.GlobalVars().error( mess, 2 );
                        new Handler().postDelayed(() -> loadRow(index, row, adapter), 500);

                    }
                });
                break;
            case "history":
                row.loadHistory(new RowSetsDetail.Row.RowHistory.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowHistory history) {
                        adapter.setDataIndex( new  AppendArray().uppendArray( history.histories ) );
                        adapter.setDataIndex(history.histories);
                    }

                    @Override
                    public void onError(int code, Message mess) {
                        GlobalVar.GlobalVars().error( mess, 2 );
                    }
                });
                break;
            case "content":
                row.loadContent(new RowSetsDetail.Row.RowContent.Loader() {
                    @Override
                    public void onLoad(RowSetsDetail.Row.RowContent content) {
                        // An empty favorite row gets a single Content with id "-1" and no padding;
                        // any other result gets ten empty Content items appended, so 0 results in
                        // a non-favorite row still yield 10 entries.
                        if( content.contents.length == 0 &&  "favorite".equals(row.row_type) ) {
                            content.contents = new Content[]{ new Content() } ;
                            content.contents[0].id = "-1";
                            adapter.setDataIndex(content.contents);
                        } else {

                            Content[] temp = new Content[content.contents.length+10];
                            System.arraycopy( content.contents, 0, temp, 0, content.contents.length );
                            for( int i= content.contents.length; i < temp.length ; i++ )
                                temp[i] = new Content();

                            Log.i(TAG, "content :" + content.contents.length + "   new "+ temp.length +" template:" + row.template);
                            adapter.setDataIndex(temp);
                        }
                    }

                    @Override
                    public void onError(int code, Message mess) {
                        GlobalVar.GlobalVars().error( mess, 2 );
                    }
                });
                break;
            default:
                break;
        }
    }

    protected class ContentHorisontalRow extends CustomRow {

        public ContentHorisontalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }
    /**
     * The one-argument constructors of this class and HistoryRow build the row without a header.
     */
    protected class ChannelsRow extends CustomRow {

        public ChannelsRow(ObjectAdapter adapter) {
            super(null, adapter);
        }

        public ChannelsRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    /**
     * The row subclasses add no behaviour; as distinct classes they let the ClassPresenterSelector
     * give each kind of row its own presenter.
     */
    protected class CustomRow extends ListRow {

        public CustomRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }

    protected class HistoryRow extends CustomRow {

        public HistoryRow(ObjectAdapter adapter) {
            super(null, adapter);
        }

        public HistoryRow(HeaderItem headerItem, ObjectAdapter adapter) {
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
    protected class Collection extends CustomRow {

        public Collection(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }


    protected class PromoBgVerticalRow extends CustomRow {

        public PromoBgVerticalRow(HeaderItem headerItem, ObjectAdapter adapter) {
            super(headerItem, adapter);
        }
    }
}
