/*
 * Renders the detail view for a Program whose id comes from the host activity's "program_id"
 * extra. onCreateView inflates the layout, wires the play and favorite buttons, and starts
 * Program.one, which answers through onLoad or onError. onLoad fills the text and ratings,
 * attaches a ScheduleFragment, and starts a 20 ms ticker that moves the image strip in
 * ProgressImageLine. onEvent reacts to events by switching the loading bar, showing the
 * empty-schedule state, and starting guide playback. nCurrentProduct is shared by the listeners
 * and is replaced by the favorite toggle result.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.views.InfoActivity;
import ag.a24h.widgets.ProgressImageLine;
import ag.common.tools.GlobalVar;
import ag.common.views.InvertImageButton;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProgramViewFragment extends Base24hFragment implements Program.LoaderOne {

    private final static String TAG = "ProgramViewFragment";
    private ProgressBar pbProductLoading;
    private Program nCurrentProduct;
    private Button moreButtonProduct;
    private InvertImageButton playButton;
    private InvertImageButton favProduct;
    private ImageView mMainImage;
    private ProgressImageLine mDraw;
    private TextView prodName;
    private TextView prodInfo;
    private TextView prodAge;

    /**
     * Stays 0 when the fragment has no activity at onCreate or the extra is missing, and that 0 is
     * what Program.one then requests.
     */
    private long product_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( getActivity() != null  ) {
            product_id = getActivity().getIntent().getLongExtra("program_id", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_product, container, false);
        init();
        moreButtonProduct = mMainView.findViewById(R.id.moreButtonProduct);
        pbProductLoading = mMainView.findViewById(R.id.pbProductLoading);

        mMainImage = mMainView.findViewById(R.id.mainImage);
        prodName = mMainView.findViewById(R.id.prodName);
        prodInfo = mMainView.findViewById(R.id.prodInfo);
        prodAge = mMainView.findViewById(R.id.prodAge);

        // The image strip view is created in code and added to the imageLine container. onLoad
        // later gives it the program and main image, and showImage moves its position.
        mDraw = new ProgressImageLine(getActivity());
        ViewGroup mImageLine = mMainView.findViewById(R.id.imageLine);
        mImageLine.addView(mDraw);

        // The load is asynchronous, so the buttons below are wired before any data arrives and
        // must cope with nCurrentProduct still being null.
        Program.one(product_id, this);

        /////////////////////////////////// configure button
        playButton = mMainView.findViewById(R.id.playButton);
        favProduct = mMainView.findViewById(R.id.favProduct);

        playButton.setOnFocusChangeListener( (v,b) -> {
            if( b )
                Metrics.event("play_focus", product_id);
            playButton.focus(b);
        });
        playButton.setOnClickListener(v -> {
            Metrics.event("play", product_id);
            // Play does not start playback itself; it raises the "playVideo" action with 0.
            action("playVideo", 0);
        });

        // The loadData case in onEvent treats numberId 1 as visible and any other value as gone
        // for the progress bar.
        action("loadData", 1);

        favProduct.setOnFocusChangeListener( (view, hasFocus) -> {
            if( hasFocus ) Metrics.event("toggle_favorite_focus", product_id);
            favProduct.focus(hasFocus);
        } );

        favProduct.findViewById(R.id.favProduct).setOnClickListener(v->{
                // Taps before the program has loaded are ignored. A successful toggle replaces
                // nCurrentProduct and redraws the favorite state, and a failure shows the message
                // through GlobalVar's error with level 2.
                if (nCurrentProduct != null ){
                    Metrics.event("toggle_favorite", nCurrentProduct.id);
                    nCurrentProduct.toggleFavorite(new Program.LoaderOne() {
                        @Override
                        public void onLoad(Program one) {
                            nCurrentProduct = one;
                            updateView();
                        }

                        @Override
                        public void onError(int error, ag.a24h.api.Message message) {
                            GlobalVar.GlobalVars().error( message, 2);
                        }
                    });
                }
            });

        // Фокус на кнопку Старт
        mMainView.findViewById( R.id.playButton ).requestFocus();
        return mMainView;
    }


    /**
     * Codes below 500 are shown to the user. 504 retries the same load after one second, and keeps
     * retrying for as long as each answer is 504. Other server codes are dropped silently, so for
     * example 404 shows a message, 504 retries and 500 does nothing.
     */
    @Override
    public void onError(int error, ag.a24h.api.Message message) {
        if( error < 500 )
            GlobalVar.GlobalVars().error( message, 2);

        if( error == 504 ){
            final Handler handler = new Handler();
            handler.postDelayed(() -> Program.one(product_id, this), 1000);
        }
    }
    private void updateView(){
        if (nCurrentProduct != null) {
            if (nCurrentProduct.favorite == null) {
                favProduct.setImageResource(R.drawable.fav_blur);
                TextView tv = mMainView.findViewById(R.id.favText);
                tv.setText(R.string.label_recommendation1);
            } else {
                favProduct.setImageResource(R.drawable.fav_del);
                TextView tv = mMainView.findViewById(R.id.favText);
                tv.setText(R.string.label_recommendation2);
            }
        }
    }


    @Override
    public void onLoad(Program one) {
        // The strip receives the result before any check, so it is also called with null. Without
        // an attached activity the whole method reposts itself every 10 ms until one is attached.
        // A null program then closes the activity.
        mDraw.setProgram(one, mMainImage );
        if( getActivity() == null ){
            final Handler handler = new Handler();
            handler.postDelayed(() -> onLoad(one), 10);
            return;
        }

        if( one == null ){
            if( getActivity() != null )
                getActivity().finish();
            return;
        }

        nCurrentProduct = one;

        // загружаем расписание
        schedule( nCurrentProduct );
        updateView();

        // настраиваем автоматическую смену картинок
        try {
            // A single-thread executor posts an empty message every 20 ms to monitorHandler, which
            // runs showImage on the handler's thread. The executor is shut down in onDetach or
            // onDestroy. If creating it runs out of memory, the strip simply stays still.
            myScheduledExecutorService = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService.scheduleWithFixedDelay(() -> {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }, 0, 20, TimeUnit.MILLISECONDS);
        }catch ( OutOfMemoryError e){
            // Тут внутри происходит аллокация экземпляров и падает если не хватает
            e.printStackTrace();
        }
        showImage();  // передвигаем


        mDraw.drawImage();

        if( nCurrentProduct.ratingIMDB > 0 ){
            TextView v = mMainView.findViewById(R.id.imdbVal);
            v.setText( String.valueOf(nCurrentProduct.ratingIMDB));
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        }else{
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);
        }

        if( nCurrentProduct.ratingKinopoisk > 0 ){
            TextView v = mMainView.findViewById(R.id.kpVal);
            v.setText( String.valueOf(nCurrentProduct.ratingKinopoisk));
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        }else{
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);
        }


        // The full description wins over the short one, and the text becomes "" when both are
        // null. Only a text of 300 or more characters makes the button focusable and clickable;
        // for example a 250-character description disables it even if the short text differs.
        String info = nCurrentProduct.shortDescription;
        if( nCurrentProduct.description != null )
            info = nCurrentProduct.description;

        if( info == null )
            info = "";
        moreButtonProduct.setText( info );
        // The metric is logged on every focus change, whether the button gains or loses focus.
        moreButtonProduct.setOnFocusChangeListener( (v,b) -> Metrics.event("program_detail_description_focus", nCurrentProduct.id) );

        if( info.length() < 300 ){
            moreButtonProduct.setFocusable(false);
            moreButtonProduct.setFocusableInTouchMode(false);
        }else{
            moreButtonProduct.setOnClickListener(v -> {

                if( getContext() == null || nCurrentProduct == null )
                    return;

                Metrics.event("program_detail_description", nCurrentProduct.id);

                String shortDesc = nCurrentProduct.shortDescription;
                if( nCurrentProduct.description != null )
                    shortDesc = nCurrentProduct.description;

                Intent intent = new Intent(getContext(), InfoActivity.class);
                intent.putExtra("id", (long) nCurrentProduct.id );
                intent.putExtra("type", "program_detail");
                intent.putExtra("title", nCurrentProduct.name);
                intent.putExtra("text", shortDesc);
                startActivityForResult(intent, 1);

            });
        }

        if( nCurrentProduct.description == null )
            nCurrentProduct.description = "";
        Log.i(TAG, nCurrentProduct.description );

        prodName.setText( nCurrentProduct.name );

        // The year and each country name are appended with a leading ", ", then the first two
        // characters are cut off. For example, year 2010 with countries A and B gives ", 2010, A,
        // B", which becomes "2010, A, B"; with neither, the text is "".
        StringBuilder sb = new StringBuilder();
        if (nCurrentProduct.year != null) {
            sb.append(", ");
            sb.append(nCurrentProduct.year);
        }

        if (nCurrentProduct.countries != null )
            for( Countrie cat : nCurrentProduct.countries ){
                sb.append(", ");
                sb.append( cat.name );
            }

        String str = "";
        if (sb.length() >= 2)
            str = sb.substring(2);
        sb = new StringBuilder(str);
        prodInfo.setText(sb.toString());

        if (nCurrentProduct.age > 0) {
            prodAge.setText(nCurrentProduct.age + "+");
            prodAge.setVisibility(View.VISIBLE);
        } else
            prodAge.setVisibility(View.GONE);
    }


    @Override
    protected void onEvent(String event, long numberId, Intent data) {
        super.onEvent(event, numberId, data);

        switch ( event ){
            case "empty_list":
                // With an empty schedule the play container is hidden, so focus moves to the
                // favorite button to keep it on a visible control.
                mMainView.findViewById( R.id.playButtonContainer ).setVisibility( View.GONE);
                mMainView.findViewById( R.id.empty_list ).setVisibility( View.VISIBLE);
                mMainView.findViewById(R.id.favProduct).requestFocus();
                break;

            case "loadData":
                if( pbProductLoading != null )
                    pbProductLoading.setVisibility( numberId == 1 ? View.VISIBLE : View.GONE);
                break;

            case "playNow":
                playNow();
                break;

            case "selectGuide":

                // The buttons stop taking focus for 100 ms. Removing the pending runnable first
                // means repeated selectGuide events restart the delay instead of stacking
                // restores.
                moreButtonProduct.setFocusable(false);
                playButton.setFocusable(false);
                favProduct.setFocusable(false);

                // возвращаем фокусируемость кнопок через 100 мс
                handler.removeCallbacks(runnable);

                handler.postDelayed(runnable, 100);
                break;

            case "playGuide":
                // The schedule comes from the "obj" extra of the event data; a null schedule is
                // ignored, and a valid one logs a metric before playGuide runs.
                Schedule schedule = ( Schedule ) data.getSerializableExtra( "obj");
                if ( schedule != null  ) {
                    Metrics.event("play_schedule", schedule.id );
                    playGuide( schedule, null);
                }
                break;
            default:
                break;
        }
    }

    private final Handler handler = new Handler();
    /**
     * Restores focusability of all three buttons after the selectGuide pause.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            playButton.setFocusable(true);
            favProduct.setFocusable(true);
            moreButtonProduct.setFocusable(true);
        }
    };

    private void playNow(){
        // Playing now is routed through the "playGuide" action with 0 instead of starting the
        // guide directly.
        action("playGuide", 0);
    }

    /**
     * Клавиша вверх возвращает фокус на кнопку Старт.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events count. The key is consumed only when play is not already focused;
        // every other key returns false so the host can handle it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    && ! mMainView.findViewById( R.id.playButton ).isFocused() ) {
                        mMainView.findViewById( R.id.playButton ).requestFocus();
                        return true;
            }
        }
        return false;
    }

    @Override
    public boolean focus() {
        // Focus goes to the description button, and the method still returns false to the caller.
        moreButtonProduct.requestFocus();
        return false;
    }

    /**
     * Starts at -1, so the first showImage increments it to position 0.
     */
    private int nLastPoss = -1;
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showImage();
        }
    };

    private void showImage(){

        // The position wraps once it passes 380 per 4:3 image. With 3 images it runs 0 to 1140 and
        // then resets, about 23 seconds at one step per 20 ms. With no images it stays at 0.
        if (++nLastPoss > (nCurrentProduct.getImages( "4:3" ).length) * 380)
            nLastPoss = 0;

        mDraw.setLatPos( nLastPoss );
        mDraw.invalidate();

    }


    private ScheduledExecutorService myScheduledExecutorService;


    @Override
    public void onDetach() {
        super.onDetach();
        // onDetach and onDestroy both stop the ticker, and clearing the field makes the second
        // call do nothing.
        if( myScheduledExecutorService != null ) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if( myScheduledExecutorService != null ) {
        myScheduledExecutorService.shutdown();
        myScheduledExecutorService = null;
        }
    }

    /**
     * Подключает ScheduleFragment
     */
    private void schedule( Program program ) {

        // The schedule is attached only when the host is an EventsActivity. The new
        // ScheduleFragment is added into product_list with commitAllowingStateLoss, and select is
        // called on it right after the transaction is scheduled.
        if( getActivity() == null || !(getActivity() instanceof EventsActivity ))
            return;

        ScheduleFragment fragment = new ScheduleFragment();

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add( R.id.product_list, fragment )
                .commitAllowingStateLoss();

        fragment.select( program, null);
    }


}
