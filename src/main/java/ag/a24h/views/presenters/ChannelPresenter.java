/*
 * Renders one TV channel card in a leanback-style list: onBindViewHolder fills the name and an
 * HD/SD label and passes focus changes to GlobalVar as a "select_channel" action, then image()
 * loads the artwork with Glide. A card whose channel id is 0 is hidden and made unfocusable.
 * image() keeps the Glide Target for the cover background in the ImageView's tag under
 * R.id.channel_image. The next bind of a recycled view clears that request first, so a
 * late-finishing load cannot paint another channel's background. A static channel slot with a
 * getter and setter lets callers share one current Channel outside the binding path.
 */
package ag.a24h.views.presenters;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.tools.GlobalVar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class ChannelPresenter extends CommonPresenter {

    final private static String TAG = "ChannelPresenter";
    /**
     * Process-wide slot read and written only through the static accessors below; binding does not
     * touch it, since onBindViewHolder uses its own local channel.
     */
    static private ag.a24h.api.models.Channel channel;


    static
    public void setChannel(ag.a24h.api.models.Channel _channel){
        channel = _channel;
    }
    static
    public ag.a24h.api.models.Channel getChannel(){
        return channel;
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate( R.layout.presenter_channel, parent, false);

        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

        Channel channel = (Channel) object;
        // An id of 0 marks a placeholder entry; it is collapsed with GONE and made unfocusable so
        // D-pad navigation skips it. Every other bind restores visibility and focusability,
        // because recycled views may arrive in the hidden state.
        if (channel.id == 0) {
            viewHolder.view.setFocusableInTouchMode(false);
            viewHolder.view.setFocusable(false);
            viewHolder.view.setVisibility(View.GONE);
            return;
        }

        viewHolder.view.setVisibility(View.VISIBLE);
        viewHolder.view.setFocusableInTouchMode(true);
        viewHolder.view.setFocusable(true);
        // Fires on both gaining and losing focus, sending 1 or 0 as the value together with this
        // card's channel, so listeners can tell selection from deselection.
        viewHolder.view.setOnFocusChangeListener((view, has_focus) -> {
            GlobalVar.GlobalVars().action("select_channel", has_focus ? 1L : 0L, channel);
        });

        Log.i(TAG, "select_schedule onBindViewHolder "+ channel.name+" -> "+ channel.id);

        TextView title = viewHolder.view.findViewById(R.id.channel_name);
        title.setText(channel.name);
        ImageView imageView = viewHolder.view.findViewById(R.id.channel_image);

        TextView channel_type= viewHolder.view.findViewById(R.id.channel_type);
        channel_type.setText((channel.hd)?"HD":"SD");

        image(imageView, channel);

    }

    private void image(final ImageView imageView, Channel channel){
        // The tag holds the background Target from an earlier bind of this view, if any; clearing
        // it cancels that load and triggers onLoadCleared, which removes the old background.
        Object previous = imageView.getTag(R.id.channel_image);
        if (previous instanceof Target)
            Glide.with(imageView.getContext()).clear((Target<?>) previous);
        imageView.setTag(R.id.channel_image, null);
        // Swaps in the channel record held by DataMain under the same id when it exists, so cover
        // data comes from that copy rather than the bound item.
        if (DataMain.instance().getAll(channel.getId()) != null){
            Channel channel_com = DataMain.instance().getAll(channel.getId());
            if (channel_com != null)
                channel = channel_com;
        }


        // Both sizes pass through GlobalVar.scaleVal and are appended as w and h query parameters
        // to every image URL built below.
        int w = GlobalVar.scaleVal(90);
        int h = GlobalVar.scaleVal(50);

        // Without a cover or its color_bg, the fallback path shows the "blackback" image over a
        // flat grey; this path stores no Target in the tag.
        if (channel.cover == null || channel.cover.color_bg == null) {

            String img = channel.getImage("blackback") +
                    "?w=" + w + "&h=" + h;
            Log.i("ChannelPresenter", "cinema img:" + img);
            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(img)
                    .into(imageView);

            // The grey is a plain color background, replacing any drawable the view had from a
            // cover bind.
            imageView.setBackgroundColor(Color.parseColor("#cccccc"));


        }else {
            // With cover colors present, color_bg fills the image itself and bg becomes the view
            // background behind it.
            String img = channel.cover.color_bg + "?w=" + w + "&h=" + h;
            Log.i("ChannelPresenter", "cinema img:" + img);

            Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(img)
                    .into(imageView);



            img = channel.cover.bg + "?w=" + w + "&h=" + h;
            Log.i("ChannelPresenter", "cinema img:" + img);

            // The cover background is loaded at original size and set as the view background
            Target<Bitmap> background = Glide.with(imageView.getContext())
                    .asBitmap()
                    .load(img)
                    .into(new Target<Bitmap>() {
                        private Request request;

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            BitmapDrawable drawable = new BitmapDrawable(imageView.getContext().getResources(), resource);

                            imageView.setBackground(drawable);

                        }

                        // Called when Glide clears this target, for example from the tag cleanup
                        // at the next bind, so the view drops the stale bitmap.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            imageView.setBackground(null);
                        }

                        @Override
                        public void getSize(@NonNull SizeReadyCallback cb) {
                            // Reporting SIZE_ORIGINAL makes Glide decode at the source size,
                            // ignoring the view's measured dimensions.
                            cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        }

                        @Override
                        public void removeCallback(@NonNull SizeReadyCallback cb) {

                        }

                        @Override
                        public void setRequest(@Nullable Request request) {
                            this.request = request;
                        }

                        @Nullable
                        @Override
                        public Request getRequest() {
                            return request;
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
            // Saved so the next bind of this view can cancel the request before starting a new
            // one.
            imageView.setTag(R.id.channel_image, background);
        }

    }


    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
