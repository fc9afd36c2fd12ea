/*
 * Shows a program's schedule as a single horizontal row of cards and plays entries from it. select
 * stores the program and asks it for its schedule. Once loaded, it adds one ListRow to the rows
 * adapter built in onActivityCreated, then works out zIndex, the card to preselect, which
 * CommonListRowPresenter applies when it sets up a row's grid. onActivityCreated must run first,
 * since a load that finds no card presenter selector adds no row. A playVideo event plays the
 * clicked schedule or, without one, the most recently viewed. After another activity returns,
 * reload fetches the schedule again and swaps the data into the existing row.
 */
package ag.a24h.v5.program;

import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.AtvFragment;
import ag.a24h.home.CardPresenterSelector;
import androidx.leanback.widget.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.leanback.R;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

/**
 * Лист для загрузки Листа с программой
 */
public class ScheduleFragment extends AtvFragment {

    /**
     * Last loaded schedule array, shared by select, reload and the playVideo handler; null until
     * the first load finishes.
     */
    private Schedule[] scheduleList;
    /**
     * Program whose schedule is shown; reload asks it again for its schedule.
     */
    private Program    nCurrentProgram;

    /**
     * Created in onActivityCreated; while it is null, a finished load keeps the list but adds no
     * row.
     */
    private CardPresenterSelector cardPresenterSelector;

    /**
     * Card position to preselect in the row; -1 leaves the grid's own default selection.
     */
    private int  zIndex = -1;

    /**
     * Loads the program's schedule asynchronously and appends one more row on every successful
     * load; currentSchedule, when given, is preselected by id, otherwise the entry with the
     * greatest history.viewed_at is.
     */
    public void select( final Program program, final Schedule currentSchedule ) {

        nCurrentProgram = program;

        program.schedule( new Schedule.Loader() {

            @Override
            public void onLoad( final Schedule[] items ) {
                if( items == null || items.length == 0 ) {
                    // A null or empty result reports empty_list after a 100 ms delay, but the code
                    // still goes on to store the list and add the row.
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {  action("empty_list", 0);  Metrics.event( "empty_list", 0 ); }
                    }, 100 );
                }
                scheduleList = items;
                if( cardPresenterSelector == null ) return;

                // The card adapter is indexed by the loaded array and gets a header with id 0 and
                // no name.
                DataObjectAdapter adapterCards = new DataObjectAdapter( cardPresenterSelector );
                HeaderItem headerItemCards = new HeaderItem( 0, null );
                adapterCards.setDataIndex( items );
                ( (ArrayObjectAdapter)getAdapter() ).add( new ListRow( headerItemCards, adapterCards ) );
                action( "loadData", 0 );
                // A null list keeps the empty row and the hidden spinner; there is nothing to pick.
                if( items == null ) return;
                int index = 0;
                // With a current schedule, its position is found by matching id. If no entry
                // matches, zIndex keeps its earlier value, and in both cases the last-viewed
                // search below is skipped.
                if( currentSchedule != null ) {
                    for( Schedule schedule: items ) {
                        if( schedule.id.equals( currentSchedule.id ) ) {
                            zIndex = index;
                            break;
                        }
                        index++;
                    }
                    return;
                }
                // выбираем элемент с последним просмотра
                index = 0;
                // viewed_at values are compared as strings and only a strictly greater one
                // replaces max, so on ties the earliest entry wins. Example: values "b", no
                // history, "c" give zIndex 2.
                String max = "";
                for( Schedule item: scheduleList ) {
                    if( item.history != null && item.history.viewed_at != null ) {
                        if( item.history.viewed_at.compareTo( max ) > 0 ) {
                            max = item.history.viewed_at;
                            zIndex = index;
                        }
                    }
                    index++;
                }
            }

            @Override
            public void onError(int code, Message message) {
                action( "loadDataError", 0 );
                // A 504 repeats the whole select with the same arguments after one second, for as
                // long as 504 keeps coming back; other codes only report loadDataError.
                if( code == 504 ) {
                    new Handler().postDelayed( ()->select( program, currentSchedule ), 1000 );
                }
            }

        } );
    }

    /**
     * перезагрузка расписания после возврата из другой активити
     */
    @Override
    public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        super.onActivityResult(requestCode, resultCode, data );
        // Any result, whatever the request code, refreshes the shown schedule.
        reload();
    }

    @Override
    protected void onEvent( final String action, final long position, final Intent intent ) {
        super.onEvent( action, position, intent );
        if( "playVideo".equals( action ) ) {
            // Nothing plays until a non-empty list is loaded; the clicked Schedule arrives in the
            // intent's obj extra.
            if( scheduleList == null || scheduleList.length == 0 ) {
                return;
            }
            Schedule schedule = (Schedule) intent.getSerializableExtra( "obj" );
            // With no schedule in the intent, the latest-viewed entry is picked as in select,
            // falling back to the first entry when none has a viewed_at.
            if( schedule == null ) {
                schedule = scheduleList[ 0 ];
                // выбираем элемент с последним просмотром
                String max = "";
                for( Schedule item: scheduleList ) {
                    if( item.history != null && item.history.viewed_at != null ) {
                        if( item.history.viewed_at.compareTo( max ) > 0 ) {
                            max = item.history.viewed_at;
                            schedule = item;
                        }
                    }
                }
            }
            playGuide( schedule );
        }
    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState ) {
        Log.i( TAG, "onCreate" );
        super.onActivityCreated( savedInstanceState );
        init();

        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        // Every ListRow is drawn by CommonListRowPresenter, which applies zIndex and the header
        // styling.
        classPresenterSelector.addClassPresenter( ListRow.class, new CommonListRowPresenter() );
        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter( classPresenterSelector );

        setAdapter( mRowsAdapter );

        // элементы
        cardPresenterSelector = new CardPresenterSelector();

        // With no host activity the click and selection listeners stay unset, although the adapter
        // and card selector already exist.
        if( getActivity() == null ) return;

        // Click
        setOnItemViewClickedListener( ( OnItemViewClickedListener )(itemViewHolder, item, rowViewHolder, row) -> {
            // Cards arrive wrapped in DataView; the wrapped object and its id go out as a
            // playVideo event, which onEvent handles.
            final DataObjectAdapter.DataView dataView = (DataObjectAdapter.DataView)item;
            action( "playVideo", dataView.object.getId(), dataView.object );
        } );
        // для отслеживания прокрутки кадров при выборе кадра
        setOnItemViewSelectedListener( ( OnItemViewSelectedListener )(itemViewHolder, item, rowViewHolder, row) -> {
            // Each selection reports the row id; only focus on a Schedule card also logs its
            // position.
            action( "select_row", row.getId()  );
            if( item instanceof DataObjectAdapter.DataView ) {
                DataObjectAdapter.DataView dataView = ( DataObjectAdapter.DataView )item;
                if( dataView.object instanceof Schedule ) {
                    Metrics.event( "schedule_position_focus", dataView.position );
                }
            }
        } );
    }

    /**
     *  перезагрузка расписания текущей программы
     */
    private void reload() {
        // Does nothing until select has set a program. The new array replaces the data of row 0 in
        // place instead of adding a row; with no rows yet, only scheduleList changes.
        if( nCurrentProgram != null ) {
            nCurrentProgram.schedule( new Schedule.Loader() {

                    @Override
                    public void onLoad( final Schedule[] items ) {
                        if( items == null || items.length == 0 ) {
                            action( "empty_list", 0 );
                        }
                        scheduleList = items;
                        if( getAdapter().size() == 0 ) return;
                        final ListRow listRow = ( ListRow )( getAdapter().get( 0 ) );
                        final DataObjectAdapter dataObjectAdapter = ( DataObjectAdapter )listRow.getAdapter();
                        dataObjectAdapter.setDataIndex( items );
                        // обновление первого элемента
                        dataObjectAdapter.notifyItemRangeChanged( 0, 1 );
                    }

                    @Override
                    public void onError(int code, Message message) {
                        // A failed reload still reports loadData and leaves the old cards on
                        // screen.
                        action( "loadData", 0 );
                    }

            } );
        }
    }

    class CommonListRowPresenter extends ListRowPresenter {

        /**
         * No zoom on focus and no focus dimming.
         */
        CommonListRowPresenter() { super( FocusHighlight.ZOOM_FACTOR_NONE, false ); }

        @Override
        protected void initializeRowViewHolder( final RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder( holder );
            ListRowPresenter.ViewHolder vh = (ListRowPresenter.ViewHolder) holder;
            vh.getGridView().setHorizontalSpacing( GlobalVar.scaleVal( 10 ) );
            vh.getGridView().setVerticalSpacing( 0 );
            HorizontalGridView horizontalGridView = vh.getGridView();
            // The header presenter and shadow setting are applied here, each time a row holder is
            // initialized.
            setHeaderPresenter( new HomeHeaderPresenter() );
            setShadowEnabled( false );
            // zIndex is read only at this point, so it affects only row holders initialized after
            // select has set it.
            if( zIndex != -1 ) {
                horizontalGridView.setSelectedPosition( zIndex );
            }
        }

    }

    class HomeHeaderPresenter extends RowHeaderPresenter {
        @Override
        public void onBindViewHolder( final Presenter.ViewHolder viewHolder, final Object item) {
            super.onBindViewHolder(viewHolder, item);
            RowHeaderPresenter.ViewHolder vh = (RowHeaderPresenter.ViewHolder)viewHolder;
            RowHeaderView mHeaderTextView = (RowHeaderView)vh.view.findViewById( R.id.row_header );
            mHeaderTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal( 22 ) );
            mHeaderTextView.setPadding( GlobalVar.scaleVal( 30 ), 0, 0, 0);
            vh.view.getLayoutParams().height = GlobalVar.scaleVal(30);
            // Without an attached activity getResources cannot be used, so font and visibility are
            // left unchanged.
            if( getActivity() == null ) return;
            // Resources.getFont needs API 26; older devices keep the default typeface.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                mHeaderTextView.setTypeface( getResources().getFont( ag.a24h.R.font.opensans_regular ) );
            }
            // An empty header text collapses the header with GONE so it takes no space; any other
            // text is shown.
            if( mHeaderTextView.getText().equals("") ) {
                mHeaderTextView.setVisibility( View.GONE );
            }
            else {
                mHeaderTextView.setVisibility( View.VISIBLE );
            }
        }
    }
}
