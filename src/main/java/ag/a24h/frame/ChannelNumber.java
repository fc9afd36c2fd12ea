/*
 * Overlay fragment for switching channels from a remote control. Digit keys build a channel number
 * of up to four digits and show the matching channel's name and artwork; Enter, or three seconds
 * without another handled key, starts that channel. Channel up/down keys, and media next/previous
 * keys when a resource flag allows, step through the current category's list via getCurrentList
 * and playBack. playBack only stores the channel and a start time; a 100 ms background tick posts
 * to monitorHandler, whose playTimer then starts the stored channel. Keys arrive through
 * dispatchKeyEvent, and the host is told what to do through action strings sent to GlobalVar.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChannelNumber extends Base24hFragment {
    private TextView textNumber;
    private TextView textName;
    private ImageView mCnlImage;
    private ScheduledExecutorService scheduledExecutorService;
    private Target mBgTarget;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * playTimer runs there while the executor thread only sends messages.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            playTimer();
        }
    };

    private final Handler mHideHandler = new Handler();
    private Channel nCurrentChannel = null;
    private Channel[] list = null;
    private static final String TAG = "ChannelNumber";
    /**
     * lastKeyCode and lastTime remember the last accepted key-down, so fast repeats of a
     * channel-step key can be dropped.
     */
    private int lastKeyCode = 0;
    private long lastTime = 0;
    /**
     * -1 means no playback is pending; otherwise it is the time that playTimer measures against.
     */
    private long nStartTime = -1;

    /**
     * Fires after the delay: if digits remain, it plays the matched channel or logs hide_error
     * when none matched, then clears the digits so updateNameChannels hides the overlay. If the
     * text is not a String, the cast throws ClassCastException, which is caught and only printed.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String strNumber = (String) textNumber.getText();
                Log.i(TAG, "mHideRunnable:" +    strNumber.length());
                if (strNumber.length() > 0) {
                    if (mSelectChannel != null) {
                        Metrics.event("start_playback", mSelectChannel.id);
                        mSelectChannel.playBack(0, false, true, true, null);
                    }else
                        Metrics.event("hide_error", 0);
                    Log.i(TAG, "mHideRunnable: " + strNumber);
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                }
            }catch(ClassCastException e){
                e.printStackTrace();
            }
        }
    };
    /**
     * The channel matching the typed number, or null when the text is empty or no channel has that
     * number; updateNameChannels resets it on every change.
     */
    private Channel mSelectChannel;
    private long showCount = 0;
    /**
     * Delay in milliseconds before typed digits are committed by mHideRunnable.
     */
    private static final int UI_ANIMATION_DELAY = 3000;

    public ChannelNumber() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_channel_number, container, false);

        init();

        // The overlay starts hidden; showControl reveals it once a digit is typed.
        mMainView.setVisibility(View.GONE);

        textNumber = mMainView.findViewById(R.id.textNumber);
        textName = mMainView.findViewById(R.id.textName);
        mCnlImage = mMainView.findViewById(R.id.cnlImage);

        // A single-thread scheduler ticks every 100 ms from view creation until onDestroyView
        // shuts it down.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);

        scheduledExecutorService.scheduleWithFixedDelay(() -> {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            },
            0, 100, TimeUnit.MILLISECONDS);

        return mMainView;

    }

    /**
     * Rebuilds the lookup from the typed digits. It clears mSelectChannel, parses the text, and
     * asks DataMain for the channel with that number. Four digits always fit in an int, and
     * leading zeros drop, so "0042" looks up 42. It then shows the channel's name and icon or a
     * not-found text. Finally it shows the overlay while any digit remains and hides it when the
     * text is empty.
     */
    private void updateNameChannels(){
        mSelectChannel = null;
        if(textNumber.getText().length()==0 || textNumber.getText().equals("")) {
            textName.setText("");
            mCnlImage.setImageBitmap(null);
        }else{
            mCnlImage.setImageBitmap(null);
            int id = Integer.parseInt((String) textNumber.getText());
            mSelectChannel = DataMain.instance().getNumber(id);
            if (mSelectChannel != null) {
                drawIcon(mSelectChannel);
                textName.setText(mSelectChannel.name);
            } else {
                textName.setText(textName.getContext().getString(R.string.not_found));
                mCnlImage.setImageBitmap(null);
                mCnlImage.setBackground(null);
            }

        }
        showControl(!(textNumber.getText().length()==0));

    }

    /**
     * Acts only on a real visibility change, so each show logs one Metrics page and each hide one
     * backPage. Show passes the counter before incrementing it and hide passes the new value, so
     * the first show logs 0 and the hide after it logs 1.
     */
    private void showControl(boolean show){
        if (show) {
            if (mMainView.getVisibility() == View.GONE) {
                Metrics.page("channel_number", showCount++);
                mMainView.setVisibility(View.VISIBLE);
                mMainView.bringToFront();
            }
        }else {
            if (mMainView.getVisibility() == View.VISIBLE) {
                Metrics.backPage(showCount);
                mMainView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests images at scaled 380x228. When the channel has a colour cover, Glide loads it into
     * mCnlImage and Picasso loads cover.bg as the view's background. Otherwise the blackback image
     * is loaded over a grey background. Exceptions are printed, and the image view is made visible
     * in every case.
     */
    private void drawIcon(Channel channel) {
        int width = GlobalVar.scaleVal(380);
        int height = GlobalVar.scaleVal(228);
        try {
            if (channel.cover != null && channel.cover.color_bg != null) {
                String url =  channel.cover.color_bg + "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + url);
                if(getContext() == null) return;
                Glide.with(getContext()).asBitmap().load(url).into(mCnlImage);

                url =  channel.cover.bg +  "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + url);

                // The target is kept in a field so it stays reachable while the background bitmap
                // is still loading.
                mBgTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The bitmap can arrive after the fragment has detached; in that case it
                        // is dropped.
                        if(getContext() == null) return;
                        BitmapDrawable background = new BitmapDrawable(mCnlImage.getContext().getResources(), bitmap);
                        mCnlImage.setBackground(background);
                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };
                Picasso.get().
                    load(url).
                    into(mBgTarget);
            }else{
                String url =  channel.getImage("blackback") +  "?w=" + width + "&h=" + height;
                Log.i(TAG, "cinema img:" + url);
                if(getContext() == null) return;
                Glide.with(getContext()).asBitmap().load(url).into(mCnlImage);
                mCnlImage.setBackgroundColor(Color.parseColor("#cccccc"));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        mCnlImage.setVisibility(View.VISIBLE);
    }


    /**
     * Schedules a call to hide in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void updateTimer() {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, UI_ANIMATION_DELAY);
        Log.i(TAG, "updateTimer");
    }


    // удаление последней цифры последовательного набора
    private boolean onBackPressedState() {
        String strNumber = (String) textNumber.getText();
        if (strNumber.length() > 0) {
            textNumber.setText(strNumber.substring(0, strNumber.length() - 1));
            updateNameChannels();
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Stops the 100 ms ticks, which would otherwise keep posting messages after the view is
        // gone.
        if (scheduledExecutorService != null) scheduledExecutorService.shutdownNow();
        super.onDestroyView();
    }

    @Override
    protected void onEvent(String event, long value, Intent data){

        // Dropping the cached list makes the next channel up/down rebuild it for the new current
        // channel.
        if ("channel".equals(event)) {
            // смена канала
            nCurrentChannel = DataMain.instance().getChannel();
            list = null;
        }
    }

    /**
     * Returns the cached list or builds it from the category stored under the selectCatalog
     * preference. If a current channel exists and that category is missing or lacks it,
     * Categorie.Search with the channel's id supplies the category instead. Channels that DataMain
     * still resolves are copied in their order; only this path caches the result. With no
     * category, it falls back to DataMain.accessChannels or an empty array.
     */
    private Channel[] getCurrentList() {
        if(list != null) return list;

        int id = GlobalVar.GlobalVars().getPrefInt("selectCatalog");
        Log.i(TAG, "selectCategorie:" + id);
        Categorie cat = DataMain.instance().getCatalog(id);
        nCurrentChannel = DataMain.instance().getChannel();

        if(nCurrentChannel != null && cat == null) {
            cat = Categorie.Search((int) nCurrentChannel.getId());
        }
        if(nCurrentChannel != null && (cat == null || !cat.existChannel(nCurrentChannel.getId()) )) {
            cat = Categorie.Search((int) nCurrentChannel.getId());
        }

        if(cat != null) {
            int cnt = 0;
            for( Channel channel: cat.channels)
                if(DataMain.instance().get(channel.getId()) != null )
                    cnt++;

            // The first pass counts the channels so the array is sized exactly, and the second
            // pass fills it in the same order.
            list = new Channel[cnt];
            cnt = 0;
            for( Channel channel: cat.channels)
                if(DataMain.instance().get(channel.getId()) != null ) {
                    list[cnt] = channel;
                    cnt++;
                }

            return list;
        }

        if(DataMain.instance() == null || DataMain.accessChannels == null) return new Channel[]{};

        return DataMain.accessChannels;
    }

/**
 * Only key-down events are handled here; key-up goes to the base class. The return value says
 * whether the key was consumed, and a consumed digit, Back or Enter restarts the hide timer.
 */
@Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
           return super.dispatchKeyEvent(event);
        }

        // A repeat of the same channel-step key within 200 ms of the last accepted press is
        // swallowed. Presses at 0, 150 and 250 ms step twice: at 0 and at 250, since the swallowed
        // press does not move lastTime.
        if(event.getKeyCode() == lastKeyCode && (lastKeyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                lastKeyCode == KeyEvent.KEYCODE_PAGE_UP  ||
                lastKeyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                lastKeyCode == KeyEvent.KEYCODE_PAGE_DOWN)&& ((System.currentTimeMillis() - lastTime) < 200 )) return true;
        lastTime = System.currentTimeMillis();

        lastKeyCode = event.getKeyCode();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                String strNumber = (String) textNumber.getText();
                // At most four digits are kept; a fifth is neither added nor consumed. Digit key
                // codes are consecutive, so KEYCODE_7 becomes the character '7'.
                if(strNumber.length()<4) {
                    strNumber = strNumber + (char) (event.getKeyCode() - KeyEvent.KEYCODE_0 + '0');
                    textNumber.setText(strNumber);
                    result = true;
                    updateNameChannels();
                }
            break;

            case (KeyEvent.KEYCODE_MEDIA_NEXT):
            case (KeyEvent.KEYCODE_MEDIA_FAST_FORWARD):
                // When the resource flag turns media keys off for channels, the key is not
                // consumed; otherwise control falls through into the channel-up case.
                if(getActivity() == null || !getResources().getBoolean(R.bool.using_play_button_forChannels)) {
                    result = false;
                    break;
                }
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                Metrics.event("press_channel_up", event.getKeyCode());
                // This local list shadows the cached field of the same name.
                Channel[] list = getCurrentList();
                if (list == null || list.length == 0) return false;

                Channel selectChannel = null;
                Channel lastChannel = null;
                if (nCurrentChannel == null) {
                    nCurrentChannel = DataMain.instance().getChannel();
                }

                // Channel up picks the entry after the current channel. When the current channel
                // is last or absent, selectChannel stays on the first entry, so stepping wraps:
                // for A,B,C with current C it picks A, and with current B it picks C.
                if (nCurrentChannel == null) nCurrentChannel = list[0];
                for (Channel value : list) {
                    if(selectChannel == null) selectChannel = value;
                    if (lastChannel != null && lastChannel.id == nCurrentChannel.id) {
                        selectChannel = value;
                        break;
                    }
                    lastChannel = value;
                }

                if(selectChannel != null) {
                    Log.i(TAG, "CHANNEL_UP:" + selectChannel.name);
                    playBack(selectChannel);
                }
                return true;

            case (KeyEvent.KEYCODE_MEDIA_PREVIOUS):
            case (KeyEvent.KEYCODE_MEDIA_REWIND):
            if(getActivity() == null || !getResources().getBoolean(R.bool.using_play_button_forChannels)) {
                    result = false;
                    break;
                }
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                Metrics.event("press_channel_down", event.getKeyCode());
                list = getCurrentList();
                if (list == null || list.length == 0) return false;

                // Channel down keeps the entry seen just before the current one and starts from
                // the last entry. For A,B,C with current A it stays C, with current B it picks A,
                // and with an absent current channel the loop ends on C. Unlike channel up, it
                // returns false when no current channel is known.
                selectChannel = list[list.length - 1];
                if (nCurrentChannel == null) {
                    nCurrentChannel = DataMain.instance().getChannel();
                }
                if (nCurrentChannel == null) return false;
               for (Channel value : list) {
                    if (value.id == nCurrentChannel.id) {
                        break;
                    }
                    selectChannel = value;
               }
               Log.i(TAG, "CHANNEL_UP:" + selectChannel.name);
               playBack(selectChannel);
               return true;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                result = onBackPressedState();
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter commits at once, storing the channel in Channel.current and the channel
                // preference, then clears the digits so the overlay hides. The hide timer still
                // restarts, but mHideRunnable then finds no digits and does nothing.
                if (mSelectChannel != null) {
                    Channel.current = mSelectChannel;
                    playBack(mSelectChannel);
                    GlobalVar.GlobalVars().setPrefInt("channel", (int) mSelectChannel.getId());
                    Log.i(TAG, "view_channels:" + mSelectChannel.getId() + " name: " + mSelectChannel.name);
                    action("view_channels", mSelectChannel.getId());
                    textNumber.setText("");
                    mCnlImage.setImageBitmap(null);
                    updateNameChannels();
                    result = true;
                }

                break;

            default:
            result = false;
            break;
        }
        if(result) updateTimer();
        return result;

    }

    /**
     * Runs on each tick and does nothing until playBack sets nStartTime. Once the start time is
     * over a second old, nStartTime is cleared first so the channel starts only once. The
     * channel's playBack callback then hides the catalog and shows the player, and shows the
     * controls 100 ms later.
     */
    private void playTimer() {
        if(nStartTime ==-1) return;
        if (System.currentTimeMillis() - nStartTime > 1000) {
            nStartTime = -1;
            Log.i(TAG, "play: " + nCurrentChannel.name);
            Metrics.event("play_channel", nCurrentChannel.id);
            nCurrentChannel.playBack(0, false, true, true,
                    new Runnable() {
                        @Override
                        public void run() {
                            action("hideCatalog", 0);
                            action("showPlayer", 0);
                            new Handler().postDelayed(
                                    ()-> action("showPlayerControls", 0), 100);
                        }
                    });
        }
    }

    /**
     * The catalog is hidden only when no start is already pending. The start time is set two
     * seconds in the past, so the next tick, within about 100 ms, plays at once. Further presses
     * before that tick only replace nCurrentChannel, so only the last one plays.
     */
    private void playBack(Channel channel){
        nCurrentChannel = channel;
        if(nStartTime == -1) action("hideCatalog", 0);
        nStartTime = System.currentTimeMillis() - 2000;
        action("view_channels", channel.getId());
        action("showPlayer", 0);
    }

    /**
     * Every action is forwarded to GlobalVar, which relays it to the rest of the app.
     */
    @Override
    public void action(String action, long value){
        GlobalVar.GlobalVars().action(action, value);
    }

 }
