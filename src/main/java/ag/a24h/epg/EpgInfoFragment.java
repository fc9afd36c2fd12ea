/*
 * Fills the detail card beside the schedule list with either a catalogue item (Content) or a
 * broadcast programme (Program) chosen by broadcast events. onEvent stores the object and its
 * schedule id, then showContent or showSchedule fills the image, description, age badge,
 * genre/year line, ratings and title. The favourites button passes the fragment itself as the
 * callback object, and onLoad then refetches whichever objects are held. "select_schedule" stores
 * the schedule entry the play button starts. Left from the details button sends "return_schedule"
 * with the current object, handing focus back to the list.
 */
package ag.a24h.epg;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class EpgInfoFragment extends Base24hFragment implements Content.LoaderOne {
    protected final static String TAG = "EpgInfoFragment";
    /**
     * Stays 0 until a show event arrives; "select_info" requests are matched against this value.
     */
    private long schedule_id = 0;                           // ID текущей записи расписания
    private Program program;
    private Content content;
    private TextView mTextAge;
    private TextView mTextGenresYear;
    private TextView mTextView;
    private TextView mTextName;
    private ImageView mImageView;

    /**
     * Null until "select_schedule" arrives, and while it is null the play button does nothing.
     */
    private Schedule current_guide;

    public EpgInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main() runs after mMainView is inflated because it is called once the layout is
        // available.
        mMainView = inflater.inflate(R.layout.fragment_epg_info, container, false);
        main();

        mImageView = mMainView.findViewById(R.id.guidePrevView);
        mTextAge = mMainView.findViewById(R.id.prodAge);
        mTextGenresYear = mMainView.findViewById(R.id.prodGenresYear);
        mTextView = mMainView.findViewById(R.id.epgDescription);
        mTextName = mMainView.findViewById(R.id.epgName);

        // на избранное
        mMainView.findViewById(R.id.favProduct).setOnClickListener((v) -> {
            if (content == null & program == null)
                return;
            // When both a content and a program are held, each one is toggled: an existing
            // favourite entry is removed by its id, otherwise the item is added.
            if (content != null) {
                if (content.favorite != null)
                    Users.favoritesDelete(content.favorite.id, EpgInfoFragment.this);
                else
                    Users.favorites(content, EpgInfoFragment.this);
            }
            if (program != null) {
                if (program.favorite != null)
                    Users.favoritesDelete(program.favorite.id, EpgInfoFragment.this);
                else
                    Users.favorites(program, EpgInfoFragment.this);
            }
        });

        // кнопка подробнее
        mMainView.findViewById(R.id.moreButton).setOnClickListener(view -> {
            // Opens details for every object held, so both screens are requested when content and
            // program are both set.
            if (content != null)
                showContent(content.id);
            if (program != null)
                showProgram(program.id);
        });

        // Кнопка воспроизведения
        mMainView.findViewById(R.id.playButton).setOnClickListener(view -> {
            // Playback is started from the stored schedule entry, not from the displayed program.
            // The callback hides the catalog and shows the player at once, and requests the player
            // controls 100 ms later through a new Handler.
            if (current_guide != null) {
                if (program != null)
                    Metrics.event( "play", program.id);
                current_guide.playBack(new Runnable() {
                    @Override
                    public void run() {
                        action("hideCatalog", 0);
                        action("showPlayer", 0);
                        new Handler().postDelayed(() -> EpgInfoFragment.this.action("showPlayerControls", 0), 100);
                    }
                });
            }
        });

        // Every key action here returns true except Enter key-down. Consuming the key-up stops the
        // view's own click-on-release handling, so details open once, from the key-down.
        mMainView.findViewById(R.id.moreButton).setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (GlobalVar.isEnter(keyEvent)) {
                    if (content != null)
                        showContent(content.id);
                    if (program != null)
                        showProgram(program.id);
                    return false;
                }else if( i == KeyEvent.KEYCODE_DPAD_RIGHT )
                    mMainView.findViewById(R.id.playButton).requestFocus();
                else if( i == KeyEvent.KEYCODE_DPAD_LEFT){
                    if (program != null)
                        action("return_schedule", 0, program);
                    if (content != null)
                        action("return_schedule", 0, content);
                }
            }
            return true;
        });

        return mMainView;
    }
    // полуяение события
    @Override
    protected void onEvent(String event, long param, Intent intent) {
        super.onEvent(event, param, intent);

        switch (event) {
            case "epg_select_channel_archive":
            case "epg_select_channel": {
                // переключение канала для EPG
                mMainView.setVisibility(View.VISIBLE);
                break;
            }

            case "show_content": {
                // обновили карточку о содержимом, нужно обновить описание
                mMainView.setVisibility(View.VISIBLE);
                // This clears program so only the content is shown and acted on, and param becomes
                // the schedule id the card belongs to.
                content = (Content) intent.getSerializableExtra("obj");
                program = null;
                schedule_id = param;
                showContent();
                break;
            }

            case "show_program":{
                // обновили карточку о EPG, нужно обновить описание
                mMainView.setVisibility(View.VISIBLE);
                // The instanceof test also rejects a missing extra. A program for the same
                // schedule id replaces the field but is not redrawn, and content is kept.
                if (intent.getSerializableExtra("obj") instanceof Program){
                    program = (Program) intent.getSerializableExtra("obj");
                    if ( schedule_id != param){
                        schedule_id = param;
                        content = null;
                        showSchedule();
                    }
                }
                break;
            }
            // установка фокуса
            case "select_info": {
                // Focus moves only if the request targets the entry the card is currently showing.
                if (param == schedule_id) {
                    select();
                }
                break;
            }

            case "return_channel":
            case "categorie_focus":{
                mMainView.setVisibility(View.GONE);
                break;
            }

            case "select_schedule":{
                current_guide = (Schedule) intent.getSerializableExtra("obj");
                break;
            }
        }
    }

    // установить фокус
    private void select(){
        mMainView.findViewById(R.id.moreButton).requestFocus();
    }

    private void showContent(){
        // картнка
        String url = content.getImageAr("4:3");
        // Clears any previous image first so a stale picture is not left while Picasso loads the
        // new one.
        if ( url == null || url.isEmpty())
            mImageView.setImageDrawable(null);
        else {
            // The image size goes in as query parameters. If scaleVal returned its input
            // unchanged, the URL would end in "?w=400&h=300".
            url += "?w="+ GlobalVar.scaleVal(400) + "&h="+ GlobalVar.scaleVal(300);
            mImageView.setImageDrawable(null);
            if ( !url.isEmpty() )
                Picasso.get()
                    .load(url)
                    .into(mImageView);
        }

        // текстовое описание
        mTextView.setText(content.shortDescription );

        boolean isRating = false;

        // 18+
        if ( content.age > 0) {
            mTextAge.setVisibility( View.VISIBLE );
            mTextAge.setText( content.age+"+" );
        }else
            mTextAge.setVisibility( View.GONE );

        // год, страна, жанр
        String out = "";
        // Only the first genre is used. For genre "Drama" and a non-null year, out becomes "Drama,
        // " + year + postfix_year; with no genres it is just year + postfix.
        if ( content.genres != null && content.genres.length > 0)
            out += content.genres[0].name;
        if (content.year != null ){
            out += out.length() > 0 ? ", " : "" ;
            out += content.year+ WinTools.getString(R.string.postfix_year);
        }

        mTextGenresYear.setVisibility(out.equals("") ? View.GONE : View.VISIBLE );
        mTextGenresYear.setText( out );

        // Рейтинг на IMDB
        if (content.ratingIMDB > 0){
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(GlobalVar.rating(content.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            isRating = true;
        }else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        // Рейтинг на Кинопоиск
        if (content.ratingKinopoisk > 0){
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(GlobalVar.rating(content.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            isRating = true;
        }else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        mMainView.findViewById(R.id.rating).setVisibility(isRating ? View.VISIBLE : View.GONE );
        // The description gets 4 lines when a rating row is shown and 6 when it is hidden.
        mTextView.setMaxLines(isRating? 4 : 6);

        // название
        mTextName.setText(content.name);

    }

    private void showSchedule(){
        // обновить текстовое описание
        // картнка
        String url = program.getImage("poster");
        if ( url == null || url.isEmpty()){
            mImageView.setImageDrawable(null);
        }else {
            url = url +
                    "?w="+ GlobalVar.scaleVal(400) +
                    "&h="+ GlobalVar.scaleVal(300);
            mImageView.setImageDrawable(null);
            if ( !url.isEmpty() )
                Picasso.get()
                    .load(url)
                    .into(mImageView);
        }

        // текстовое описание
        mTextView.setText(program.shortDescription );
        // 18+
        boolean isRating = false;
        // Here an age badge alone also counts as a rating, so it shows the rating row and shortens
        // the description.
        if ( program.age > 0) {
            mTextAge.setVisibility( View.VISIBLE );
            mTextAge.setText( program.age+"+" );
            isRating = true;
        }else
            mTextAge.setVisibility( View.GONE );
        // год, страна, жанр
        String out = "";
        if ( program.genres != null && program.genres.length > 0)
            out += program.genres[0].name;
        if (program.year != null ){
            out += out.length() > 0 ? ", " : "" ;
            out += program.year + WinTools.getString(R.string.postfix_year);
        }

        // The line count starts from whether the genre/year line is present. With no ratings or
        // age, a present line gives 4 + 2 = 6 description lines and an absent one gives 1 + 2 = 3.
        int maxLine = out.equals("") ? 1 : 4;
        mTextGenresYear.setVisibility(out.equals("") ? View.GONE : View.VISIBLE );
        mTextGenresYear.setText( out );

        // Рейтинг на IMDB
        if (program.ratingIMDB > 0){
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText(String.valueOf(program.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
            isRating = true;
        }else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        // Рейтинг на Кинопоиск
        if (program.ratingKinopoisk > 0){
            ((TextView) mMainView.findViewById(R.id.kpVal)).setText(String.valueOf(program.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
            isRating = true;
        }else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        mMainView.findViewById(R.id.rating).setVisibility(isRating ? View.VISIBLE : View.GONE );

        // название
        Log.i( TAG, "description: "+program.shortDescription);
        mTextView.setMaxLines( isRating ? maxLine : maxLine + 2);
        mTextView.setText( program.shortDescription );
        mTextName.setText(program.name);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                //////////////////////////////////////////////////////////////////////////////////
                // Перехват нажатий кнопок
                //////////////////////////////////////////////////////////////////////////////////
                switch (event.getKeyCode()) {
                    // Up and down are swallowed so focus cannot leave the card vertically.
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        return true;
                    // Left is consumed whichever button has focus, but only from the details
                    // button does it send "return_schedule".
                    case KeyEvent.KEYCODE_DPAD_LEFT:{
                        if ( mMainView.findViewById(R.id.moreButton).isFocused()) {
                            if (program != null)
                                action("return_schedule", 0, program);
                            if (content != null)
                                action("return_schedule", 0, content);
                        }
                        return true;
                    }
                    // Right only moves focus from details to play. It returns false, so the key
                    // still goes on to other handlers.
                    case KeyEvent.KEYCODE_DPAD_RIGHT:{
                        if ( mMainView.findViewById(R.id.moreButton).isFocused()) {
                            mMainView.findViewById(R.id.playButton).requestFocus();
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onLoad(Content obj) {
        // The Content passed in is not used. The held content and program are each fetched again
        // by id and the fields replaced, but the card is not redrawn here, and failures of these
        // refetches are ignored.
        if ( content != null )
            Content.one(content.id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content obj) {
                    content = obj;
                }

                @Override
                public void onError(int error, Message mess) {

                }
            } );
        if ( program != null )
            Program.one(program.id, new Program.LoaderOne() {
                @Override
                public void onLoad(Program obj) {
                    program = obj;
                }

                @Override
                public void onError(int error, Message mess) {

                }
            });
    }

    // ошибочка
    @Override
    public void onError(int error, Message mess) {
        GlobalVar.GlobalVars().error(mess, 2);
    }

}
