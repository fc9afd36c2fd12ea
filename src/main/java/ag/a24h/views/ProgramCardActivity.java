/*
 * Shows one program's detail card, with its header text and two linked grids: the channels that
 * air it and all its schedule entries. onCreate inflates the layout, shows the loader and wires
 * both grid fragments in setup. It then loads the program, fills the header in init, requests the
 * program's schedule, and hands the result to data to fill both grids. After that, selecting a
 * schedule sends select_schedule, which moves the channel grid to that schedule's channel.
 * Selecting a different channel moves the schedule grid to that channel's first entry, and
 * clicking a schedule leads to the playGuide case of call.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.views.presenters.ChannelPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ProgramCardActivity extends EventsActivity {
    /**
     * Id read from the program_id extra, 0 when the extra is absent, and reused for the page and
     * back metrics.
     */
    private long product_id;
    /**
     * Found by fragment id in setup; data fills its adapter and the channel listener scans that
     * adapter's array.
     */
    private ProgramCardScheduleGrid verticalGridSupportFragment;
    private ProgramCardChannelGrid programCardChannelGrid;
    /**
     * Assigned only in the program's onLoad callback, immediately before init reads it.
     */
    private Program nCurrentProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflation runs out of memory or fails, the activity closes and returns, because every
        // later step looks up views from this layout.
        try {
            setContentView(R.layout.activity_program_card);
        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The loader stays up until the schedule arrives or fails to load.
        action("showLoader", 1);
        product_id = getIntent().getLongExtra("program_id", 0);

        Metrics.page("program_detail", product_id);
        // Default result for the caller; onActivityResult replaces it with exit_to_play when a
        // child screen asks to go to playback.
        setResult(ActivityResult.restore_focus.index());
        // Runs before the load starts so the grid fields and their listeners already exist when
        // the callbacks call init and data.
        setup();

        // Two chained requests: the schedule is fetched from the loaded program object, so it can
        // only start after the program's onLoad.
        Program.one(product_id, new Program.LoaderOne() {
            @Override
            public void onLoad(Program p) {
                nCurrentProduct = p;
                init();
                nCurrentProduct.schedule(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] data) {
                        data(data);
                    }

                    @Override
                    public void onError(int errorCode, Message errorMessage) {
                        // On a schedule failure the message is reported and the loader is hidden,
                        // leaving the header filled and both grids empty.
                        GlobalVar.GlobalVars().error(errorMessage, 2);
                        action("showLoader", 0);
                    }
                });
            }

            @Override
            public void onError(int errorCode, Message errorMessage) {
                // If the program itself fails to load, the screen closes without showing the
                // error.
                finish();
            }

        });

    }


    @Override
    public void call(String fun, long l, JObject o) {
        super.call(fun, l, o);
        switch (fun) {
            case "select_channel":
                findViewById(R.id.bordersImage).setVisibility(l == 1 ? View.GONE : View.VISIBLE);
                findViewById(R.id.select).setVisibility(l == 1 ? View.GONE : View.VISIBLE);
                findViewById(R.id.border).setVisibility(l == 1 ? View.VISIBLE : View.GONE);
                break;
            case "select_schedule":
                // Keeps the channel grid in step with the selected schedule. The schedule's
                // channel becomes ChannelPresenter's current channel, the channel rows are
                // refreshed, and the row with that channel id is selected. Schedules with a null
                // channel are ignored.
                if (o != null) {
                    Schedule schedule = (Schedule) o;
                    if (schedule.channel == null) {
                        break;
                    }
                    Log.i(TAG, "select_schedule:" + schedule.channel.name + "  " + schedule.channel.id);
                    ChannelPresenter.setChannel(schedule.channel);
                    ((DataObjectAdapter) programCardChannelGrid.getAdapter()).notifyChangedData();
                    int ind = ((DataObjectAdapter) programCardChannelGrid.getAdapter()).getPosition(schedule.channel.getId());
                    programCardChannelGrid.setSelectedPosition(ind);
                }
                break;

            case "playGuide":
                // The cast is done before the null check because a null o casts without error.
                Schedule guide = (Schedule) o;

                if (guide != null) {
                    Metrics.event("play_schedule", guide.id);
                    playGuide(guide);
                }
                break;

        }
    }

    /**
     * Groups schedules by channel in order of first appearance, and keeps the source order within
     * each channel. For data [A1, B1, A2], where the letter is the channel, list becomes [A, B]
     * and sheduleList becomes [A1, A2, B1]. The map is used only to skip channels that have
     * already been seen. Each new channel rescans the whole array, so the cost grows with entries
     * times channels.
     */
    private void data(Schedule[] data) {
        HashMap<Integer, Channel> channels = new HashMap<>();
        ArrayList<Channel> list = new ArrayList<Channel>();
        ArrayList<Schedule> sheduleList = new ArrayList<Schedule>();
        for (Schedule schedule : data) {
            if (!channels.containsKey(schedule.channel_id)) {
                channels.put(schedule.channel_id, schedule.channel);
                list.add(schedule.channel);
                for (Schedule guide : data) {
                    if (guide.channel_id == schedule.channel_id) {
                        sheduleList.add(guide);
                    }
                }
            }
        }
        // both lists end with four empty placeholder items
        Schedule[] sh = sheduleList.toArray(new Schedule[sheduleList.size() + 4]);
        for (int i = sheduleList.size(); i < sheduleList.size() + 4; i++)
            sh[i] = new Schedule();
        Channel[] lt = list.toArray(new Channel[list.size() + 4]);
        for (int i = list.size(); i < lt.length; i++)
            lt[i] = new Channel();

        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(sh);
        ((DataObjectAdapter) programCardChannelGrid.getAdapter()).setData(lt);

        // Selecting position 0 and focusing the schedule grid makes the first entry current; its
        // channel reaches the channel grid through the selection listener.
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        // The loader is hidden only here or in the schedule error callback, once the grids hold
        // data.
        action("showLoader", 0);
        findViewById(R.id.bordersImage).setVisibility(View.VISIBLE);
        findViewById(R.id.select).setVisibility(View.VISIBLE);

    }

    private void setup() {
        verticalGridSupportFragment = (ProgramCardScheduleGrid) getSupportFragmentManager().findFragmentById(R.id.scheduleList);
        if (verticalGridSupportFragment != null) {
            // A selected schedule is re-sent as select_schedule through this activity's action,
            // which reaches the select_schedule case of call.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    Schedule schedule = (Schedule) item;
                    action("select_schedule", schedule.getId(), schedule);
                }
            });
            // The click goes through the global GlobalVar action rather than this activity's
            // action.
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                GlobalVar.GlobalVars().action("playGuide", ((Schedule) item).getId(), ((Schedule) item));
            });
        }
        programCardChannelGrid = (ProgramCardChannelGrid) getSupportFragmentManager().findFragmentById(R.id.channelsList);
        if (programCardChannelGrid != null) {
            // Does nothing until select_schedule has set a current channel. It also does nothing
            // when the selected channel is already current, which is the case when the schedule
            // grid caused the move.
            programCardChannelGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (ChannelPresenter.getChannel() == null) {
                    return;
                }
                Channel channel = (Channel) item;
                if (channel == null) {
                    return;
                }
                if (channel.id != ChannelPresenter.getChannel().getId()) {
                    // Linear scan for the first schedule with this channel's id. Because data
                    // grouped entries by channel, that is the start of the channel's block.
                    // Nothing moves when no entry matches.
                    Schedule[] data = (Schedule[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData();
                    int index = 0;
                    for (Schedule schedule : data) {
                        if (schedule.channel_id == channel.getId()) {
                            verticalGridSupportFragment.setSelectedPosition(index);
                            break;
                        }
                        index++;
                    }
                }
            });
        }
    }

    /**
     * Fills the header from nCurrentProduct and hides each text block or badge that has nothing to
     * show.
     */
    private void init() {
        ((TextView) findViewById(R.id.title)).setText(nCurrentProduct.name);

        // Genre names are joined with ", ", and the genres view is hidden when the result is
        // empty.
        StringBuilder param = new StringBuilder();
        if (nCurrentProduct.genres != null)
            for (Genre genre : nCurrentProduct.genres) {
                if (param.toString().length() > 0) param.append(", ");
                param.append(genre.name);
            }
        if (param.toString().length() > 0) {
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.genres)).setText(param);
        } else
            findViewById(R.id.genres).setVisibility(View.GONE);


        // The year comes first, then the countries: year 1999 with countries [US, FR] gives "1999,
        // US, FR"; with no year it gives "US, FR".
        StringBuilder paramFlags = new StringBuilder();
        if (nCurrentProduct.year != null)
            paramFlags.append(nCurrentProduct.year);


        if (nCurrentProduct.countries != null)
            for (Countrie country : nCurrentProduct.countries) {
                if (paramFlags.toString().length() > 0) paramFlags.append(", ");
                paramFlags.append(country.name);
            }
        if (paramFlags.toString().length() > 0) {
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.countries)).setText(paramFlags);
        } else
            findViewById(R.id.countries).setVisibility(View.GONE);

        // The full description wins over the short one, and an empty string is used when both are
        // null.
        String description = nCurrentProduct.shortDescription;
        if (nCurrentProduct.description != null) {
            description = nCurrentProduct.description;
        }
        if (description == null) {
            description = "";
        }

        ((TextView) findViewById(R.id.description)).setText(description);

        // Becomes true if at least one of the age, IMDb or Kinopoisk badges is shown; otherwise
        // their container is hidden as well.
        boolean visible = false;
        TextView prodAge = findViewById(R.id.prodAge);
        boolean age = nCurrentProduct.age > 0;
        if (age) {
            prodAge.setText(getString(R.string.age_title, String.valueOf(nCurrentProduct.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            visible = true;
        } else
            findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if (nCurrentProduct.ratingIMDB > 0) {
            ((TextView) findViewById(R.id.imdbVal)).setText(GlobalVar.rating(nCurrentProduct.ratingIMDB));
            visible = true;
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (nCurrentProduct.ratingKinopoisk > 0) {
            ((TextView) findViewById(R.id.kpVal)).setText(GlobalVar.rating(nCurrentProduct.ratingKinopoisk));
            visible = true;
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.kpView).setVisibility(View.GONE);

        findViewById(R.id.info).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("program_detail", String.valueOf(product_id));
        super.onActivityResult(requestCode, resultCode, data);

        if (ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play) {
            setResult(ActivityResult.exit_to_play.index());
            finish();
        }
    }
}
