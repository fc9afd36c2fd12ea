/*
 * Abstract base for ad player screens. It holds the media file, the allow-disable flag and the
 * quick purchase packets, and drives the countdown label and the payment button. Arguments are
 * read in onCreate, and subclasses inflate their own layout and call init. play(MediaFile) stores
 * the file, then on the UI thread shows the controls and calls the subclass play(). onEvent maps
 * incoming ad actions to the subclass pause, resume and stop and to label updates, with the
 * seconds passed as the event id.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AdPlayerFragment extends Base24hFragment {
    protected final static String TAG = "AdPlayerFragment";
    protected static final String ARG_URL = "ad_url";
    protected static final String ARG_PACKETS = "ad_quick_packets";
    protected final static String ARG_ALLOW_DISABLE = "allowDisable";

    protected XMLVastModels.MediaFile mediaFile;
    private boolean allowDisable;
    private Channel.QuickPackets[] quickPackets;
    private TextView timeView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The casts assume these keys were written with these types, as newInstance in the
            // subclasses does.
            mediaFile = (XMLVastModels.MediaFile) getArguments().getSerializable(ARG_URL);
            quickPackets = (Channel.QuickPackets[]) getArguments().getSerializable(ARG_PACKETS);
            allowDisable = getArguments().getBoolean(ARG_ALLOW_DISABLE);
            Log.i(TAG, "onCreate allowDisable:" + allowDisable);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_player, container, false);
        init();
        return mMainView;
    }

    @Override
    protected void init() {
        timeView = mMainView.findViewById(R.id.time_view);
        super.init();
    }

    /**
     * Show the announcement that the commercial can be skipped
     */
    private void show_skip() {
        timeView.setText(getResources().getString(R.string.adv_skip_all));
    }

    /**
     * Show time left until the commercial can be skipped
     *
     * @param sec seconds left
     */
    private void show_skip_time(long sec) {
        // The seconds pass through GlobalVar.decline with the unit key sec before they fill the
        // string resource.
        timeView.setText(getResources().getString(R.string.adv_skip, GlobalVar.decline(sec, "sec")));
    }

    /**
     * Show remaining commercial time
     *
     * @param sec seconds left
     */
    private void show_Time(long sec) {
        timeView.setText(getResources().getString(R.string.adv_remain, GlobalVar.decline(sec, "sec")));
    }

    abstract void pause();

    abstract void resume();

    abstract void stop();

    abstract void play();


    /**
     * Hides the payment button and the time label but leaves their click listeners in place.
     */
    protected void disableControls() {
        mMainView.findViewById(R.id.payment).setVisibility(View.GONE);
        mMainView.findViewById(R.id.time_view).setVisibility(View.GONE);
        mMainView.findViewById(R.id.payment).setVisibility(View.GONE);
    }

    /**
     * Init controls: show skip time and payment
     */
    protected void initControls() {
        Log.i(TAG, "initControls allowDisable:" + allowDisable);
        if (mMainView.findViewById(R.id.payment) != null) {

            // The payment button is shown and focusable only when disabling is allowed.
            mMainView.findViewById(R.id.payment).setVisibility(allowDisable ? View.VISIBLE : View.GONE);
            mMainView.findViewById(R.id.payment).setFocusable(allowDisable);
        }
        mMainView.findViewById(R.id.payment).setVisibility(allowDisable ? View.VISIBLE : View.GONE);
        mMainView.findViewById(R.id.payment).setFocusable(allowDisable);

        mMainView.findViewById(R.id.time_view).setVisibility(View.VISIBLE);
        // A click on the time label sends ad_click and a click on payment sends ad_payment, both
        // with id 0, through the global action runner.
        mMainView.findViewById(R.id.time_view).setOnClickListener(v -> {
            clickTime();
            Log.i(TAG, "ad_click");
        });
        mMainView.findViewById(R.id.payment).setOnClickListener(v -> {
            Log.i(TAG, "ad_payment");
            clickPayment();
        });
        // Focus starts on the time label, so its click listener is the first target.
        mMainView.findViewById(R.id.time_view).requestFocus();
    }

    protected void clickTime() {
        action("ad_click", 0);
    }

    protected void clickPayment() {
        action("ad_payment", 0);
    }

    /**
     * Allow payment and skip
     *
     * @param allowDisable - allow the formation of a subscription and skip commercials
     */
    public void setAllowDisable(boolean allowDisable) {
        // Only stores the flag; the visible controls change on the next initControls call unless a
        // subclass override acts at once.
        this.allowDisable = allowDisable;
        Log.i(TAG, "allow_disable:" + allowDisable);
    }


    public void setPackets(Channel.QuickPackets[] packets) {
        this.quickPackets = packets;
        showQuickPackets();
    }

    /**
     * Draw off quick purchases, if any
     */
    protected void showQuickPackets() {
        // Returns early when there are no packets or the view is not ready. Only the first
        // packet's price is shown, and only to a signed-in non-guest user; everyone else sees the
        // generic adv_payment text.
        if (quickPackets == null || quickPackets.length <= 0 || mMainView == null || mMainView.findViewById(R.id.payment) == null)
            return;
        String text = getResources().getString(R.string.adv_payment);
        if (Users.user != null && !Users.user.is_guest) {
            text = getResources().getString(R.string.adv_payment_price, PropertyWrapper.amount(quickPackets[0].totalPrice));
        }
        ((TextView) mMainView.findViewById(R.id.payment)).setText(text);
    }

    /**
     * Play ad
     */
    public void play(XMLVastModels.MediaFile mediaFile) {
        Log.i(TAG, "play:" + mediaFile.value);
        this.mediaFile = mediaFile;
        // When the fragment is detached nothing runs, although mediaFile has already been
        // replaced.
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            initControls();
            play();
        });
    }

    @Override
    protected void onEvent(String action, long Id, Intent intent) {
        switch (action) {
            case "ad_stop":
                Log.i(TAG, "action: " + action);
                stop();
                break;
            case "ad_pause":
                pause();
                break;
            case "ad_resume":
                Log.i(TAG, "ad_resume");
                resume();
                break;
            case "ad_skip":
                show_skip();
                break;
            case "ad_till_end":
                // Here Id carries the remaining seconds, which are shown in the label.
                show_Time(Id);
                break;
            case "ad_till_skip":
                show_skip_time(Id);
                break;
            case "allow_disable":
                // An id of 1 allows disabling; any other value disallows it.
                setAllowDisable(1 == Id);
                break;
        }
    }
}
