/*
 * Shows one channel's programme guide as a vertical grid in which day header rows (DayArchive)
 * alternate with the Schedule entries loaded for each day. Events from onEvent (show_schedule,
 * epg_select_channel_archive, select_schedule and others) call Channel.scheduleList, and
 * show_schedule_day_inner rebuilds the flat dayArchive array from every cached day, puts it into
 * the grid adapter and selects the airing or requested entry. Selecting a grid row sends
 * select_schedule. That stores mSchedule and restarts a 500 ms delayed runnable, which loads the
 * content or program details and sends show_program. The flags show_schedule_day,
 * show_schedule_day_inner and update_schedule_focus stop overlapping loads, and isLoading swallows
 * keys for 50 ms after each reload. Up is blocked at the first schedule, right opens info and left
 * hands focus back to the channel list.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.epg.EpgDialog;
import ag.a24h.epg.dialog.ScheduleStartDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class AtvEpgScheduleFragment extends Base24hFragment {
    private static final String TAG = AtvEpgScheduleFragment.class.getSimpleName();
    /**
     * Grid selections are acted on only while this is true; focusItem and
     * epg_select_channel_archive set it, and the left key, show_epg and hide_epg clear it.
     */
    private boolean isFocus = false;

    /**
     * Time of the last accepted left press; another left press within 1000 ms of it is consumed
     * without sending return_channel.
     */
    private long start_show_time = 0;
    /**
     * True during the 50 ms after new data is put into the grid; dispatchKeyEvent consumes every
     * key-down while it is set.
     */
    private boolean isLoading = false;
    /**
     * Time of the last accepted up or down press, used to drop presses that come closer together
     * than EpgDialog.TimeDelay.
     */
    private long lastTimePress=0;

    private VerticalGrid verticalGrid;
    private TextView mTitle;
    private TextView mDate;
    /**
     * Flat list in grid order: first only the DayArchive headers from channelDay, then headers
     * with each day's Schedule rows after a load, so an index into it is used as a grid position.
     */
    private DataObject[] dayArchive;
    private Categorie mCatalogCurrent;
    /**
     * Currently focused schedule, or null when nothing is selected; mGuideRunnable reads it when
     * it runs, not when it is posted.
     */
    private Schedule mSchedule;
    private Channel mChannelCurrent;
    /**
     * Only posts mGuideRunnable, and removeCallbacks before each post keeps at most one run
     * pending.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Fires after focus has rested on a schedule. It takes two independent paths: content details
     * when content_id is set (or the schedule's own program otherwise), and then a fresh program
     * load whenever a program is present.
     */
    private final Runnable mGuideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSchedule==null) return;

            if (mSchedule.content_id!=null){
                Content.one(mSchedule.content_id, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        // The load is asynchronous, so the result is dropped when focus has moved
                        // on or the loaded content is no longer the focused schedule's.
                        if (mSchedule==null) return;
                        if (!content.id.equals(mSchedule.content_id)){
                            return;
                        }
                        action("show_program",mSchedule.getScheduleId(),content);
                    }
                    @Override
                    public void onError(int code, Message error) {
                    }
                });
            } else if (mSchedule.program != null){
                action("show_program",mSchedule.getScheduleId(),mSchedule.program);
            }
            // Runs even after the content path, so show_program can be sent twice for one focus.
            if (mSchedule.program != null) {
                Program.one(mSchedule.program.getId(), new Program.LoaderOne() {
                    @Override
                    public void onLoad(Program program) {
                        if (program == null) return;
                        if (mSchedule == null) return;
                        // Drops a program that no longer belongs to the focused schedule.
                        if (program.getId() != mSchedule.program.id) return;
                        String name = program.name;
                        // The episode name replaces the program name, with the series number in
                        // front unless the name already contains it: series 3 with "Pilot" gives
                        // "3. Pilot", while "Episode 3" stays as it is.
                        if(mSchedule.episode!=null) {
                            name = mSchedule.episode.name;
                            if (name==null) name="";
                            if (mSchedule.episode.series>0
                                    && !name.contains(String.valueOf(mSchedule.episode.series)))
                                name = mSchedule.episode.series + ". " + name;
                        }
                        program.name = name;

                        // select_schedule goes out before show_program, with the renamed program.
                        action("select_schedule",mSchedule.getScheduleId(),mSchedule);
                        action("show_program",mSchedule.getScheduleId(),program);
                    }
                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error,2);
                    }
                });
            }
        }
    };

    private boolean update_schedule_focus=false;
    private boolean show_schedule_day=false;
    private boolean show_schedule_day_inner=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_schedule, container, false);
        init();
        // These views must be looked up after mMainView is inflated, and setup needs the grid
        // child fragment from the same layout.
        mTitle = (TextView) mMainView.findViewById(R.id.emptyEpg);
        mDate = (TextView) mMainView.findViewById(R.id.current_date);
        setup();
        return  mMainView;
    }

    private void setup() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.dayList);
        // The listeners are attached only when the child fragment is found by id.
        if (verticalGrid != null){
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

                // Header rows are ignored, and so are selections while isFocus is false, such as
                // positions set in code before the list has focus.
                if (!(item instanceof Schedule)) return;
                if (!isFocus) return;

                Schedule sched = (Schedule) item;
                Log.i(TAG,"setOnItemViewSelectedListener:"+TimeFunc.dayFormatHuman2().format(sched.timestamp * 1000L) );
                // Schedule timestamps are in seconds, so they are multiplied by 1000 for the
                // millisecond formatters.
                mDate.setText(TimeFunc.dayHumanFormat().format(sched.timestamp * 1000L));
                if (!itemViewHolder.view.isFocused()) {
                    itemViewHolder.view.requestFocus();
                }
                action("select_schedule",sched.getId(),sched);
            });

            // Every clicked item is sent as schedule_play; onEvent acts only when the item is a
            // Schedule.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                GlobalVar.GlobalVars().action("schedule_play", ((DataObject) item).getId(), (DataObject) item);
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are filtered here; key-up and other actions go straight to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN ) {
            if (isLoading) return true;

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Presses that come too close together are consumed, so holding the key cannot
                    // skip rows faster than the list reloads.
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay) {
                        return true;
                    }
                    lastTimePress = System.currentTimeMillis();

                    // While a day is being merged into the list, up is consumed.
                    if (show_schedule_day_inner) return true;
                    // first stays true unless mSchedule is found as the second or a later Schedule
                    // in the adapter data, because count counts only Schedule rows. With [day, A,
                    // B] and B focused, count reaches 2 and up goes on to the grid; with A
                    // focused, or mSchedule null or missing, up is consumed.
                    boolean first = true;
                    if (verticalGrid.getAdapter() != null) {
                        DataObject[] array = ((DataObjectAdapter) verticalGrid.getAdapter()).getData();
                        int count = 0;
                        if (array != null && array.length > 0) {
                            for (DataObject data : array) {
                                if (data instanceof Schedule){
                                    count++;
                                    Schedule sch = (Schedule) data;
                                    if (mSchedule!=null && sch.id.equals(mSchedule.id)) {
                                        if (count > 1) {
                                            first = false;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // это первый в списке рассписаний, долистались до даты, дальше нельзя
                    if(first) return true;

                    // Falls through to super so the grid moves the selection up.
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay) {
                        return true;
                    }
                    lastTimePress = System.currentTimeMillis();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right opens the info panel for the focused schedule and is consumed even
                    // when nothing is focused.
                    if (mSchedule!=null) {
                        action("select_info", mSchedule.getScheduleId(),mSchedule);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left drops focus from the list and asks for the channel list again, at most
                    // once per second.
                    if (System.currentTimeMillis()-start_show_time>1000){
                        start_show_time  = System.currentTimeMillis();
                        isFocus = false;
                        Log.i(TAG,"return_channel");
                        GlobalVar.GlobalVars().action("return_channel", mChannelCurrent.getId());
                    }
                    return true;
            }

        }

        // Keys not consumed above get whatever the base fragment's dispatch returns.
        return super.dispatchKeyEvent(event) ? true : false;
    }

    /**
     * Clears the focused schedule and the grid data, and resets the update_schedule_focus guard.
     * After 100 ms it hides the grid and shows the loading text; nothing happens when the grid has
     * no adapter.
     */
    private void show_schedule_prepare(){

        if (verticalGrid.getAdapter() == null) return;
        Log.i(TAG,"show_schedule_prepare:setData");
        mSchedule = null;

        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(null);
        update_schedule_focus = false;
        new Handler().postDelayed(()->{
            verticalGrid.getVerticalGridView().setVisibility(View.GONE);
            mTitle.setText(R.string.loading_epg);
            mTitle.setVisibility(View.VISIBLE);
        },100);
    }


    @Override
    protected void onEvent(String key, long id, Intent event) {
        super.onEvent(key, id, event);

        switch (key) {
            case "show_schedule_prepare":
                Log.i(TAG,"show_schedule_prepare");
                mMainView.setVisibility(View.VISIBLE);
                show_schedule_prepare();
                break;
            // Clearing show_schedule_day lets the new channel's load start even if an earlier load
            // left the flag set.
            case "show_schedule": {
                mMainView.setVisibility(View.VISIBLE);
                Channel obj = (Channel) event.getSerializableExtra("obj");
                show_schedule_day=false;
                show_schedule(obj);
                break;
            }

            // A long press opens the start dialog for that schedule and records a back metric when
            // it closes; the case returns instead of breaking.
            case "schedule_click_long": {
                if (getActivity() == null) break;

                Schedule sch = (Schedule) event.getSerializableExtra("obj");
                if (sch == null) return;
                ScheduleStartDialog scheduleStartDialog = new ScheduleStartDialog((EventsActivity)getActivity());
                scheduleStartDialog.setSchedule(sch);
                scheduleStartDialog.show();
                scheduleStartDialog.setOnDismissListener(dialog -> Metrics.back("play_epg", sch.id));
                return;
            }
            case "schedule_play": {
                DataObject obj2 = (DataObject) event.getSerializableExtra("obj");
                if (obj2 instanceof Schedule) {
                    schedule_play((Schedule) obj2);
                }
                break;
            }

            // A repeat for the already focused id is ignored. Otherwise details are scheduled,
            // neighbouring empty days are loaded, and the quick channel panel is hidden when the
            // schedule belongs to the current channel.
            case "select_schedule": {
                show_schedule_day=false;
                Log.i(TAG,"select_schedule:"+id);
                DataObject obj = (DataObject) event.getSerializableExtra("obj");
                if (obj instanceof Schedule){
                    Schedule schedule = (Schedule) obj;
                    if (mSchedule!=null && schedule.id.equals(mSchedule.id)){
                        break;
                    }
                    schedule_focus_notify(schedule);
                    update_schedule_focus(schedule);
                    if (mChannelCurrent!=null && mChannelCurrent.id == schedule.channel_id)
                        action("hide_channel_quick",mChannelCurrent.getId());
                }
                break;
            }

            // Showing or focusing a category hides this whole fragment.
            case "show_category":
            case "categorie_focus":
                Log.i(TAG,"categorie_focus");
                mMainView.setVisibility(View.GONE);
                break;
            // Leaving a category shows the fragment again and remembers that catalog for playback.
            case "hide_category":
                hide_category(id);
                break;

            case "hide_epg":
            case "show_epg":
                isFocus=false;
                show_schedule_day=false;
                break;
            // Acts only after a load has finished (loading title hidden), for the same channel and
            // with day rows present. It replaces the channel object, clears the focused schedule
            // and refocuses on what is airing now.
            case "epg_select_channel":
                Log.i(TAG,"epg_select_channel:"+mTitle.getVisibility());
                if (mTitle.getVisibility()==View.VISIBLE) break;
                if (mChannelCurrent == null || id != mChannelCurrent.getId()) break;
                if (dayArchive == null || dayArchive.length == 0) break;
                mChannelCurrent = (Channel) event.getSerializableExtra("obj");
                mSchedule = null;
                focusList();
                break;


            // вернули окно просмотра программы
            case "return_schedule": {
                // When the programme page closes with the Content or Program of the focused
                // schedule, focus goes back to that row.
                DataObject obj = (DataObject) event.getSerializableExtra("obj");
                if (mSchedule == null || obj == null) break;
                if (obj instanceof Content && ((Content) obj).id.equals(mSchedule.content.id)) {
                    return_schedule(mSchedule);
                }
                if (mSchedule.program != null && obj instanceof Program && mSchedule.program.getId() == obj.getId()) {
                    return_schedule(mSchedule);

                }
                break;
            }
            // Entering from the channel archive gives the list focus and loads the day of the
            // guide's schedule for this channel.
            case "epg_select_channel_archive": {
                mMainView.setVisibility(View.VISIBLE);

                isFocus = true;
                Channel channel = (Channel) event.getSerializableExtra("obj");
                if (channel!=null) {
                    show_schedule_day=false;
                    mChannelCurrent = channel;
                    epg_select_channel_archive(channel);
                }
            }
                break;

        }

    }
    /**
     * The parameter shadows the field. count ends as the matching row's index in dayArchive, which
     * is the same index as in the grid data.
     */
    private void return_schedule(Schedule mSchedule) {
        int count = 0;
        for (DataObject data : dayArchive) {
            if (!(data instanceof Schedule) || !((Schedule) data).id.equals(mSchedule.id)) {
                count++;
                continue;
            }
            Log.i(TAG,"return_schedule");
            verticalGrid.getVerticalGridView().requestFocus();
            if ((verticalGrid.getVerticalGridView().getAdapter() != null) && count < verticalGrid.getVerticalGridView().getAdapter().getItemCount())
                verticalGrid.getVerticalGridView().setSelectedPosition(count);

            // The field's own value is passed here, so schedule_focus sends hide_channel and stops
            // at its same-id check.
            schedule_focus(mSchedule);

            break;
        }
    }

    private void epg_select_channel_archive(Channel channel) {
        Log.i(TAG,"epg_select_channel_archive");
        mTitle.setText(R.string.loading_epg);
        mTitle.setVisibility(View.VISIBLE);

        // Resets the list to bare day headers before the chosen day is loaded.
        dayArchive = channelDay();

        Schedule sched = DataMain.instance().getGuide();
        // The schedule held by DataMain is used only when it is on this channel; otherwise today's
        // day is shown.
        if (sched!=null && sched.channel_id!=channel.getId()) sched=null;

        long time = (sched == null ? System.currentTimeMillis() : sched.timestamp * 1000L );
        String day = TimeFunc.sysDayFormat().format(time);

        Log.i(TAG,"epg_select_channel_archive: "+(sched==null?"null":sched.program.name));
        // show_focus is true, so the quick channel panel is hidden once the target row is
        // selected.
        show_schedule_day(day,sched,true);
    }


    private void hide_category(long id) {
        mMainView.setVisibility(View.VISIBLE);
        // Stored so schedule_play can write the catalog preference and category before playback
        // starts.
        mCatalogCurrent = DataMain.instance().getCatalog(id);
        Log.i(TAG,"hide_category");
    }

    private void schedule_play(Schedule scd) {
        // Playable schedules store the current catalog and start playback, and the callback opens
        // the player and its controls. Otherwise the program page opens when a program exists.
        if( scd.isAvailableReal()){
            if (mCatalogCurrent!=null) {
                GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalogCurrent.getId());
                GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
            }
            scd.playBack( () -> {
                Metrics.event("start_playback", scd.program == null ? 0 : scd.program.id);
                Log.i(TAG,"showPlayerControls");
                GlobalVar.GlobalVars().action("showPlayer", 0);
                GlobalVar.GlobalVars().action("showPlayerControls", 0);
            });
        } else if (scd.program != null) {
            Metrics.event("show_playback", scd.program.id);
            showProgram(scd.program.id);
        }
    }


    /**
     * Focuses the schedule airing now (timestamp <= now < etm()). When none airs, before and pos
     * keep the last schedule seen and its grid index. That fallback is used only if isFocus is
     * still false, so a list that ends before now selects its last programme.
     */
    private void focusList() {
        Log.i(TAG,"focusList");
        long time = System.currentTimeMillis() / 1000L;
        int count = 0;
        int pos = 0;
        Schedule before = null;
        for (DataObject data : dayArchive) {
            if (data instanceof Schedule) {
                Schedule sch = (Schedule) data;
                if (sch.timestamp <= time && time < sch.etm()) {
                    focusItem(count, sch);
                    break;
                }
                before = sch;
                pos = count;
            }
            count++;
        }

        if (!isFocus && before != null) {
            verticalGrid.getVerticalGridView().scrollToPosition(pos);
            focusItem(pos, before);
        }
    }

    /**
     * A missing channel or grid view throws NullPointerException, which is caught and logged so
     * focusing never crashes the fragment.
     */
    private void focusItem(int pos, Schedule item) {
        try {
            action("hide_channel_quick",mChannelCurrent.getId());
            isFocus = true;

            Log.i(TAG,"focusItem");
            verticalGrid.getVerticalGridView().requestFocus();
            verticalGrid.getVerticalGridView().setSelectedPosition(pos);
            schedule_focus(item);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    /**
     * The runnable is pushed back 500 ms each time, so fast scrolling loads details only for the
     * row where focus stops.
     */
    private void schedule_focus_notify(Schedule sched) {

        mSchedule = sched;
        mHideHandler.removeCallbacks(mGuideRunnable);
        mHideHandler.postDelayed(mGuideRunnable, mSchedule == null ? 0 : 500);
    }

    /**
     * Guarded against re-entry by its own flag. Looks for empty days next to the focused schedule,
     * meaning two adjacent headers with no rows between them, and loads the first such day.
     * RuntimeExceptions such as out-of-range indices are logged.
     */
    private void update_schedule_focus(Schedule sched) {
        if (update_schedule_focus) return;
        update_schedule_focus=true;
        Log.i(TAG,"update_schedule_focus");
        try {
            int count = 0;
            boolean found=false;
            // The enhanced for loop keeps iterating the array it started with, even when
            // dayArchive is reassigned inside it.
            for (DataObject item : dayArchive) {
                if (item instanceof Schedule && ((Schedule) item).id.equals(sched.id)){
                    // Checks header pairs up to six rows back. At index 7, count2 is 2 and p runs
                    // 7 down to 3, so i checks pairs starting at 5, 4, 3, 2 and 1.
                    int count2 = count - 5;
                    if (count2<1)count2=1;
                    for (int p=count; p>count2;p--){
                        if (p<2) continue;
                        int i = p-2;
                        boolean isHeader = dayArchive[i] instanceof DayArchive;
                        boolean nextIsHeader = dayArchive[i+1] instanceof DayArchive;
                        if (isHeader && nextIsHeader){
                            String day = ((DayArchive) dayArchive[i]).day;
                            dayArchive = channelDay();
                            show_schedule_day_inner(day,sched,false);
                            break;
                        }

                    }
                    found=true;
                }
                // A header as the last element means the newest day has no rows yet, so that day
                // is loaded whether or not the schedule was found.
                if (item instanceof DayArchive && (count + 1) == dayArchive.length){
                    Log.i(TAG,"update_schedule_focus: "+((DayArchive) item).day);
                    show_schedule_day_inner(((DayArchive) item).day,sched,false);
                } else if (found && ((count+1)<dayArchive.length)) {
                    Log.i(TAG,"update_schedule_focus: "+dayArchive.length);
                    // After the focused schedule, the first header followed directly by another
                    // header marks an empty day, which is loaded and ends the scan.
                    if (item instanceof DayArchive && dayArchive[count+1] instanceof DayArchive) {
                        Log.i(TAG, "update_schedule_focus: " + ((DayArchive) item).day);
                        show_schedule_day_inner(((DayArchive) item).day, sched, false);
                        break;
                    }
                }
                count++;
            }
        } catch (RuntimeException e){
            e.printStackTrace();
        }
        update_schedule_focus=false;
    }

    /**
     * Hides the channel panel, then skips when the schedule is already focused or a day load is in
     * flight. The show_schedule_day flag set here is cleared by show_schedule_day_inner's onLoad,
     * or at the end when nothing needs loading.
     */
    private void schedule_focus(Schedule sched) {

        action("hide_channel",mChannelCurrent.getId());

        if (mSchedule!=null && mSchedule.id.equals(sched.id)) {
            return;
        }

        if (show_schedule_day) {
            return;
        }

        show_schedule_day=true;

        mSchedule = sched;
        schedule_focus_notify(sched);

        int count = 0;
        boolean isHeader ;
        boolean nextIsHeader ;
        boolean nextIsLast ;

        // An empty newest day is loaded first, before the scan around the focused schedule.
        if (dayArchive[dayArchive.length-1] instanceof DayArchive){
            Log.i(TAG,"show_schedule_day_inner: "+((DayArchive) dayArchive[dayArchive.length-1]).day);
            show_schedule_day_inner(((DayArchive) dayArchive[dayArchive.length-1]).day,sched,false);
            return;
        }

        for (DataObject item: dayArchive){
            /*
             * Этот день уже смотрели отдельн, он уже разложен, его не трогаем. но, если нужных двух дней
             * нет, они пустые, нужно перезакачать день и загрузить расписание.
             */

            if (item instanceof Schedule && ((Schedule) item).id.equals(sched.id)){
                // Same backward window as in update_schedule_focus: up to five header pairs before
                // the focused row.
                int count2 = count - 5;
                if (count2<1)count2=1;
                for (int p=count; p>count2;p--){
                    if (p<2) continue;
                    int i = p-2;
                    isHeader = dayArchive[i] instanceof DayArchive;
                    nextIsHeader = dayArchive[i+1] instanceof DayArchive;
                    if (isHeader && nextIsHeader){
                        String day = ((DayArchive) dayArchive[i]).day;
                        dayArchive = channelDay();
                        show_schedule_day_inner(day,sched,false);
                        return;
                    }

                }

                // Forward scan from the row after the focused schedule for the next empty day,
                // stopping two rows before the end.
                int i = count + 1;
                while (true){
                    if (i>=dayArchive.length-2) break;
                    isHeader = dayArchive[i] instanceof DayArchive;
                    nextIsHeader = dayArchive[i+1] instanceof DayArchive;

                    if (isHeader && nextIsHeader){
                        String day = ((DayArchive) dayArchive[i]).day;
                        dayArchive = channelDay();
                        show_schedule_day_inner(day,sched,false);
                        return;
                    }

                    nextIsHeader = dayArchive[i+1] instanceof DayArchive;
                    nextIsLast = i==dayArchive.length-2;

                    if (nextIsHeader && nextIsLast){
                        String day = ((DayArchive) dayArchive[i+1]).day;
                        dayArchive = channelDay();
                        show_schedule_day_inner(day,sched,false);
                        return;
                    }

                    i++;
                }

            }
            count++;
        }
        show_schedule_day=false;
    }

    /**
     * Builds the day headers, oldest first, each one day (86400 s) apart and ending at tm. With
     * the resource at 0, a local hour past 10 and archived_days 7, tm is tomorrow and days is 9,
     * so headers run from 7 days ago to tomorrow. A non-zero resource N instead ends N days ahead
     * with N+1 days, plus the archive.
     */
    private DayArchive[] channelDay() {
        long time=System.currentTimeMillis();
        int days = 2;
        if (getContext() != null && getContext().getResources().getInteger(R.integer.epg_schedule_days_before) != 0) {
            time += getContext().getResources().getInteger(R.integer.epg_schedule_days_before) * 24 * 3600 * 1000;
            days = getContext().getResources().getInteger(R.integer.epg_schedule_days_before) + 1;
        } else {
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.HOUR_OF_DAY) > 10) {
                time += 24 * 3600 * 1000;
            }
        }
        long tm = time / 1000L;
        if (tm == 0){
            tm = System.currentTimeMillis() / 1000L;
        }

        if (mChannelCurrent.archived_days != 0){
            days += mChannelCurrent.archived_days;
        }

        DayArchive[] data = new DayArchive[days];
        for (int i=1; i<=days; i++){
            long tm2 = tm - (days-i) * 60 * 60 * 24;
            // Each header's id comes from the channel's own day numbering for that timestamp.
            Integer id = mChannelCurrent.dayId(tm2);
            data[i-1] = new DayArchive(id,tm2,mChannelCurrent);
        }

        return data;
    }

    private void show_schedule(Channel channel) {
        if (channel == null) return;
        mChannelCurrent = channel;

        long time=System.currentTimeMillis();

        dayArchive = channelDay();

        String day2 = TimeFunc.sysDayFormat().format(time);

        // Finds the header whose id is today's day id; the last header is used when none matches.
        int dayId = mChannelCurrent.dayId(time / 1000L);
        int calendar = dayArchive.length - 1;

        int cnt = 0;
        for (DataObject item: dayArchive) {
            if (item.getId() == dayId) {
                calendar = cnt;
                break;
            }
            cnt++;
        }
        time = time - 24 * 3600 * 1000L;
        String day = TimeFunc.sysDayFormat().format(time);

        // Today's day is requested with no loader, so it is only fetched and cached.
        mChannelCurrent.scheduleList(((DayArchive)dayArchive[calendar]).day,null);

        // Yesterday is loaded next, and its callback shows today without taking focus.
        mChannelCurrent.scheduleList(day, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                    show_schedule_day(day2, null,false);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error,2);
            }
        });
    }

    /**
     * Ignored while a load is in flight; show_schedule_day_inner's onLoad clears the flag.
     */
    private void show_schedule_day(String day, Schedule sched, boolean show_focus) {
        if (show_schedule_day) return;
        show_schedule_day=true;
        Log.i(TAG,"show_schedule_day");
        show_schedule_day_inner(day,sched,show_focus);
    }
    /**
     * Loads the given day, then rebuilds the whole list from every day the channel already has
     * cached, not just this one.
     */
    private void show_schedule_day_inner(String day, Schedule sched, boolean show_focus) {
        Log.i(TAG,"show_schedule_day_inner:"+day);
        mChannelCurrent.scheduleList(day, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] schedules) {
                // Only one onLoad builds the list at a time; a callback arriving during a build
                // returns at once.
                if (show_schedule_day_inner) return;
                show_schedule_day_inner=true;
                show_schedule_day=false;
                // An empty day shows the empty-guide text, clears both flags and leaves the grid
                // as it was.
                if (schedules == null || schedules.length <= 0) {
                    mTitle.setText(R.string.empty_epg);
                    show_schedule_day_inner=false;
                    show_schedule_day=false;
                    return;
                }

                // When the loaded day starts after now and yesterday is not cached yet, yesterday
                // is loaded instead. The guard is cleared first so that load's onLoad is not
                // blocked.
                if (schedules[0].timestamp > System.currentTimeMillis() / 1000L){
                    String d = TimeFunc.sysDayFormat().format(System.currentTimeMillis() - 24 * 3600 * 1000L);
                    if (!mChannelCurrent.exist(d)){
                        show_schedule_day_inner=false;
                        show_schedule_day_inner(d,sched,show_focus);
                        return;
                    }
                }

                ArrayList<DataObject> arrayList = new ArrayList<>();

                dayArchive = channelDay();

                long time = System.currentTimeMillis() / 1000L;
                int count = 0;
                int pos = -1;
                // Each header is followed by its cached schedules. count is the running row count,
                // and pos takes its value at the schedule airing now, unless a target below
                // replaces it.
                for (DataObject data: dayArchive){
                    if (data instanceof DayArchive) {
                        arrayList.add(data);
                        count++;
                        String day = ((DayArchive) data).day;
                        Log.i(TAG,"Day:"+day+" exist:"+mChannelCurrent.exist(day));
                        if (mChannelCurrent.exist(day)){
                            Schedule[] scheduleDay = mChannelCurrent.getScheduleDay(day);
                            if (scheduleDay != null){
                                arrayList.addAll(Arrays.asList(scheduleDay));
                                for(Schedule schedule: scheduleDay) {
                                    count++;
                                    if (schedule.timestamp <= time && time < schedule.etm()){
                                        pos = count;
                                    }
                                }
                            }
                        }
                    } else {
                        count++;
                        arrayList.add(data);
                    }

                }
                dayArchive = arrayList.toArray(new DataObject[0]);

                // Keys and the activity stay blocked until the 50 ms timer below releases them.
                isLoading = true;

                if (getActivity() != null) {
                    ((EventsActivity)getActivity()).setIsBlocked(true);
                }

                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(dayArchive);
                verticalGrid.getVerticalGridView().setVisibility(View.VISIBLE);

                // отключить нажатия для предотвращения дребезга
                new Handler().postDelayed(()->{
                    isLoading = false;
                    if (getActivity() != null) {
                        ((EventsActivity) getActivity()).setIsBlocked(false);
                    }
                },50);

                // The explicit schedule wins, otherwise the focused one. Its index in the new list
                // becomes pos, and the last match is kept.
                Schedule target = sched;
                if (target == null && mSchedule!=null){
                    target = mSchedule;
                }

                if (target != null){
                    int count1 = 0;
                    for (DataObject data: arrayList){
                        if (data instanceof Schedule && ((Schedule) data).id.equals(target.id)){
                            pos = count1;
                        }
                        count1++;
                    }
                }

                try {
                    // With no airing or target row, the last row is selected.
                    if (pos == -1 && verticalGrid.getVerticalGridView().getAdapter() != null){
                        pos = verticalGrid.getVerticalGridView().getAdapter().getItemCount() - 1;
                    }

                    Log.i(TAG,"scroll to postition: "+pos);
                    // An in-range position is selected, and the quick channel panel is hidden when
                    // focus was asked for. Otherwise focus goes back to the channel list.
                    if (pos >=0 & verticalGrid.getVerticalGridView().getAdapter() != null & pos < verticalGrid.getVerticalGridView().getAdapter().getItemCount()) {
                        if (show_focus && target != null)
                            action("hide_channel_quick", target.channel_id);
                        verticalGrid.getVerticalGridView().setSelectedPosition(pos);
                    } else {
                        action("return_channel", mChannelCurrent == null ? 0 : mChannelCurrent.getId());
                    }
                } catch (NullPointerException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                int finalPos = pos;
                // The same position is applied again 100 ms later, or return_channel is sent if it
                // is now out of range.
                new Handler().postDelayed(()->{
                    try {
                        if ((verticalGrid.getVerticalGridView().getAdapter() != null) && finalPos < verticalGrid.getVerticalGridView().getAdapter().getItemCount()) {
                            verticalGrid.getVerticalGridView().setSelectedPosition(finalPos);
                        } else {
                            action("return_channel", mChannelCurrent == null ? 0 : mChannelCurrent.getId());
                        }
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                },100);

                // Hides the loading text and clears both flags so the next load can run.
                mTitle.setVisibility(View.GONE);
                show_schedule_day_inner=false;
                show_schedule_day=false;
            }

            @Override
            public void onError(int code, Message error) {
                // Load errors go to the global error handler with level 2.
                GlobalVar.GlobalVars().error(error,2);
            }
        });
    }

}
