/*
 * A Leanback rows fragment listing one program's episodes on the current channel as a single row
 * of cards. onActivityCreated must run first, because it creates the row adapter and the card
 * presenter selector. select then stores the program, signals loading, fetches schedules
 * asynchronously, and keeps those whose channel_id equals Channel.current.id. It records the first
 * episode and the index of the requested one, and the row presenter uses that index to choose the
 * initially selected card. A card click posts "playVideo", which onEvent handles by starting
 * playback. Returning from another activity triggers reload, which refetches and replaces the
 * row's data.
 */
package ag.a24h.dialog.atv;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.AtvFragment;
import ag.a24h.dialog.presenter.DialogSchedulePresenter;
import ag.a24h.v5.archive.EpisodeFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayScheduleFragment extends AtvFragment {
    /**
     * Static and shared by all instances: the first episode of the latest load, or null when that
     * load yielded none.
     */
    public static Schedule firstSchedule;

    private Schedule[] scheduleList;
    /**
     * Index of the requested schedule within scheduleList; -1 means no card should be preselected.
     */
    private int zIndex = -1;
    private CardPresenterSelector cardPresenterSelector;
    private Program nCurrentProgram;

    public PlayScheduleFragment() {
    }

    /**
     * Matches by id equality; it does nothing if no list has loaded yet or no schedule matches.
     */
    public void focus(Schedule nCurrentSchedule) {
        if (scheduleList != null) {
            for (int k = 0; k < scheduleList.length; k++) {
                if (scheduleList[k].id.equals(nCurrentSchedule.id)) {
                    setSelectedPosition(k);
                    return;
                }
            }
        }
    }

    public void select(Program nCurrentProgram, Schedule nCurrentSchedule) {
        this.nCurrentProgram = nCurrentProgram;
        action("loadData", 1);          //загружаю список серий

        nCurrentProgram.schedule(new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] data) {
                // Drops the result when the fragment is detached, since getResources below needs
                // an activity.
                if (getActivity() == null) return;

                ArrayList<Schedule> res = new ArrayList<>();
                for (Schedule r : data) {
                    if (r.channel_id == Channel.current.id)
                        res.add(r);
                }

                scheduleList = new Schedule[res.size()];
                scheduleList = res.toArray(scheduleList);

                DataObjectAdapter mExtensionAdapter = new DataObjectAdapter(cardPresenterSelector);
                HeaderItem header = new HeaderItem(0, getResources().getString(R.string.serii));

                mExtensionAdapter.setData(scheduleList);

                if (scheduleList != null && scheduleList.length > 0)
                    firstSchedule = scheduleList[0];
                else firstSchedule = null;

                ((ArrayObjectAdapter) getAdapter()).add(new ListRow(header, mExtensionAdapter));
                // zIndex changes only on a match; otherwise the earlier value stays, and each
                // select call appends a further row to the adapter.
                if (nCurrentSchedule != null) {
                    int k = 0;
                    for (Schedule f : scheduleList) {
                        if (f.id.equals(nCurrentSchedule.id)){
                            PlayScheduleFragment.this.zIndex = k;
                            break;
                        }
                        k++;
                    }
                }
                action("loadData", 0);      //выключаем режим загрузки
            }

            @Override
            public void onError(int status, Message msg) {
                action("loadDataError", 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches after any activity result, whatever the request or result code.
        reload();
    }

    @Override
    protected void onEvent(String action, long id, Intent e) {
        super.onEvent(action, id, e);
        // Ignored until episodes are loaded; without an "obj" extra, the first episode is played.
        if ("playVideo".equals(action)) {
            if (scheduleList == null || scheduleList.length == 0)
                return;
            Schedule data = (Schedule) e.getSerializableExtra("obj");
            if (data == null)
                data = scheduleList[0];
            data.playBack(null);
        }
    }

    class CommonListRowPresenter extends ListRowPresenter {

        CommonListRowPresenter() {
            // Zoom factor 0 turns off focus zoom, and false disables the focus dimmer.
            super(0, false);
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);
            ViewHolder rowHolder = (ViewHolder) holder;
            rowHolder.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(10));
            rowHolder.getGridView().setVerticalSpacing(0);

            HorizontalGridView gridView = rowHolder.getGridView();
            setHeaderPresenter(new HomeHeaderPresenter());
            setShadowEnabled(false);

            // The index from the latest load decides which card is selected when the row view is
            // built; -1 keeps the default.
            if (zIndex != -1)
                gridView.setSelectedPosition(zIndex);
        }
    }

    class HomeHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);

            RowHeaderPresenter.ViewHolder lp = (RowHeaderPresenter.ViewHolder) viewHolder;
            RowHeaderView tv = lp.view.findViewById(androidx.leanback.R.id.row_header);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalVar.scaleVal(24));
            tv.setPadding(GlobalVar.scaleVal(90), 0, 0, 0);
            lp.view.getLayoutParams().height = GlobalVar.scaleVal(24);

            // Caps, font and visibility are applied only while attached, because the font is read
            // through getResources.
            if (getActivity() == null) return;
            tv.setAllCaps(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                tv.setTypeface(getResources().getFont(R.font.museo_sans_bold));
            // An empty header text hides the header entirely.
            if (tv.getText().equals(""))
                tv.setVisibility(View.GONE);
            else
                tv.setVisibility(View.VISIBLE);


            LinearLayout.LayoutParams ll =
                    (LinearLayout.LayoutParams) viewHolder.view.getLayoutParams();
            // A negative bottom margin of 8 scaled units pulls the cards closer to the header.
            ll.setMargins(0, 0, 0, -GlobalVar.scaleVal(8));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);
        init();

        ClassPresenterSelector cls = new ClassPresenterSelector();
        cls.addClassPresenter(ListRow.class, new CommonListRowPresenter());

        setAdapter(new ArrayObjectAdapter(cls));

        if (getActivity() != null) {
            cardPresenterSelector = new CardPresenterSelector();
            // Posts "playVideo" with the clicked schedule as the object extra read in onEvent.
            setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
                Schedule current = (Schedule) item;
                action("playVideo", current.getId(), current);

            });
            setOnItemViewSelectedListener((OnItemViewSelectedListener) (itemViewHolder, item, rowViewHolder, row) -> {
                // Reports the row id, which is the header id 0 set in select.
                long id = row.getId();
                action("select_row", id);

            });

        }
    }

    /**
     * Filters the new schedules the same way as select, then swaps the data of the row at index 0
     * in place; it assumes select has already added that row. Only the first item is marked
     * changed. Errors send "loadData" 0 to end the loading state.
     */
    private void reload() {
        Program current = nCurrentProgram;
        if (current != null)
            current.schedule(new Schedule.Loader() {
                @Override
                public void onLoad(Schedule[] data) {

                    ArrayList<Schedule> res = new ArrayList<>();
                    for (Schedule r : data) {
                        if (r.channel_id == Channel.current.id)
                            res.add(r);
                    }
                    scheduleList = res.toArray(new Schedule[0]);
                    ListRow l = (ListRow) getAdapter().get(0);
                    DataObjectAdapter h = (DataObjectAdapter) l.getAdapter();
                    h.setDataIndex(scheduleList);
                    l.getAdapter().notifyItemRangeChanged(0, 1);

                }

                @Override
                public void onError(int status, Message msg) {
                    action("loadData", 0);
                }
            });
    }

    public static class CardPresenterSelector extends PresenterSelector {
        /**
         * The log tag uses the class name of EpisodeFragment's selector.
         */
        private final static String TAG = EpisodeFragment.CardPresenterSelector.class.getName();

        /**
         * Static cache shared by every selector, keyed by simple class name; a DataView is looked
         * up by the class of the object it wraps. Only "Schedule" gets a DialogSchedulePresenter;
         * any other class caches and returns null.
         */
        private final static HashMap<String, Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object item) {
            if (item == null) {
                Log.i(TAG, "getPresenter:null");
                return null;
            }
            String className = item.getClass().getSimpleName();
            if (className.equals("DataView")) {
                DataObjectAdapter.DataView card = (DataObjectAdapter.DataView) item;
                className = card.object.getClass().getSimpleName();
            }
            Presenter result = presenters.get(className);
            if (result == null) {
                if ("Schedule".equals(className)) {
                    result = new DialogSchedulePresenter();
                }
                presenters.put(className, result);
            }
            return result;
        }
    }


}
