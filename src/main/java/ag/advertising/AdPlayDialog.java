/*
 * Full-screen dialog that plays one VAST media file, either an MP4 through an ExoPlayer view or an
 * HTML creative inside a WebView, and reports progress as named actions. onCreate builds both
 * views and plays at once if setMediaFile was called before the dialog was shown, while
 * play(MediaFile) swaps the file later on the UI thread. A single-thread scheduler posts a message
 * every 10 ms to a static handler, which calls updateTimer on the most recently created dialog to
 * send ad_duration, ad_progress and ad_complete. Incoming events such as ad_pause, ad_stop and
 * ad_cancel drive the player, and detaching from the window stops the ticks and releases the
 * player.
 */
package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.ExoUtil;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdPlayDialog extends EventDialog implements Player.Listener {
    protected static final String TAG = AdPlayDialog.class.getSimpleName();
    /**
     * Most recently created dialog; the static handler forwards every tick to it, so a newer
     * dialog takes over the ticks of an older one.
     */
    private static AdPlayDialog self;
    // Runs the periodic timer ticks on the thread that created the handler
    private static final Handler monitorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Ticks only start in initVideo, which runs after onCreate has set self, so self is
            // not null when a message arrives.
            self.updateTimer();
            return true;
        }
    });
    /**
     * Created in initVideo and set to null by releasePlayer; every use outside initVideo checks
     * for null first.
     */
    protected SimpleExoPlayer player;
    private StyledPlayerView mVideo;
    private DefaultTrackSelector trackSelector;
    private WebView webView;
    private ScheduledExecutorService myScheduledExecutorService;
    /**
     * Keeps ad_complete to one send per file: updateTimer sets it one second before the end and
     * onPlaybackStateChanged on STATE_ENDED, and playVideo clears it for each new file.
     */
    private boolean AdComplete = false;
    private MraidWebInterface mraidWeb;
    private Channel.QuickPackets[] quickPackets;
    private TextView timeView;
    /**
     * Decides in initControls whether the payment button is visible and can take focus.
     */
    private boolean allowDisable;
    /**
     * Last position sent with ad_progress, in ms; starting at -1 means the first position, even 0,
     * is always sent.
     */
    private long positionPlayback = -1;
    /**
     * Last duration sent with ad_duration; 0 until the player reports one.
     */
    private long duration = 0;
    /**
     * play() reads both the type and the value of this file, so it must be set before play() runs.
     */
    private XMLVastModels.MediaFile mediaFile;

    AdPlayDialog(EventsHandler<?> context) {
        super(context, R.style.full_screen_dialog);
    }

    /**
     * Only the first packet's totalPrice reaches the screen, through showQuickPackets; null or
     * empty leaves the payment text unchanged.
     */
    public void setPackets(Channel.QuickPackets[] packets) {
        quickPackets = packets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create");
        // Set before initVideo starts the ticks so the static handler finds this dialog.
        self = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ad_play);

        timeView = findViewById(R.id.time_view);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            window.getAttributes().windowAnimations = R.style.AdDialogAnimation;
        }

        mVideo = findViewById(R.id.Video);
        // Order matters: play() below uses mVideo, webView and player, which these two calls
        // create.
        initVideo();
        initWeb();

        if (mediaFile != null)
            play();
    }

    void setAllowDisable(boolean allow) {
        allowDisable = allow;
    }

    void setMediaFile(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "setMediaFile:" + mediaFile.value);
        this.mediaFile = mediaFile;
    }

    /**
     * Stores the file and plays it on the activity's UI thread, but only while the dialog is
     * showing; without an activity nothing plays.
     */
    public void play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "play:" + mediaFile.value);
        this.mediaFile = mediaFile;
        if (activity != null)
            activity.getActivity().runOnUiThread(() -> {
                if (isShowing())
                    play();
            });
    }

    /**
     * Used for HTML creatives, which show neither the payment button nor the timer.
     */
    private void disableControls() {
        findViewById(R.id.payment).setVisibility(View.GONE);
        findViewById(R.id.time_view).setVisibility(View.GONE);
        findViewById(R.id.payment).setVisibility(View.GONE);
    }

    /**
     * Shows the timer and wires clicks: the timer sends ad_click and the payment button
     * ad_payment, each with the current content position; focus starts on the timer.
     */
    private void initControls() {
        if (findViewById(R.id.payment) != null) {
            findViewById(R.id.payment).setVisibility(allowDisable ? View.VISIBLE : View.GONE);
            findViewById(R.id.payment).setFocusable(allowDisable);
        }
        findViewById(R.id.payment).setVisibility(allowDisable ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment).setFocusable(allowDisable);
        findViewById(R.id.time_view).setVisibility(View.VISIBLE);
        findViewById(R.id.time_view).setOnClickListener(v -> {
            if(player != null) {
                action("ad_click", player.getContentPosition());
                Log.i(TAG, "ad_click");
            }
        });
        findViewById(R.id.payment).setOnClickListener(v -> {
            if(player != null) {
                action("ad_payment", player.getContentPosition());
                Log.i(TAG, "ad_payment");
            }
        });
        findViewById(R.id.time_view).requestFocus();
    }

    private void showQuickPackets() {
        if (quickPackets == null || quickPackets.length <= 0) return;
        TextView payment = findViewById(R.id.payment);
        payment.setText(activity.getActivity().getString(R.string.adv_payment_price,
                PropertyWrapper.amount(quickPackets[0].totalPrice)));
    }


    /**
     * Chooses by MIME type, ignoring case: video/mp4 goes to the player and text/html to the
     * WebView; any other type shows nothing and sends no event. Both views must exist, so onCreate
     * has to have run.
     */
    private void play() {
        String type = mediaFile.getType();
        if (type.equalsIgnoreCase("video/mp4")) {
            initControls();
            mVideo.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            playVideo();
        }
        if (type.equalsIgnoreCase("text/html")) {
            disableControls();
            mVideo.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (activity != null)
                activity.getActivity().runOnUiThread(this::playMRAID);
        }
    }
    /**
     * Fetches the creative URL's content through XMLTransport, hands it to the JavaScript bridge
     * named android, and only then loads the bundled advertising.html page; a failed fetch sends
     * ad_error at position 0.
     */
    private void playMRAID() {
        if (activity == null)
            return;
        Uri htmlVideoUri = Uri.parse(mediaFile.getValue());

        mraidWeb = new MraidWebInterface(activity.getActivity().getBaseContext(), htmlVideoUri.toString());
        webView.addJavascriptInterface(mraidWeb, "android");
        webView.setBackgroundColor(0);
        new Handler().postDelayed(() -> {
            webView.requestFocus();
        }, 100);
        XMLTransport.getInstance().api(htmlVideoUri.toString(), new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String content) {
                mraidWeb.setData(content);
                webView.loadUrl("file:///android_asset/html/advertising.html");
            }

            @Override
            public void onError(int code, ag.a24h.api.Message result) {
                action("ad_error", 0);
            }
        });

        Log.i(TAG, "htmlVideoUri:" + htmlVideoUri.toString());
    }

    /**
     * Builds a progressive source from the file URL with the shared data source factory and starts
     * it on the existing player; after release there is no player, so nothing plays although the
     * controls are still shown.
     */
    private void playVideo() {
        initControls();
        // Cleared so the new file can send its own ad_complete.
        AdComplete = false;
        webView.setVisibility(View.GONE);
        if (activity != null)
            GlobalVar.GlobalVars().setActivity(activity.getActivity());

        Uri videoUri = Uri.parse(mediaFile.getValue());

        DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoUri));

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        }
        showQuickPackets();
        // Focus stays on the payment button if it already has it; otherwise it goes to the timer.
        if (findViewById(R.id.payment).isFocused())
            findViewById(R.id.payment).requestFocus();
        else
            findViewById(R.id.time_view).requestFocus();
    }

    /**
     * Prepares the WebView for HTML creatives: scripts run, media may start without a user
     * gesture, and the initial scale from getScale fits a 1280 px page to the screen width.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWeb() {
        webView = findViewById(R.id.webView);

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(false);
        // Pages from file:///android_asset/ still load; other local files stay out of reach
        webSettings.setAllowFileAccess(false);
        // Страницы file:// не получают доступа к другим источникам
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(true);

        webView.setBackgroundColor(getContext().getResources().getColor(R.color.activeColor));
        webView.setPadding(0,0,0,0);
        webView.setInitialScale(getScale());
    }

    // Initial web scale in percent, relative to a 1280 px wide layout
    private int getScale() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return 1280;

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        Log.i(TAG, "width:" + width);
        // Example: a 1920 px wide display gives 1920 / 1280 * 100 = 150 and a 1280 px one gives
        // 100; the cast truncates, so 1366 px gives 106.
        return (int) (((double)width / 1280.0d) * 100d);
    }

    /**
     * Builds the player with extension renderers preferred, attaches it to the view without
     * on-screen controls, and starts the tick that drives updateTimer.
     */
    private void initVideo() {
        // The video view never takes focus, so key focus stays on the timer and payment controls.
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext()).build();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);

        trackSelector.setParameters(trackSelectorParameters);

        // Создаем экземпляр SimpleExoPlayer
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).build();

        // Прикрепляем плеер к представлению, чтобы получить видео
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener(this);
        myScheduledExecutorService =
                Executors.newScheduledThreadPool(1);
        // No initial delay and 10 ms between runs; each run becomes one updateTimer call on the
        // handler's thread.
        myScheduledExecutorService.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 10, TimeUnit.MILLISECONDS); //interval in milliseconds
        action("pause", 0);
    }

    /**
     * If the player reaches STATE_ENDED before updateTimer has fired its one-second rule,
     * ad_complete is sent here instead, still only once.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED && !AdComplete) {
            AdComplete = true;
            action("ad_complete", 0);
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        action("ad_error", 0);
    }


    @Override
    protected void onEvent(String event, long position, Intent data) {
        super.onEvent(event, position, data);
        switch (event) {
            case "ad_cancel":
                myScheduledExecutorService.shutdown();
                dismiss();
                break;
            case "ad_skip":
                show_skip();
                break;
            case "ad_till_skip":
                // The position here is a count passed to GlobalVar.decline with the unit "sec".
                show_skip_time(position);
                break;
            case "ad_till_end":
                show_Time(position);
                break;
            case "adv_complete":
                myScheduledExecutorService.shutdown();
                break;
            case "ad_stop":
                Log.i(TAG, "action: "+ event);
                if (player != null) {
                    player.setPlayWhenReady(false);
                    // stop keeps the player instance; only releasePlayer frees it.
                    player.stop();
                }
                break;
            case "ad_pause":
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume");
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
                break;
        }
    }

    private void show_skip() {
        timeView.setText("Пропустить");
    }

    private void show_skip_time(long position) {
        timeView.setText(WinTools.getContext().getResources().getString(R.string.adv_skip,
                GlobalVar.decline(position, "sec")));
    }

    private void show_Time(long position) {
        timeView.setText(WinTools.getContext().getResources().getString(R.string.adv_remain,
                GlobalVar.decline(position, "sec")));
    }

    /**
     * Returns early while hidden, released or ended. Sends ad_duration whenever the player reports
     * a positive duration that differs from the last one sent, and while playing sends ad_progress
     * only when the position has moved.
     */
    protected void updateTimer() {
        if (!isShowing())
            return;
        if (player == null)
            return;
        if (player.getPlaybackState() == Player.STATE_ENDED)
            return;

        if (player.getDuration() > 0 && (duration <= 0 || duration != player.getDuration())){
            duration = player.getDuration();
            action("ad_duration", duration);
        }
        if (isPlaying()) {
            long playbackPosition = player.getCurrentPosition();
            if (playbackPosition != positionPlayback) {
                action("ad_progress", playbackPosition);
                positionPlayback = playbackPosition;

                // Treat the last second as the end of the ad
                if(player.getDuration() > 0 && playbackPosition >= (player.getDuration() - 1000) && !AdComplete){
                    // Example: for a 15000 ms ad, the first changed position at or above 14000 ms
                    // sends ad_complete with that position.
                    AdComplete = true;
                    action("ad_complete", playbackPosition);
                }
            }
        }
    }

    /**
     * Play-when-ready without reaching the end counts as playing, so buffering counts too.
     */
    protected boolean isPlaying() {
        if (player == null)
            return false;
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean isBack = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            if (GlobalVar.isBack(event)) {
                action("ad_skip_coll", player == null ? 0 : player.getContentPosition());
                isBack = true;
            }
        }
        return isBack || super.dispatchKeyEvent(event);
    }

    @Override
    public void show() {
        Log.i(TAG, "show()");
        super.show();
    }

    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");
        if (activity != null)
            GlobalVar.GlobalVars().setActivity(activity.getActivity());
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releasePlayer();
    }

    /**
     * A second call only shuts down the already stopped scheduler again, since player is null by
     * then.
     */
    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }
}
