/*
 * Full-screen dialog that shows one schedule's poster and details beside a list of history
 * entries, so the user can pick where to continue. The caller must call setSchedule before the
 * dialog is created, because onCreate reads both the schedule and the history array. onCreate
 * fills the poster and texts from schedule.program and binds the list. When a "play_history" event
 * arrives, the chosen History is passed to the listener given to show, and the dialog dismisses.
 * Cancelling while Channel.current is null finishes the host activity.
 */
package ag.a24h.epg.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class ScheduleContinueDialog extends EventDialog {
    /**
     * Set only by show(OnSelectListener); when the plain show() is used it stays null, and a
     * selection then only dismisses the dialog.
     */
    private OnSelectListener onSelectListener;
    private Schedule schedule;
    private VerticalList listVertical;
    /**
     * Holds the caller's entries plus one trailing empty History; its length also caps the
     * description's line count in list().
     */
    private History[] historyList;

    public interface OnSelectListener {
        public void onSelect(History entry);
    }

    public ScheduleContinueDialog(EventsHandler handler) {
        super(handler, R.style.full_screen_dialog);
    }

    /**
     * The entries are copied into an array one slot longer and a blank History fills the extra
     * slot, e.g. 3 entries give a 4-element array with the blank at index 3. A null historyList
     * throws NullPointerException here.
     */
    public void setSchedule(Schedule schedule, History[] historyList) {
        this.schedule = schedule;
        this.historyList = new History[historyList.length + 1];
        System.arraycopy(historyList, 0, this.historyList, 0,
                historyList.length);
        this.historyList[historyList.length] = new History(); // create empty
                                                              // element
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_schedule_continue_dialog);
        Window win = getWindow();
        if (win != null) {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        listVertical = findViewById(R.id.listView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(mLayoutManager);
        // The close control is optional in the layout, so it is looked up before a listener is
        // attached.
        if (findViewById(R.id.out) != null) {
            findViewById(R.id.out).setOnClickListener(view -> {
                ScheduleContinueDialog.this.cancel();
            });
        }
        // With no schedule the bare layout is shown: no metric, poster or list; the metric id
        // falls back to 0 when there is no program.
        if(schedule != null) {
            Metrics.page("continue_play", schedule.program != null ? schedule.program.id : 0L);
            loadImage();
            list();
        }
        // Any cancel, by the close control or the back key, finishes the host activity when no
        // channel is current, instead of returning to it.
        setOnCancelListener(dialog -> {
            if(Channel.current == null)
                activity.getActivity().finish();
        });
    }


    /**
     * Each optional block is set to GONE when it has nothing to show, so the layout collapses
     * around it.
     */
    private void init(Program program) {
        ((TextView) findViewById(R.id.title)).setText(program.name);
        if(schedule.episode == null) {
            findViewById(R.id.sub_title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sub_title)).setText(schedule.episode.name);
        }

        // A non-empty episode description replaces the program's own description.
        String description = program.description;
        if(schedule.episode != null && schedule.episode.description != null && !schedule.episode.description.isEmpty())
            description = schedule.episode.description;

        StringBuilder genres = new StringBuilder();
        if(program.genres != null) {
            for (Genre genre: program.genres) {
                // A separator is added only once the builder holds text, e.g. genres "Drama" and
                // "Comedy" give "Drama, Comedy".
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

        // Year comes first, then countries, e.g. year 2010 with countries A and B gives "2010 "
        // plus the year string, then ", A, B".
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
        // A null description becomes empty text, so the view is cleared rather than left holding
        // its layout text.
        if(description == null)
            description = "";
        ((TextView) findViewById(R.id.description)).setText(description);

        TextView prodAge = (TextView) findViewById(R.id.prodAge);
        // Records whether the age, IMDb or Kinopoisk row is shown; the whole info block is hidden
        // when none of them is.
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
     * In landscape the 2:3 image is tried first, otherwise the "poster" image; an empty result
     * falls back to "poster". With no URL the image is hidden and the buttons' margins are cleared
     * so they move into its place. The texts are filled only when schedule.program exists.
     */
    private void loadImage() {
        if (schedule.program != null) {
            String url = schedule.program.getImageAr("2:3");
            Resources res = getContext().getResources();
            boolean landscape = res.getBoolean(R.bool.landscape);
            if(!landscape)
                url = schedule.program.getImage("poster");

            ImageView imageView = (ImageView) findViewById(R.id.preview);
            if(url == null || url.isEmpty())
                url = schedule.program.getImage("poster");
            if (url != null && !url.isEmpty()) {
                // Requests a 300x450 image scaled by GlobalVar.scaleVal, which keeps the 2:3
                // poster shape.
                url += "?w=" + GlobalVar.scaleVal(300) + "&h=" + GlobalVar.scaleVal(450);
                Picasso.get().load(url).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) findViewById(R.id.buttons).getLayoutParams()).setMargins(0,0,0,0);
            }
            init(schedule.program);
        }
    }



    /**
     * The listener is stored before super.show(), which runs onCreate on the first show.
     */
    public void show(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        super.show();
    }

    private void list() {
        // The description gives up lines as the history grows, e.g. 2 entries make a 3-element
        // array and leave 5 lines.
        int linesCount = 8 - historyList.length;
        ((TextView) findViewById(R.id.description)).setMaxLines(linesCount);

        ContinueAdapter adapter = new ContinueAdapter(historyList);
        listVertical.setAdapter(adapter);
    }

    @Override
    protected void onEvent(String key, long id, Intent intent) {
        super.onEvent(key, id, intent);
        // The selected History arrives serialized under the "obj" extra; the dialog dismisses
        // whether or not a listener is set.
        if("play_history".equals(key)) {
            if(onSelectListener != null)
                onSelectListener.onSelect((History) intent.getSerializableExtra("obj"));
            dismiss();
        }
    }
}
