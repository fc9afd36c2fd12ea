/*
 * Shows one content item's detail card with its broadcast schedule grouped by channel. onCreate
 * inflates the layout and binds the two grid fragments in setup, then loads the content by the id
 * from the intent. Once it loads, init fills the header views, and the item's schedules are
 * fetched and handed to data, which fills both grids and hides the loader. call reacts to
 * select_schedule, select_channel and playGuide: a chosen schedule marks its channel in the
 * channel grid, and a chosen channel moves the schedule grid to that channel's first entry. An
 * exit_to_play result from a child activity is passed up and closes this screen.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Schedule;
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
import android.util.SparseArray;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class ContentCardScheduleActivity extends EventsActivity {
    /**
     * Intent extra key holding the content id that this screen loads.
     */
    public static final String CONTENT_ID = "program_id";

    private ProgramCardScheduleGrid verticalGridSupportFragment;
    private ProgramCardChannelGrid programCardChannelGrid;
    private String product_id;
    /**
     * Set only when Content.one succeeds; init reads it and must not run before then.
     */
    private Content nCurrentProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_content_card_schedule);
        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The loader stays up until data finishes or the schedule request fails, and each of those
        // paths sends showLoader with 0.
        action("showLoader", 1);
        product_id = getIntent().getStringExtra(CONTENT_ID);
        Metrics.page("program_detail", product_id);
        // Default result for the caller; onActivityResult replaces it only when a child returns
        // exit_to_play.
        setResult(ActivityResult.restore_focus.index());

        // Binds the grid fields before any load starts, so data and the listeners can reach both
        // fragments.
        setup();

        // If the content fails to load, the screen just finishes, with no error shown.
        Content.one(product_id, new Content.LoaderOne() {
            @Override
            public void onLoad(Content item) {
                nCurrentProduct = item;
                init();
                // Schedules are requested only after init has filled the header from the loaded
                // item.
                nCurrentProduct.schedules(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] schedules) {
                        data( schedules);
                    }

                    @Override
                    public void onError(int error, Message message) {
                        // On failure the header stays filled but both grids stay empty; the error
                        // is shown and the loader hidden.
                        GlobalVar.GlobalVars().error(message, 2);
                        action("showLoader", 0);
                    }
                });
            }

            @Override
            public void onError(int error, Message message) {
                finish();
            }
        });

    }

    @Override
    public void call(String event, long params, JObject data) {
        super.call(event, params, data);
         switch (event) {
            case "select_schedule":
                // data is expected to be a Schedule with its channel set.
                Log.i(TAG, "select_schedule:" + ((Schedule) data).channel.name + "  " + ((Schedule) data).channel.id);
                // Marks the schedule's channel as current, then refreshes the channel grid so the
                // mark is redrawn, and selects that channel's row by id.
                ChannelPresenter.setChannel(((Schedule) data).channel);
                ((DataObjectAdapter) programCardChannelGrid.getAdapter()).notifyChangedData();
                int pos = ((DataObjectAdapter) programCardChannelGrid.getAdapter()).getPosition(((Schedule) data).channel.getId());
                programCardChannelGrid.setSelectedPosition(pos);
                break;
            case "select_channel":
                // params 1 hides bordersImage and select and shows border; any other value does
                // the reverse.
                findViewById(R.id.bordersImage).setVisibility(params == 1 ? View.GONE : View.VISIBLE);
                findViewById(R.id.select).setVisibility(params == 1 ? View.GONE : View.VISIBLE);
                findViewById(R.id.border).setVisibility(params == 1 ? View.VISIBLE : View.GONE);
                break;
            case "playGuide":
                // A playGuide event with no schedule is ignored, with no metric sent.
                if (data == null) {
                    return;
                }
                Metrics.event("play_schedule", ((Schedule) data).id);
                playGuide((Schedule) data);
                break;
        }

    }

    /**
     * Groups schedules by channel. Channels keep the order in which they first appear, and each
     * channel's schedules keep their input order. Example: [A1, B1, A2] gives channels [A, B] and
     * schedules [A1, A2, B1]. Both arrays are padded with four blank entries at the end.
     */
    private void data(Schedule[] schedules) {

        SparseArray<Channel> channelSparseArray = new SparseArray<>();
        ArrayList<Channel> arrChan = new ArrayList<>();
        ArrayList<Schedule> arrShedules = new ArrayList<>();
        for (Schedule c : schedules) {
            // добавляем в список каналов если его там нет
            if (channelSparseArray.indexOfKey(c.channel_id) < 0) {
                channelSparseArray.put(c.channel_id, c.channel);
                arrChan.add(c.channel);

                // Rescans the whole input for this channel, so the work grows with schedules times
                // channels.
                for (Schedule sh : schedules)
                    if (sh.channel_id == c.channel_id) {
                        arrShedules.add(sh);
                    }
            }


        }

        // The target array is four longer than the list, so List.toArray fills the front and
        // leaves a null at index size. The loop then fills the four trailing slots with blank
        // schedules. Example: 3 schedules give length 7, with blanks at 3 to 6.
        Schedule[] shedules = arrShedules.toArray(new Schedule[arrShedules.size() + 4]);
        for (int i = arrShedules.size(); i < arrShedules.size() + 4; i++)
            shedules[i] = new Schedule();

        // Same four-slot padding for the channel array, bounded by channels.length.
        Channel[] channels = arrChan.toArray(new Channel[arrChan.size() + 4]);
        for (int i = arrChan.size(); i < channels.length; i++)
            channels[i] = new Channel();

        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(shedules);
        ((DataObjectAdapter) programCardChannelGrid.getAdapter()).setData(channels);

        // Selects the first schedule and gives the schedule grid focus, so remote keys land there
        // first.
        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(0);
        verticalGridSupportFragment.getVerticalGridView().requestFocus();
        action("showLoader", 0);
        findViewById(R.id.bordersImage).setVisibility(View.VISIBLE);
        findViewById(R.id.select).setVisibility(View.VISIBLE);
    }

    /**
     * Bind to fragments and set their listeners.
     */
    private void setup() {
        // Each fragment is looked up in the layout, and its listeners are attached only if the
        // lookup returned a fragment.
        verticalGridSupportFragment = (ProgramCardScheduleGrid)
                getSupportFragmentManager().findFragmentById(R.id.scheduleList);
        if (verticalGridSupportFragment != null) {

            // Selecting a schedule raises select_schedule with its id and the item, which call
            // uses to sync the channel grid.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                                action("select_schedule", ((Schedule) item).getId(), (Schedule) item);
                            }
            );
            // A click goes through the global action playGuide rather than this activity's own
            // action.
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> GlobalVar.GlobalVars().action("playGuide", ((Schedule) item).getId(), (Schedule) item));
        }

        programCardChannelGrid = (ProgramCardChannelGrid) getSupportFragmentManager().findFragmentById(R.id.channelsList);
        if (programCardChannelGrid != null) {
            // Returns early when no channel is current, when the item is null, or when the item is
            // already the current channel. A selection that matches the channel just set by
            // select_schedule therefore leaves the schedule grid where it is.
            programCardChannelGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                        if (ChannelPresenter.getChannel() == null)
                            return;
                        Channel chan = (Channel) item;
                        if (chan == null) {
                            return;
                        }
                        if (chan.id == ChannelPresenter.getChannel().getId())
                            return;

                        // Linear search for the first schedule on the chosen channel. Because data
                        // groups schedules by channel, this is the start of that channel's block;
                        // if none matches, the grid is not moved.
                        Schedule[] shedules = (Schedule[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData();
                        int pos = 0;
                        for (Schedule s : shedules) {
                            if (s.channel_id == chan.getId()) {
                                verticalGridSupportFragment.setSelectedPosition(pos);
                                break;
                            }
                            pos++;
                        }
                    }
            );
        }
    }

    /**
     * Fills the header: title, genres, year and countries, description, and the age and rating
     * badges.
     */
    private void init() {
        ((TextView) findViewById(R.id.title)).setText(nCurrentProduct.name);

        // Genre names are joined with ", ". For example, Drama and Comedy give "Drama, Comedy";
        // with no genres the view is hidden.
        StringBuilder text = new StringBuilder();
        if (nCurrentProduct.genres != null) {
            for (Content.ContentGenre row : nCurrentProduct.genres) {
                if (text.toString().length() > 0)
                    text.append(", ");
                text.append(row.name);
            }
        }
        if (text.toString().length() > 0) {
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.genres)).setText(text);
        } else
            findViewById(R.id.genres).setVisibility(View.GONE);

        // The year comes first, then country names, all joined with ", ". For example, 2010 and
        // France give "2010, France".
        text = new StringBuilder();
        if (nCurrentProduct.year != null)
            text.append(nCurrentProduct.year);
        if (nCurrentProduct.countries != null) {
            for (Content.ContentCountrie row : nCurrentProduct.countries) {
                if (text.toString().length() > 0)
                    text.append(", ");
                text.append(row.name);
            }
        }
        if (text.toString().length() > 0) {
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.countries)).setText(text);
        } else
            findViewById(R.id.countries).setVisibility(View.GONE);

        // The full description wins over shortDescription; if both are null, the field is set to
        // an empty string.
        String val = nCurrentProduct.shortDescription;
        if (nCurrentProduct.description != null)
            val = nCurrentProduct.description;
        if (val == null)
            val = "";
        ((TextView) findViewById(R.id.description)).setText(val);


        TextView textField = findViewById(R.id.prodAge);
        // The info block is shown only if at least one of age, IMDb or Kinopoisk is positive.
        boolean show = false;
        if (nCurrentProduct.age > 0) {
            show = true;
            // The age_title resource is formatted with the age as a string.
            textField.setText(getString(R.string.age_title, String.valueOf(nCurrentProduct.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if (nCurrentProduct.ratingIMDB > 0) {
            show = true;
            ((TextView) findViewById(R.id.imdbVal)).setText(GlobalVar.rating(nCurrentProduct.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (nCurrentProduct.ratingKinopoisk > 0) {
            show = true;
            ((TextView) findViewById(R.id.kpVal)).setText(GlobalVar.rating(nCurrentProduct.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.kpView).setVisibility(View.GONE);

        findViewById(R.id.info).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends the back metric every time any child activity returns, whatever its result.
        Metrics.back("program_detail", String.valueOf(product_id));
        super.onActivityResult(requestCode, resultCode, data);

        // exit_to_play is forwarded to this screen's caller, and this screen closes.
        if (ActivityResult.getValue(resultCode) == ActivityResult.exit_to_play) {
            setResult(ActivityResult.exit_to_play.index());
            finish();
        }

    }
}
