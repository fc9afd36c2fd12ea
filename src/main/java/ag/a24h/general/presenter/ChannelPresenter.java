/*
 * Binds a channel tile for promo rows. The item is either a DataObjectAdapter.DataView wrapping a
 * Channel or a bare Channel, and in both cases the channel is looked up again in DataMain by id. A
 * missing or zero-id channel gives an invisible slot that cannot take focus. For a real channel,
 * the presenter clears any image work left on a recycled view, loads a foreground image and
 * possibly a background image with Glide, and sends click and focus events to Metrics. A click
 * also starts playback through HomeAtvFragment.self.
 */
package ag.a24h.general.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.general.GridActivity;
import ag.a24h.home.HomeAtvFragment;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class ChannelPresenter extends Presenter {
    private static final String TAG = ChannelPresenter.class.getCanonicalName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.home_promo_channel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        DataMain dataMain = DataMain.instance();

        // Stays null for a bare Channel, which then gets no position in the log or in event names.
        DataObjectAdapter.DataView dv = null;
        if (object instanceof DataObjectAdapter.DataView) {
            dv = (DataObjectAdapter.DataView)object;
            object = dv.object;
        }

        // The bound object only supplies the id. Everything shown comes from what DataMain returns
        // for that id.
        final Channel channel = dataMain.get(((Channel)object).id);
        if (dv != null) {
            Log.i(TAG, "channels: > position" + dv.position);
        }
        // INVISIBLE rather than GONE keeps the slot's space in the row, and removing focusability
        // makes D-pad navigation skip it.
        if (channel == null || channel.id == 0) {
            viewHolder.view.setFocusable(false);
            viewHolder.view.setVisibility(View.INVISIBLE);
            viewHolder.view.setFocusableInTouchMode(false);
            return;
        }

        // Undoes the hidden state that a recycled view may carry over from an empty slot.
        viewHolder.view.setFocusable(true);
        viewHolder.view.setVisibility(View.VISIBLE);
        viewHolder.view.setFocusableInTouchMode(false);

        String event;

        if (dv != null) {
            // The position is made 1-based. For example, position 2 in row 5 gives "_3_5_", so a
            // click logs "promo_channel_3_5_click". Without a DataView the name is
            // "promo_channelclick".
            event = "_" + (dv.position + 1) + "_" + dv.row + "_";
        } else {
            event= "";
        }

        ImageView imageView = (ImageView) viewHolder.view.findViewById(R.id.image);
        if (viewHolder.view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.view.getLayoutParams();
            boolean inGrid = WinTools.getActivity() instanceof GridActivity;
        }

        // Both values are sent in the image URLs as the w and h query parameters.
        int width = GlobalVar.scaleVal(150);
        int height = GlobalVar.scaleVal(84);

        // Whatever a recycled view still shows or is still loading is dropped first.
        Glide.with(imageView.getContext()).clear(imageView);
        // The tag holds the background Target from an earlier bind, stored by that target's
        // setRequest. Clearing it cancels a background load that would otherwise land on this
        // reused view for a different channel.
        Object pending = viewHolder.view.getTag(R.id.image);
        if (pending instanceof Target) {
            Glide.with(imageView.getContext()).clear((Target<?>) pending);
        }
        imageView.setImageDrawable(null);
        // Dark fill shown while images load, and kept when the channel has no image at all.
        imageView.setBackgroundColor(Color.parseColor("#303030"));

        // color_bg is drawn as the image itself. When bg is also present, it is placed behind that
        // image as the view's background.
        if (channel.cover != null && channel.cover.color_bg != null) {
            String url = channel.cover.color_bg + "?w=" + width + "&h=" + height ;
            Log.i(TAG, "cinema img:" + url);
            Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);

            if (channel.cover.bg != null && !channel.cover.bg.isEmpty()) {
                url = channel.cover.bg + "?w=" + width + "&h=" + height ;
                Log.i(TAG, "cinema img:" + url);
                // The background image is loaded at its original size and set as the view background
                Glide.with(imageView.getContext()).asBitmap().load(url).into(new Target<Bitmap>() {
                    @Nullable
                    private Request request;
                    @Override
                    public void onStart() {}
                    @Override
                    public void onStop() {}
                    @Override
                    public void onDestroy() {}
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {}
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {}
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        BitmapDrawable background = new BitmapDrawable(imageView.getContext().getResources(), resource);
                        imageView.setBackground(background);
                    }
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}
                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {
                        cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
                    }
                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {}
                    @Override
                    public void setRequest(@Nullable Request request) {
                        this.request = request;
                        // Glide passes the request when loading starts and null when it is
                        // cleared, so the tag points at this target only while its load is live.
                        viewHolder.view.setTag(R.id.image, request == null ? null : this);
                    }
                    @Nullable
                    @Override
                    public Request getRequest() {
                        return request;
                    }
                });
            }


        } else {
            // Fallback when there is no color_bg cover. The light background is set only when a
            // blackback URL exists; otherwise the dark fill stays.
            String img = channel.getImage("blackback");
            if (img != null && !img.isEmpty()) {
                String url = img + "?w=" + width + "&h=" + height ;
                Log.i(TAG, "cinema img:" + url);
                Glide.with(imageView.getContext()).asBitmap().load(url).into(imageView);
                imageView.setBackgroundColor(Color.parseColor("#cccccc"));
            }
        }

        final String eventStr = event;
        viewHolder.view.setOnClickListener(v -> {
            Metrics.event("promo_channel" + eventStr + "click", channel.getId());
            // Depends on HomeAtvFragment.self being set when the click happens; the channel is
            // passed with 0.
            HomeAtvFragment.self.playChannel(channel, 0);
        });

        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            // The focus event is sent only when focus is gained, while the border follows both
            // gaining and losing focus.
            if (hasFocus) Metrics.event("promo_channel" + eventStr + "focus", channel.getId());
            viewHolder.view.findViewById(R.id.border).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Nothing is cleared here, because the next bind clears images and pending targets itself.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
