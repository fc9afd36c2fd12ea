/*
 * Binds channel cards in a Leanback row. Each item is either a bare Channel or a
 * DataObjectAdapter.DataView wrapping one. The card image is loaded with Glide, and the click and
 * focus listeners send Metrics events and start playback through HomeAtvFragment.self. A channel
 * with no cover is swapped for the DataMain copy with the same id when one exists. With a color_bg
 * cover, that image is the foreground and the cover's bg image becomes the view background through
 * a hand-written Target. That Target is kept in the view tag so the next bind of the recycled view
 * can clear it first.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.home.HomeAtvFragment;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
    final static private String TAG = "ChannelPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_promo_channel, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object row) {

        Channel channel;
        // Only wrapped items carry a position and row, so only they get a position part in the
        // metrics key.
        boolean isData = row instanceof DataObjectAdapter.DataView;
        if (isData) {
            channel = (Channel)((DataObjectAdapter.DataView)row).object;
        } else {
            channel = (Channel)row;
        }
        String pos = "";
        if ( isData ) {
            DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) row;
            // The position is zero-based, so position 2 in row 1 gives "_3_1_". For bare channels
            // pos stays empty and events read like "promo_channelclick".
            pos = "_" + (dw.position + 1) + "_" + dw.row + "_";
        }
        ImageView image = holder.view.findViewById(R.id.image);
        // The tag holds the background Target from this view's previous bind. Clearing it stops
        // another channel's background load from landing on this recycled card.
        Object previous = holder.view.getTag(R.id.image);
        if (previous instanceof Target) {
            Glide.with(image.getContext()).clear((Target<?>) previous);
        }
        if ( channel.cover == null) {
            // The DataMain copy replaces the channel only when the lookup finds one; otherwise the
            // coverless channel is drawn by the else branch below.
            Channel x = DataMain.instance().getAll(channel.getId());
            if ( x != null ) {
                channel = x;
            }
        }
        // Sizes are scaled from design units, so the image server is asked for a 150x84
        // design-unit picture at this screen's density.
        int w = GlobalVar.scaleVal(150);
        int h = GlobalVar.scaleVal(84);
        if (channel.cover != null && channel.cover.color_bg != null) {
            String img = channel.cover.color_bg + "?w=" + w +"&h=" + h;
            Log.i(TAG, "cinema img:"+img);
            try {
                Glide.with(image.getContext()).asBitmap().load(img).into(image);
                // The old background is dropped right after the foreground load starts, so no
                // stale background shows while the bg image is loading.
                image.setBackground(null);
                img = channel.cover.bg;
                if (img != null && ! img.isEmpty() ) {
                    img = img + "?w=" + w +"&h=" + h;
                    // into() returns the Target passed in, and it is stored under R.id.image so
                    // the next bind can clear it.
                    holder.view.setTag(R.id.image, Glide.with(image.getContext()).asBitmap().load(img).into(new Target<Bitmap>() {
                        private Request request;

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The loaded bitmap becomes the view background, behind the foreground
                            // image loaded above.
                            BitmapDrawable d = new BitmapDrawable(image.getContext().getResources(), resource);
                            image.setBackground(d);

                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {
                            // SIZE_ORIGINAL lets Glide decode at the downloaded size; the w and h
                            // query values in the URL are what bound that size.
                            cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {
                            // Glide stores its request here and reads it back through getRequest,
                            // which the clear call at the top of the next bind relies on.
                            this.request = request;
                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return request;
                        }
                    }));
                }
            } catch (OutOfMemoryError error) {
                 // If memory runs out while starting a load, the error is printed and the card
                 // keeps whatever the image view already held.
                 error.printStackTrace();
            }
        } else {
            // Without a color_bg cover, the "blackback" image, if present, is drawn over a flat
            // grey background.
            String img = channel.getImage("blackback");
            if ( img != null && ! img.isEmpty() ) {
                img = img + "?w=" + w +"&h=" + h;
                Log.i(TAG, "cinema img:" + img);
                Glide.with(image.getContext()).asBitmap().load(img).into(image);
            }
            image.setBackgroundColor(Color.parseColor("#cccccc"));
        }
        // These are effectively-final copies for the lambdas, so the listeners use the channel
        // after any DataMain swap.
        String finalPos = pos;
        Channel finalPromo = channel;
        holder.view.setOnClickListener((v) -> {
            Metrics.event("promo_channel" + finalPos +"click", finalPromo.getId());
            HomeAtvFragment.self.playChannel( finalPromo, 0L );
        });
        holder.view.setOnFocusChangeListener(( v, focus )-> {
            if ( focus ){
                Metrics.event("promo_channel" + finalPos +"focus", finalPromo.getId());
            }
            View border = holder.view.findViewById(R.id.border);
            // Focus gain logs an event and shows the border; focus loss only hides the border.
            border.setVisibility(focus ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }

}
