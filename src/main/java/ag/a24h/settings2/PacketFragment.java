/*
 * Shows one subscription packet, or a set of packets bought together, with its description, video
 * services and channels grouped by catalog category, and lets the user subscribe or unsubscribe.
 * onCreateView reads the packet or set from the activity intent's "obj" extra and reloads full
 * packet data. It then fills the views through init_packet_view and init_packet and wires the
 * button through initButtons. Subscribing runs through an optional agreement dialog, a
 * confirmation dialog and subscribeStart. A 402 reply leads to rebill and transaction polling,
 * while a 400 reply or failed charge leads to startPayment. The fields packet, quickPackets and
 * callBack carry state between these asynchronous steps, and D-pad up/down keys drive a
 * pixel-by-pixel scroll of the content.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FireBaseWrapper;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

public class PacketFragment extends Base24hFragment {
    /**
     * The packet being shown; for a quick set it is replaced by a merged packet built in
     * packetsList, so later steps treat both cases through this one field.
     */
    private Packet packet;
    private RecyclerView cinemaView;
    private RecyclerView catalog;
    private ScrollView scrollContainer;
    private LinearLayout mContent;
    private Button btSubscriber;
    protected CardView mainLoading;
    /**
     * Request handle of the single-packet reload, kept so onDetach can cancel it; it is assigned
     * only on the single-packet path.
     */
    private DataSource.dataClient dataClient;
    /**
     * Number of per-packet loads still outstanding for a quick set; it is reset to the set's
     * length before the loads start and the merged view is built when it reaches zero.
     */
    private int packetCount = 1;
    /**
     * Non-null only when the intent carried a quick set; subscribeStart, rebill, payment and
     * startPayment switch to per-set behaviour on this field.
     */
    private Channel.QuickPackets quickPackets;
     private boolean isQuick= false;

    /**
     * Set by the agreement dialog's cancel listener so its dismiss listener can tell a cancel from
     * a close that should continue subscribing.
     */
    boolean cancel = false;
    /**
     * Kept in a field so the 402 branch can hand the same loader to rebill, letting a completed
     * transaction report back through it.
     */
    private Subscription.Loader callBack = null;
    /**
     * Guards subscribeStart against a second request while one is running; both callbacks of
     * callBack reset it.
     */
    boolean isSubscribing = false;


    /**
     * Binds the channels of one category into a grid cell each, showing the channel name, a cover
     * image in the ImageView and a second cover image as the view background.
     */
    public static class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ItemHolder> {
        final Channel[] mDataSet;

        ChannelsAdapter(Channel[] dataSet) {
            mDataSet = dataSet;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_channels, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            final TextView title = holder.itemView.findViewById(R.id.name);
            title.setText(holder.data.name);
            final ImageView imageView = holder.itemView.findViewById(R.id.logo);

            // Both image requests ask the server for a 160x90 image scaled to the screen, passed
            // as w and h query parameters.
            int w = GlobalVar.scaleVal(160), h = GlobalVar.scaleVal(90);

            String url = holder.data.cover.color_bg + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);

            // The color_bg cover goes into the ImageView content, while the bg cover loaded below
            // is set as its background, so the two layers stack.
            Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);

            url = holder.data.cover.bg + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);
            try {
                // A recycled holder may still have a request in flight for its previous channel;
                // cancelling it stops an old image from landing on the new row.
                if (holder.target != null)
                    Picasso.get().cancelRequest(holder.target);
                // The new Target is stored on the holder before loading so the next rebind of this
                // holder can cancel it.
                Picasso.get().load(url).into(holder.target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap _bitmap, Picasso.LoadedFrom from) {
                        BitmapDrawable background = new BitmapDrawable(imageView.getContext().getResources(), _bitmap);
                        imageView.setBackground(background);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }

        /**
         * Holds the bound channel and the current Picasso Target for this row.
         */
        public static class ItemHolder extends RecyclerView.ViewHolder {

            Channel data;
            Target target;

            ItemHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Binds each catalog category as a title plus a nested six-column grid of its channels, sized
     * so the nested list shows every row without scrolling.
     */
    public static class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ItemHolder> {
        final Categorie[] mDataSet;

        CategoriesAdapter(Categorie[] dataSet) {
            mDataSet = dataSet;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_categories, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            final TextView title = holder.itemView.findViewById(R.id.title);
            title.setText(holder.data.name);
            Log.i(TAG, "категория:" + holder.data.name);
            final RecyclerView channelsList = holder.itemView.findViewById(R.id.channels);
            // Computes rows as the rounded quotient plus one when rounding went down, which is
            // ceil(n/6); for 7 channels round(1.17)=1 gives 120, and 6<7 adds 120 for 240, while 2
            // channels give 0 plus 120.
            int h = Math.round(holder.data.channels.length / 6.0f) * 120;
            if (Math.round(holder.data.channels.length / 6.0f) * 6 < holder.data.channels.length)
                h += 120;
            h = GlobalVar.scaleVal(h);

            channelsList.setLayoutManager(new GridLayoutManager(holder.itemView.getContext(), 6));
            channelsList.setAdapter(new ChannelsAdapter(holder.data.channels));
            // The nested grid gets a fixed height because it sits inside the outer catalog list;
            // the height must match the row count above or rows are cut off.
            channelsList.getLayoutParams().height = h;
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {

            Categorie data;

            ItemHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Binds the video services of a packet, each as a title and a 348x90 image from
     * getPacketImage.
     */
    public static class CinemaAdapter extends RecyclerView.Adapter<CinemaAdapter.ItemHolder> {
        final Subscription.Video[] mDataSet;

        CinemaAdapter(Subscription.Video[] dataSet) {
            mDataSet = dataSet;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_video, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemHolder holder, int position) {
            holder.data = mDataSet[position];
            final TextView title = holder.itemView.findViewById(R.id.name);
            title.setText(holder.data.title);
            final ImageView imageView = holder.itemView.findViewById(R.id.logo);
            title.setText(holder.data.title);

            int w = GlobalVar.scaleVal(348), h = GlobalVar.scaleVal(90);

            String url = holder.data.getPacketImage() + "?w=" + w + "&h=" + h;
            Log.i(TAG, "cinema img:" + url);

            Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {

            Subscription.Video data;

            ItemHolder(View itemView) {
                super(itemView);
            }

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_paket, container, false);

        mainLoading = mMainView.findViewById(R.id.pbMainLoading);
        mainLoading.setVisibility(View.VISIBLE);

        init();

        mContent = mMainView.findViewById(R.id.mainContent);
        scrollContainer = mMainView.findViewById(R.id.scrollContainer);

        final View btBack = mMainView.findViewById(R.id.settings_button);

        btBack.setOnClickListener(p -> {
            if (getActivity() != null) getActivity().finish();
        });

        if (getActivity() == null)
            return mMainView;

        // Sets a default result so the caller sees hide_dialog even when the user leaves with the
        // back button; successful subscription later overrides it with pay_state.
        getActivity().setResult(ActivityResult.hide_dialog.index());

        @SuppressWarnings("deprecation")
        DataObject obj = (DataObject) getActivity().getIntent().getSerializableExtra("obj");

        if (obj instanceof Packet)
            packet = (Packet) obj;

        cinemaView = mMainView.findViewById(R.id.cinema);

        catalog = mMainView.findViewById(R.id.catalog);
        catalog.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));

        btSubscriber = mMainView.findViewById(R.id.settings_subscribe);

        initButtons();
        // Focus is requested before data loads; initButtons later retries through focusSubscribe
        // once the button is actually shown.
        btSubscriber.requestFocus();

        new Handler().postDelayed(() -> {
            catalog.invalidate();
        }, 100);

        // A null packet means the extra was not a Packet; a Channel.QuickPackets set is handled,
        // and any other object leaves the screen in its loading state.
        if (packet == null) {
            // проверим, а вдруг это набор из нескольких пакетов?
            if (obj instanceof Channel.QuickPackets) {
                isQuick = true;
                quickPackets = (Channel.QuickPackets) obj;

                // The metric name carries the set's ids and the value is the total price in
                // hundredths, so 4.99 is sent as "499".
                Metrics.event("show_packet" + quickPackets.getIds(), String.valueOf(Math.round(quickPackets.totalPrice * 100)));

                packetCount = quickPackets.packets.length;
                // получем и загружаем пакеты
                int i=0;
                // Each packet of the set is fetched again by id; id captures the loop index so
                // each reply is written back to its own slot regardless of reply order.
                for (final Packet _packet: quickPackets.packets) {
                    final int id = i++;

                    Packet.packetsOne(_packet.id, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet packet) {
                            // Only the reply that brings the counter to zero builds the merged
                            // view, so with three packets packetsList runs once, after the third
                            // reply.
                            packetCount --;
                            quickPackets.packets[id]=packet;
                            if (packetCount == 0 ) {
                                packetsList(quickPackets);
                            }
                        }

                        @Override
                        public void onError(int ResponseCode, Message error) {
                            mainLoading.setVisibility(View.GONE);
                            GlobalVar.GlobalVars().error(error, 2);
                        }
                    });

                    FireBaseWrapper.AddToCart(_packet.id, _packet.name, _packet.price, _packet.base ? "базовый": "дополнительный", true);
                }
            }
        } else {
            // Describes the packet from the intent right away, then reloads the full packet by id
            // and builds the views from the reloaded copy.
            FireBaseWrapper.AddToCart(packet.id, packet.name, packet.price, packet.base ? "базовый": "дополнительный", true);

            Metrics.event("show_packet_" + packet.id, String.valueOf(Math.round(packet.price * 100)));

            TextView description = mMainView.findViewById(R.id.description);
            description.setText(packet.description);
            dataClient = Packet.packetsOne(packet.id, new Packet.LoaderOne() {
                @Override
                public void onLoad(Packet loadPacket) {
                    mainLoading.setVisibility(View.GONE);
                    // The loader is hidden before initButtons runs, because initButtons returns
                    // early while it is visible.
                    packet = loadPacket;
                    init_packet_view();
                    init_packet();
                    initButtons();
                }

                @Override
                public void onError(int ResponseCode, Message error) {
                    mainLoading.setVisibility(View.GONE);
                    GlobalVar.GlobalVars().error(error, 2);
                }
            });
        }

        return mMainView;
    }

    /**
     * Attaches the subscribe or unsubscribe action to the button; it returns early until the
     * packet, its base flag and its loaded data are available, so it is called again after each
     * load step.
     */
    protected void initButtons() {
        if (packet == null)
            return;

        if (packet.base == null)
            return;

        if (mainLoading.getVisibility() == View.VISIBLE)
            return;

        btSubscriber.setVisibility(View.VISIBLE);
        // A quick set always subscribes, since the merged packet has no subscription of its own to
        // toggle.
        if (isQuick) {
            btSubscriber.setOnClickListener(p -> subscribe(false));
            return;
        }

        // A base packet toggles against the account's current base packet: matching ids
        // unsubscribe and anything else subscribes.
        if (packet.base) {
            if (DataMain.instance().getBasePacket() == null || packet.id != DataMain.instance().getBasePacket().id)
                btSubscriber.setOnClickListener(p -> subscribe(false));
            else
                btSubscriber.setOnClickListener(p -> unsubscribe());

            return;
        } else {
            // An add-on packet toggles on whether DataMain already holds a subscription with this
            // packet's id.
            if (DataMain.instance().getSubscription((int) packet.getId()) == null)
                btSubscriber.setOnClickListener(p -> subscribe(false));
            else
                btSubscriber.setOnClickListener(p -> unsubscribe());

        }

        // Only add-on packets reach this point, because the base and quick branches return
        // earlier.
        btSubscriber.setVisibility(View.VISIBLE);

        focusSubscribe(0);
    }

    /**
     * Retries focusing the button every 100 ms until it holds focus, giving up after about 100
     * tries (roughly ten seconds).
     */
    protected void focusSubscribe(int count) {
        if (count > 100)
            return;

        if (!btSubscriber.requestFocus() && !btSubscriber.isFocused())
            new Handler().postDelayed(() -> focusSubscribe(count + 1), 100);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (dataClient != null)
            dataClient.cancel();
    }

    /**
     * Merges the loaded packets of a quick set into one synthetic add-on packet, so the rest of
     * the screen can treat the set like a single packet.
     */
    private void packetsList(Channel.QuickPackets packets) {

        packet = new Packet();
        packet.base = false;
        packet.name = packets.getTitle();
        packet.description = packets.getDescription();
        packet.price = packets.totalPrice;
        StringBuilder strings = new StringBuilder();
        for (Packet p : packets.packets) {

            // The first packet with a non-null period decides the period shown for the whole set.
            if(packet.period == null)
                packet.period = p.period;

            // The description is built as HTML: each packet's name in bold followed by its trimmed
            // description, each ended with a line break.
            strings.append("<b>");
            strings.append(p.name);
            strings.append("</b><br />");

            if (p.description != null) {
                strings.append(p.description.trim());
                strings.append("<br />");
            }

            // Videos are concatenated in packet order; a packet with 2 videos followed by one with
            // 3 yields an array of 5 with the first packet's videos first.
            if (p.videos != null && p.videos.length != 0) {
                if (packet.videos == null) {
                    packet.videos = p.videos;
                } else {
                    Subscription.Video[] old = packet.videos;
                    packet.videos = new Subscription.Video[old.length + p.videos.length];
                    System.arraycopy(old, 0, packet.videos, 0, old.length);
                    System.arraycopy(p.videos, 0, packet.videos, old.length, p.videos.length);
                }
            }

            // Channels are concatenated the same way, so a channel in two packets of the set
            // appears twice in the merged array.
            if (p.channels != null) {
                if (packet.channels == null) {
                    packet.channels = p.channels;
                } else {
                    Channel[] cold = packet.channels;
                    packet.channels = new Channel[cold.length + p.channels.length];
                    System.arraycopy(cold, 0, packet.channels, 0, cold.length);
                    System.arraycopy(p.channels, 0, packet.channels, cold.length, p.channels.length);
                }
            }
        }

        Spanned htmlText = Html.fromHtml(strings.toString());

        TextView description = mMainView.findViewById(R.id.description);
        description.setText(htmlText);

        init_packet_view();
        init_packet();
        // The loader is hidden after 100 ms, while initButtons below runs at once; init_packet has
        // already hidden the loader and wired the button.
        new Handler().postDelayed(() -> mainLoading.setVisibility(View.GONE), 100);
        initButtons();

    }

    /**
     * Fills the video grid and the category list and sizes the category list so the whole page can
     * scroll as one piece.
     */
    private void init_packet_view() {


        if (packet.videos == null || packet.videos.length == 0)
            mMainView.findViewById(R.id.cinema_view).setVisibility(View.GONE);
        else {
            cinemaView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            cinemaView.setAdapter(new CinemaAdapter(packet.videos));
        }

        // Catalog height starts at 200 and each category adds ceil(channels/6)*120 plus 80 for its
        // title; categories of 7 and 3 channels give 200+320+200=720 before scaling.
        int h = 200;

        final Categorie[] categories = getPacket(packet);

        for (Categorie categorie : categories) {
            Log.i(TAG, "категории: " + categorie.name + "channels: " + categorie.channels.length);
            int ch = Math.round(categorie.channels.length / 6.0f) * 120;
            if (Math.round(categorie.channels.length / 6.0f) * 6 < categorie.channels.length)
                ch += 120;
            ch += 80;
            h += ch;
        }

        catalog.setAdapter(new CategoriesAdapter(categories));

        // полность показать список каналов
        new Handler().postDelayed(() -> {
            // After one second the content switches to WRAP_CONTENT so it grows to the full list;
            // the cast requires mContent's parent to supply FrameLayout parameters.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContent.getLayoutParams();
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            mContent.setLayoutParams(lp);
            mContent.refreshDrawableState();
        }, 1000);

        h = GlobalVar.scaleVal(h);

        mMainView.findViewById(R.id.catalog).getLayoutParams().height = h;
    }

    /**
     * Sets the button label and state from the packet's subscription status, then reveals the
     * content and hides both loaders.
     */
    private void init_packet() {
        if (getActivity() == null)
            return;

        if (packet.base == false) {
            Subscription par = DataMain.instance().getSubscription((int) packet.getId());

            // An existing add-on subscription makes the button read "disconnect"; it is made
            // clickable and focusable only when the unsubscribe_tariffs resource is true or the
            // subscription renews.
            if (par != null) {
                if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
                    btSubscriber.setClickable(true);
                    btSubscriber.setFocusable(true);
                    btSubscriber.setVisibility(View.VISIBLE);
                } else if (par.renew) {
                    btSubscriber.setClickable(true);
                    btSubscriber.setFocusable(true);
                    btSubscriber.setVisibility(View.VISIBLE);
                }

                btSubscriber.setText(getString(R.string.bt_disconnect));
            } else {
                btSubscriber.setClickable(true);
                btSubscriber.setFocusable(true);
                btSubscriber.setVisibility(View.VISIBLE);

                btSubscriber.setText(getString(R.string.bt_connect));
            }
        } else {
            btSubscriber.setText(getString(R.string.bt_connect));

            // A base packet reads "connect" unless it is the account's current base packet.
            if (DataMain.instance().getBasePacket() != null && packet.id == DataMain.instance().getBasePacket().id)
                btSubscriber.setText(getString(R.string.bt_disconnect));
            btSubscriber.setVisibility(View.VISIBLE);
            btSubscriber.setClickable(true);
            btSubscriber.setFocusable(true);
        }

        mMainView.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
        mainLoading.setVisibility(View.GONE);
        initButtons();

    }


    /**
     * Asks to confirm cancelling the packet, filling the message template with name, price,
     * account and the "tariff" or "packet" word.
     */
    private void unsubscribe() {
        Metrics.event("unsubscribe", 0);

        String message = getString(R.string.packet_message_del);
        // Spaces become &nbsp; so the packet name stays on one line when the message is shown as
        // HTML.
        message = message.replace("{packet}", packet.name.replace(" ", "&nbsp;"));
        message = message.replace("{price}", String.valueOf(packet.price));
        message = message.replace("{account}", Users.user.username);
        message = message.replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet));

        // Base packets cannot be cancelled here unless the unsubscribe_tariffs resource allows it;
        // the user only gets an alert and nothing is sent.
        if (packet.base && !getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            DialogTools.alert(
                    getString(R.string.packet_title_del).replace("{tarrifname}", getString(packet.base ? R.string.packet_Tariff : R.string.packet_packet)),
                    getString(R.string.packet_title_del_now).replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet)),
                    (dialog, which) -> {
                    }
            );

            return;
        }

        DialogTools.confirm(
                getString(R.string.packet_title_del).replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet)),
                message,
                getString(R.string.packet_unsubscribe_ok), getString(R.string.packet_message_cancel),
                (dialog, which) -> {
                    // subscribeStart runs only when the dialog reports BUTTON_NEGATIVE; with an
                    // existing subscription it sends the unsubscribe request.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        subscribeStart();
                    }
                }
        );

    }

    /**
     * Shows the packet's agreement page; closing it any way other than cancel continues with
     * subscribe(true), which skips the agreement check.
     */
    private void agreement() {
        cancel = false;
        AgreementDialog dlg = new AgreementDialog((EventsActivity) getActivity());
        dlg.setUrl(packet.agreement);
        dlg.show();

        dlg.setCancelable(true);

        dlg.setOnCancelListener(
                dialog -> cancel = true);

        dlg.setOnDismissListener(dialog -> {
            // если диалог был закрыт не по кнопке отменить, вдруг была нажата подключить
            if (!cancel) subscribe(true);
        });
    }

    /**
     * Entry point of the subscribe button; when the packet has a non-empty agreement and it has
     * not been accepted yet, the agreement dialog runs first and calls back here.
     */
    private void subscribe(boolean run_after_agreement) {

        // если вызвали диалог с соглашением, и если не подтвердили соглашение
        if (!run_after_agreement && packet.agreement != null && !packet.agreement.equals("")) {
            agreement();
            return;
        }

        String message = getString(R.string.packet_message_title).replace("{packet}", packet.name.replace(" ", "&nbsp;"));

        String title = getString(R.string.packet_packet);
        title = message.replace("{tarrifname}", title);

        message = getString(R.string.packet_message);
        String finalMessage = getString(R.string.month);


        // The price reads as amount, slash and period, with the literal period text replaced by
        // the R.string.month string and spaces made non-breaking.
        message = message.replace("{price}", (PropertyWrapper.amount(packet.price) + "/" + packet.getPeriodTime().replace("1 месяц", finalMessage)).replace(" ", "&nbsp;"));
        // A missing user leaves the account placeholder empty instead of failing.
        message = message.replace("{account}", Users.user != null ? Users.user.username : "");
        message = message.replace("{packet}", packet.name.replace(" ", "&nbsp;"));
        message = message.replace("{tarrifname}", getString(packet.base ? R.string.packet_tariff : R.string.packet_packet));

        Metrics.event("subscribe", 0);

        DialogTools.confirm(title, message, getString(R.string.packet_message_cancel), getString(R.string.packet_message_ok),
                (dialog, which) -> {

                    // Index 0 from the confirm dialog starts the request; any other answer only
                    // records a cancel metric.
                    if (which == 0) {
                        subscribeStart();
                    } else {
                        Metrics.event("subscribe_cancel", 0);
                    }

                }
        );

        new Handler().postDelayed(() -> {
        }, 10);
    }

    /**
     * Each quick packet is reported separately for a quick set.
     */
    private void payment(boolean paid) {
        // paid is true when the data reload after subscribing succeeded and false when it failed.
        if (quickPackets == null) {
            FireBaseWrapper.Purchase(packet.id, packet.name, packet.price, packet.base ? "базовый": "дополнительный", paid);

        } else
            for (final Packet p : quickPackets.packets) {
                FireBaseWrapper.Purchase(p.id, p.name, p.price, p.base ? "базовый": "дополнительный", paid);
            }
    }

    /**
     * Sends the subscribe or unsubscribe request for the current packet or set and handles
     * payment-related replies; it returns quietly if the fragment is detached or a request is
     * already running.
     */
    private void subscribeStart() {

        if (getActivity() == null)
            return;

        // защита от повторных вызовов
        if (isSubscribing)
            return;

        isSubscribing = true;
        mainLoading.setVisibility(View.VISIBLE);

        callBack = new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] packets) {
                isSubscribing = false;
                // After a successful request the shared data is reloaded so the rest of the app
                // sees the new subscription before the screen closes with pay_state 1.
                DataMain.instance().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        mainLoading.setVisibility(View.GONE);

                        if (getActivity() != null) {
                            Intent retIntent = new Intent();
                            retIntent.putExtra("pay_state", 1);
                            getActivity().setResult(ActivityResult.hide_dialog.index(), retIntent);
                            getActivity().finish();
                        }
                        payment(true);
                    }

                    @Override
                    public void onInfo(String info) {
                        // Progress text from the reload is shown under the main loader while it
                        // runs.
                        TextView proggessDescription = mMainView.findViewById(R.id.progressTitle);
                        proggessDescription.setText(info);
                    }

                    @Override
                    public void onError(int ResponseCode, Message error) {
                        mainLoading.setVisibility(View.GONE);

                        if (error != null) {
                            GlobalVar.GlobalVars().error(error, 4);
                        }

                        payment(false);
                    }
                });
            }

            @Override
            public void onError(int ResponseCode, Message error) {
                isSubscribing = false;
                mainLoading.setVisibility(View.GONE);

                // A null error ends here with only the loader hidden; rebill and
                // showTransactionResult use onError(0, null) this way to stop the flow.
                if (error == null)
                    return;

                switch (ResponseCode) {
                    // 402 leads to charging the account through rebill with the same loader; 400
                    // shows the server message and opens the payment flow.
                    case 402:
                        new Handler().postDelayed(() -> {
                            if (callBack != null)
                                rebill(callBack);
                        }, 10);
                        return;
                    case 400:
                        if (getActivity() != null)
                            Toasty.info(getActivity(), error.error.message, Toasty.LENGTH_LONG).show();
                        startPayment();
                        return;
                }

                // Other codes show the server's message in an alert when there is one, otherwise
                // the global error handler reports it.
                if (error.error != null && error.error.message != null) {
                    try {
                        DialogTools.alert(getString(R.string.subscribe_error_title),
                                error.error.message, (dialog, which) -> {
                                }
                        );
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    GlobalVar.GlobalVars().error(error, 4);
                }
            }
        };

        // With unsubscribe_tariffs true any packet, base or add-on, toggles on its own
        // subscription: none subscribes (all packets of a quick set together) and an existing one
        // unsubscribes.
        if (getResources().getBoolean(R.bool.unsubscribe_tariffs)) {
            if (DataMain.instance().getSubscription((int) packet.getId()) == null) {

                if (quickPackets == null) {
                    Users.subscribe(packet.id, callBack);
                } else {
                    Users.subscribes(quickPackets.packets, callBack);
                }
            } else {
                Users.unSubscribe(packet.id, callBack);
            }

            return;
        }

        Subscription par = DataMain.instance().getSubscription((int) packet.getId());

        // Base packets toggle directly without checkout analytics.
        if (packet.base) {
            if (par == null)
                Users.subscribe(packet.id, callBack);
            else
                Users.unSubscribe(packet.id, callBack);

            return;
        }

        // New add-on subscriptions also report a checkout start, once per packet for a quick set.
        if (par == null) {

            if (quickPackets == null) {
                Metrics.event("subscribe_start", packet.id);
                Users.subscribe(packet.id, callBack);
                FireBaseWrapper.StartCheckout(packet.id, packet.name, packet.price, packet.base ? "базовый" : "дополнительный", true);

            } else {
                Metrics.event("subscribe_quick_start", 0);
                Users.subscribes(quickPackets.packets, callBack);
                for (final Packet p : quickPackets.packets)
                    FireBaseWrapper.StartCheckout(p.id, p.name, p.price, p.base ? "базовый" : "дополнительный", true);
            }

        } else
            Users.unSubscribe(packet.id, callBack);
    }

    /**
     * Charges the account for the packet or every packet of the quick set, then follows the
     * resulting transaction; with no logged-in account it ends the flow through
     * callBack.onError(0, null).
     */
    private void rebill(final Subscription.Loader callBack) {
        mainLoading.setVisibility(View.VISIBLE);

        Users.Account acc = null;
        if (Users.user != null)
            acc = Users.user.getAccount();

        if (acc == null) {
            callBack.onError(0, null);
            return;
        }

        acc.rebill(quickPackets == null ? new Packet[]{packet} : quickPackets.packets, new Users.Account.PayInfo.load() {
            @Override
            public void onLoad(final Users.Account.PayInfo payInfo) {
                showTransactionResult(payInfo, callBack);
            }

            @Override
            public void onError(int ResponseCode, Message error) {
                mainLoading.setVisibility(View.GONE);

                // A failed charge hides the loader and sends the user to top up through
                // startPayment.
                startPayment();
            }
        });
    }

    /**
     * Polls the transaction started by rebill; each check shows its status description.
     */
    private void showTransactionResult(final Users.Account.PayInfo payInfo, final Subscription.Loader callBack) {
        if (getActivity() == null)
            return;

        payInfo.transaction.info(new Users.Account.Transaction.loadOne() {
            @Override
            public void onLoad(Users.Account.Transaction transaction) {
                Log.i(TAG, "url:" + transaction.status);

                // While in progress the check repeats every 5000 ms until the status changes;
                // statuses other than the three handled here stop polling with no further action.
                if (transaction.status.equals("in_progress")) {
                    new Handler().postDelayed(() -> showTransactionResult(payInfo, callBack), 5000);
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(transaction.statusDescription)), 4);
                }

                if (transaction.status.equals("complete")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(transaction.statusDescription)), 4);
                    mainLoading.setVisibility(View.GONE);
                    // A completed charge retries the original request through subscribeStart;
                    // isSubscribing was already cleared by the 402 reply, so the guard lets it
                    // through.
                    subscribeStart();
                }

                if (transaction.status.equals("error")) {
                    GlobalVar.GlobalVars().error(new Message(new Message.Error(transaction.statusDescription)), 4);
                    // A failed charge clears the subscribe state through the loader and then opens
                    // the payment flow.
                    callBack.onError(0, null);

                    mainLoading.setVisibility(View.GONE);

                    startPayment();

                }
            }

            @Override
            public void onError(int ResponseCode, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
                mainLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens payment only when Users.allowPayment permits and the fragment is attached; it first
     * loads the balance, treating a failed load as a balance of 0.
     */
    private void startPayment() {

        if (!Users.allowPayment()) return;
       if (getActivity() == null)
            return;

        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance balance) {
                startPayment(balance.balance);
            }

            @Override
            public void onError(int ResponseCode, Message error) {
                startPayment(0.0f);
            }
        });
    }


    /**
     * Requests the amount still owed, price minus balance; a 299 packet with a 100 balance asks
     * for 199.
     */
    private void startPayment(float balance) {

        if (!Users.allowPayment()) return;
        if (getActivity() == null)
            return;

        if (balance > 0.0f)
            Metrics.event("payment_balance", Math.round(balance));

        // With the quickPay extra the caller handles payment: the screen returns start_payment
        // with obj, price and packet extras and closes.
        if (getActivity().getIntent().getBooleanExtra("quickPay", false)) {
            Metrics.event("start_payment_quick", 0);

            Intent intent = new Intent();
            intent.putExtra("obj", getActivity().getIntent().getSerializableExtra("obj"));
            intent.putExtra("price", packet.price - balance);
            intent.putExtra("packet", packet);
            // For a quick set the "packet" extra is overwritten with the set, so the receiver gets
            // the set rather than the merged packet.
            if (quickPackets != null)
                intent.putExtra("packet", quickPackets);

            getActivity().setResult(ActivityResult.start_payment.index(), intent);
            getActivity().finish();
            return;
        }

        // Otherwise the settings activity opens on page 300 for payment with request code 1; for a
        // quick set the price is recomputed from the set's total.
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("packet", packet);
        if (quickPackets != null)
            intent.putExtra("packet", quickPackets);
        if (packet != null)
            intent.putExtra("price", packet.price - balance);
        if (quickPackets != null)
            intent.putExtra("price", quickPackets.totalPrice - balance);
        intent.putExtra("page", 300);

        Metrics.event("start_payment_packet", packet.id);
        getActivity().startActivityForResult(intent, 1);
    }


    /**
     * Returns the catalog categories that contain at least one of the packet's channels, each
     * copied with only those channels; categories with id 0 or 16 are left out and a missing
     * catalog gives an empty array.
     */
    private Categorie[] getPacket(Packet packet) {
        final Categorie[] catalogs = DataMain.instance().getCatalogs();

        if (catalogs == null)
            return new Categorie[0];

        // First pass only counts matching categories so the result array can be sized exactly.
        int count = 0;
        for (Categorie categorie : catalogs) {
            if (categorie.getId() == 0 || categorie.getId() == 16)
                continue;

            boolean is_category = false;
            for (Channel channel : categorie.channels) {
                if (packet.channels == null) break;

                for (Channel pack_channel : packet.channels) {
                    if (pack_channel.getId() == channel.getId()) {
                        is_category = true;
                        break;
                    }
                }
                if (is_category) break;
            }


            if (is_category)
                count++;
        }

        Categorie[] categories = new Categorie[count];
        count = 0;
        // c counts matches within one category to size its channel array; it is reset to 0 after
        // each kept category.
        int c = 0;
        for (Categorie categorie : catalogs) {
            if (categorie.getId() == 0 || categorie.getId() == 16)
                continue;

            boolean is_category = false;
            for (Channel channel : categorie.channels)
                if (packet.channels != null)
                    for (Channel pack_channel : packet.channels)
                        if (pack_channel.getId() == channel.getId()) {
                            is_category = true;
                            c++;
                        }

            if (!is_category)
                continue;

            categories[count] = new Categorie(categorie.id, categorie.name, categorie.icon, categorie.age);
            categories[count].channels = new Channel[c];
            count++;
            c = 0;
            int p = 0;
            // Channels are copied in catalog order; a catalog channel matching two entries of
            // packet.channels is copied twice, which c also counted twice.
            for (Channel channel : categorie.channels)
                for (Channel pack_channel : packet.channels)
                    if (pack_channel.getId() == channel.getId()) {
                        categories[count - 1].channels[p] = channel;
                        p++;
                    }
        }

        return categories;
    }

    /**
     * LineNumber is the current scroll offset in pixels. It moves one pixel every 50 ms in the
     * direction of dx, and stops at the end of the scroll range or at the top.
     */
    private int LineNumber = 0;
    /**
     * Advances the content one pixel per tick and reschedules itself while dx is non-zero; dx is
     * cleared at either end, which ends the loop.
     */
    private void scrollText() {
        Log.i(TAG, "Scroll:" + mContent.getHeight());

        if (dx > 0) {
            // The lower limit is content height minus container height; with 1500 and 1000 the
            // offset stops at 500.
            if (LineNumber < mContent.getHeight() - scrollContainer.getHeight()) {
                LineNumber++;
                scrollContainer.scrollTo(0, LineNumber);
            } else dx = 0;
        }
        if (dx < 0) {
            LineNumber--;
            if (LineNumber < 0) LineNumber = 0;
            scrollContainer.scrollTo(0, LineNumber);
            if (LineNumber == 0) dx = 0;
        }

        scrolling = dx != 0;
        if (scrolling)
            new Handler().postDelayed(this::scrollText, 50);
    }

    /**
     * Scroll direction: 1 down, -1 up, 0 stopped; it starts at 1 so the first key press finds a
     * direction already set.
     */
    private int dx = 1;
    /**
     * True while a scroll loop is scheduled; key handling checks it so a second loop is not
     * started.
     */
    private boolean scrolling = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // isBack is true when this fragment consumed the key, so the event is not passed on.
        boolean isBack = false;
        // прокрутка по кнопкам вверх/вниз
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();

            switch (key) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Pressing down while scrolling up stops the scroll; the running loop sees dx
                    // 0 on its next tick and ends.
                    if (dx < 0)
                        dx = 0;
                    else
                        dx = 1;

                    if (!scrolling) scrollText();
                    isBack = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    // Pressing up while scrolling down stops the scroll the same way; otherwise it
                    // starts scrolling up.
                    if (dx > 0)
                        dx = 0;
                    else
                        dx = -1;

                    if (!scrolling) scrollText();
                    isBack = true;
                    break;

            }
        }

        // Only key-down events of the up and down keys are consumed; key-up events and other keys
        // go to the base class.
        return (isBack || super.dispatchKeyEvent(event));
    }

}
