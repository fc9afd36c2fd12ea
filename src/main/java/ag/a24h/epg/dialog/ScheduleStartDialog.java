/*
 * Dialog of fixed scaled size that shows a schedule's poster and details with a list of actions:
 * play, favorite toggle and a last action that closes it. The caller must call setSchedule with a
 * schedule whose program is non-null before the dialog is created. onCreate draws the image and
 * texts, builds the action list from the current favorite state, then loads the program again by
 * id through Program.one and rebuilds the list. A favorite toggle adds or deletes through Users
 * and then reloads the program the same way. Play sends a "schedule_play" action carrying the
 * schedule and closes the dialog.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class ScheduleStartDialog extends EventDialog {
    private Schedule schedule;
    /**
     * Created on the first list() call; later calls only swap its data, so the list widget keeps
     * one adapter.
     */
    private ApiViewAdapter mApiViewAdapter;
    private ListVertical listVertical;

    public ScheduleStartDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    /**
     * onCreate reads this schedule, and loadImage, list and loadFav all read schedule.program
     * without checking it for null.
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_schedule_start);
        if(getWindow() != null) {
            // Unlike the continue dialog, the window gets a fixed 1280x720 size scaled by
            // GlobalVar.scaleVal rather than filling the screen.
            getWindow().setLayout(GlobalVar.scaleVal(1280), GlobalVar.scaleVal(720));
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        listVertical = findViewById(R.id.listView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        listVertical.setLayoutManager(mLayoutManager);
        if(schedule != null) {
            Metrics.page("schedule_start", schedule.program != null ? schedule.program.id : 0L);
            loadImage();
            // The list is built first from the program already in the schedule, with focus on the
            // first action, and rebuilt once loadFav gets a fresh copy.
            list(false);
            loadFav(false);
        }
    }


    /**
     * Replaces schedule.program with the loaded copy and rebuilds the actions, so labels follow
     * the favorite state. selectFav only matters when the adapter is first created; later calls
     * just swap the data.
     */
    private void loadFav(boolean selectFav) {
        Program.one(this.schedule.program.id, new Program.LoaderOne() {
            @Override
            public void onLoad(final Program _program) {
                ScheduleStartDialog.this.schedule.program = _program;
                list(selectFav);
            }
            @Override
            public void onError(int error, final Message message) {
                // On a load error the shared error display is used and the list stays as it was
                // built.
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }


    /**
     * A non-null favorite means the program is already a favorite, so it is deleted by the
     * favorite's id; otherwise it is added. Either way the returned program is stored and then
     * replaced again by the copy that loadFav(true) loads.
     */
    private void fav() {
        Metrics.event("toggle_favorite", schedule.id);
        if(schedule.program.favorite != null) {
            Users.favoritesDelete(schedule.program.favorite.id, new Program.LoaderOne() {
                @Override
                public void onLoad(final Program _program) {
                    ScheduleStartDialog.this.schedule.program = _program;
                    loadFav(true);
                }

                @Override
                public void onError(int error, final Message message) {
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        } else {
            Users.favorites(schedule.program, new Program.LoaderOne() {
                @Override
                public void onLoad(final Program _program) {
                    ScheduleStartDialog.this.schedule.program = _program;
                    loadFav(true);
                }
                @Override
                public void onError(int error, final Message message) {
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            });
        }
    }

    private void list(boolean selectFav) {
        // The label array follows the favorite state, so the favorite action's text changes after
        // each toggle.
        final Name[] actions = Name.fromStrings(getContext().getResources().getStringArray(
                schedule.program.favorite != null ? R.array.schedule_action_fav : R.array.schedule_action));
        if(mApiViewAdapter != null)
            mApiViewAdapter.setDataSet(actions);
        else {
            // The last argument before true picks the initially selected action: the id at index 1
            // when selectFav is set, else the one at index 0.
            mApiViewAdapter = new ApiViewAdapter<>(actions, (v, data, type) -> {
                // Only clicks act; focus changes reach this callback too and are ignored.
                if (type != FocusType.click)
                    return;
                // the last action closes the dialog
                if(data.getId() == actions.length - 1)
                    dismiss();
                // Toggling the favorite leaves the dialog open; the list refreshes when the reload
                // finishes.
                if(data.getId() == 1)
                    fav();
                // Play logs a metric, sends the schedule with its id through the base dialog's
                // action, then closes.
                if(data.getId() == 0) {
                    Metrics.event("play", schedule.id);
                    action("schedule_play", schedule.getId(), schedule);
                    dismiss();
                }
            }, SelectHolder.class, actions[selectFav ? 1 : 0].getId(), true);
            listVertical.setAdapter(mApiViewAdapter);
        }
    }


    /**
     * Fills the same views as the continue dialog's init, with the episode description winning
     * over the program's when non-empty.
     */
    private void init(Program program) {
        ((TextView) findViewById(R.id.title)).setText(program.name);
        if(schedule.episode == null) {
            findViewById(R.id.sub_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sub_title)).setText(schedule.episode.name);
        }

        String description = program.description;
        if(schedule.episode != null && schedule.episode.description != null && !schedule.episode.description.isEmpty())
            description = schedule.episode.description;

        // Genres are joined with commas, e.g. "Drama" and "Comedy" give "Drama, Comedy"; the row
        // is hidden when the result is empty.
        StringBuilder genres = new StringBuilder();
        if(program.genres != null) {
            for (Genre genre: program.genres) {
                if(genres.toString().length() > 0)
                    genres.append(", ");
                genres.append(genre.name);
            }
        }
        if(genres.toString().length() > 0) {
            findViewById(R.id.genres).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.genres)).setText(genres);
        } else
            findViewById(R.id.genres).setVisibility(View.GONE);

        // Year, then countries, e.g. year 2010 with country A gives "2010 " plus the year string,
        // then ", A".
        StringBuilder inf = new StringBuilder();
        if(program.year != null) {
            inf.append(program.year);
            inf.append(" ");
            inf.append(getContext().getString(R.string.year));
        }
        if(program.countries != null) {
            for (Countrie country : program.countries) {
                if(inf.toString().length() > 0)
                    inf.append(", ");
                inf.append(country.name);
            }
        }
        if(inf.toString().length() > 0) {
            findViewById(R.id.countries).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.countries)).setText(inf);
        } else
            findViewById(R.id.countries).setVisibility(View.GONE);


        if(description == null && program.description != null)
            description = program.description;
        // A null description is shown as empty text.
        if(description == null)
            description = "";
        ((TextView) findViewById(R.id.description)).setText(description);

        TextView prodAge = (TextView) findViewById(R.id.prodAge);
        // The info block stays visible if at least one of the age, IMDb or Kinopoisk rows is
        // shown.
        boolean have = false;
        if (program.age > 0) {
            prodAge.setText(getContext().getString(R.string.age_title, String.valueOf(program.age)));
            findViewById(R.id.prodAgeView).setVisibility(View.VISIBLE);
            have = true;
        } else
            findViewById(R.id.prodAgeView).setVisibility(View.GONE);

        if (program.ratingIMDB > 0) {
            ((TextView) findViewById(R.id.imdbVal)).setText(String.valueOf(program.ratingIMDB));
            findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            have = true;
        } else
            findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (program.ratingKinopoisk > 0) {
            ((TextView) findViewById(R.id.kpVal)).setText(String.valueOf(program.ratingKinopoisk));
            findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            have = true;
        } else
            findViewById(R.id.kpView).setVisibility(View.GONE);
        findViewById(R.id.info).setVisibility(have ? View.VISIBLE : View.GONE);
    }

    /**
     * The 2:3 image is tried first with no orientation check, falling back to the "poster" image.
     */
    private void loadImage() {
        String url = schedule.program.getImageAr("2:3");
        ImageView imageView = (ImageView) findViewById(R.id.preview);
        if(url == null || url.isEmpty())
            url = schedule.program.getImage("poster");
        if (url != null && !url.isEmpty()) {
            // The query asks for a 300x450 image scaled by GlobalVar.scaleVal, keeping the 2:3
            // shape.
            url += "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450);
            Picasso.get().load(url).into(imageView);
        } else {
            // Without an image, the buttons lose their margins so they take the poster's space.
            imageView.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) findViewById(R.id.buttons).getLayoutParams()).setMargins(0,0,0,0);
        }
        init(schedule.program);
    }
}
