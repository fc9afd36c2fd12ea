/*
 * Renders channel rows showing a name, a number, dark and light logos, and favourite and lock
 * icons. Their colours depend on focus, on whether the row is Channel.current, and on access().
 * onBindViewHolder fills in the fixed content and registers a long-press action, a focus listener
 * and a self-update callback on the holder. The focus listener and the self-update both call
 * update, which recomputes visibility and colours from the current state. The colour fields are
 * read in onCreateViewHolder and shared by all rows of this presenter instance.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.tools.GlobalVar;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class EpgChannelPresenter extends CommonPresenter{
    private static final String TAG = "EpgCategoriesPresenter";
    private int select_color;
    private int text_color;
    private int text_color_focus;
    private int text_live;

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_epg_channel, parent, false);
        select_color = cardView.getResources().getColor(R.color.select_color);
        text_color = cardView.getResources().getColor(R.color.epg_text_color);
        text_color_focus = cardView.getResources().getColor(R.color.epg_text_focus);
        text_live = cardView.getResources().getColor(R.color.epg_text_live);
        return new CommonViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder ViewHolder, Object item) {
        try {
            Channel data = (Channel) item;

            final View view = ViewHolder.view;
            // Returning true marks the long press as consumed, so no ordinary click follows it.
            view.setOnLongClickListener(v -> {
                GlobalVar.GlobalVars().action("channel_click_long",data.getId());
                return true;
            });

            view.setOnFocusChangeListener((v, hasFocus) -> update(v, data,hasFocus));
            final TextView textView = view.findViewById(R.id.cnlName);
            textView.setText(data.name);

            final ImageView imageView = view.findViewById(R.id.vImage);
            final ImageView imageWhite = view.findViewById(R.id.vImageWhite);//white icons

            // When icon is null it falls back to the light logo URL. This writes to the model, so
            // later binds of the same channel see icon already set.
            if (data.icon == null) data.icon = data.getLight();
            if (data.icon != null) {
                // icon only decides whether logos are shown. The URLs loaded are the dark one for
                // the normal view and the light one for the focused view.
                String url = data.getDark();
                int maxWidth = GlobalVar.scaleVal(147);
                int maxHeight = GlobalVar.scaleVal(95);
                // If scaleVal returned its inputs unchanged, the URL would end in
                // "?w=147&h=95&resize=true".
                url += "?w=" + maxWidth + "&h=" + maxHeight + "&resize=true";
                Picasso.get()
                        .load(url)
                        .into(imageView);
                Log.i(TAG, "channel:" + data.name);
                url = data.getLight() + "?w=" + maxWidth + "&h=" + maxHeight + "&resize=true";
                Picasso.get()
                        .load(url)
                        .noFade()
                        .into(imageWhite);
                Log.i(TAG, "getDark img:" + url);
                Log.i(TAG, "channel:" + data.name);
            } else {
                // Clearing both images keeps a recycled row from showing the previous channel's
                // logos.
                imageView.setImageDrawable(null);
                imageWhite.setImageDrawable(null);
            }

            TextView textNumber = view.findViewById(R.id.cnlNumberView);
            if (textNumber != null) {
                // A zero or negative number gives empty text.
                textNumber.setText((data.num > 0) ? String.valueOf(data.num) : "");
            }

            // Applies the state now, because the focus listener only fires when focus changes.
            update(view, data, view.isFocused());


            ((CommonViewHolder) ViewHolder).setSelfUpdate(() -> update(view,data, view.isFocused()));

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    private void update(final View view,final Channel channel, boolean state) {

        final ImageView imageKey = view.findViewById(R.id.lock);
        final ImageView imageKey2 = view.findViewById(R.id.lock2);
        final ImageView imageFavOn = view.findViewById(R.id.fav_on);
        final ImageView imageFavOff = view.findViewById(R.id.fav_off);
        TextView textView = view.findViewById(R.id.cnlName);
        // Only this selected state uses the state argument. Every other choice in this method
        // reads view.isFocused().
        textView.setSelected(state);

        TextView textNumber = view.findViewById(R.id.cnlNumberView);
        // The number view is optional in the layout, hence the null checks. It is hidden when num
        // is 0.
        if (channel.num != 0 && textNumber != null)
            textNumber.setVisibility(View.VISIBLE);
        if (channel.num == 0 && textNumber != null)
            textNumber.setVisibility(View.GONE);
        // 0 is used when there is no current channel.
        int selected = ((Channel.current == null) ? 0 : Channel.current.id);

        final ImageView imageView = view.findViewById(R.id.vImage);
        final ImageView imageWhite = view.findViewById(R.id.vImageWhite);
        // For a favourite, the "on" icon shows when the row is unfocused and the "off" icon when
        // it is focused. A channel that is not a favourite shows neither.
        if (Channel.isFav(channel)) {
            imageFavOn.setVisibility(view.isFocused() ? View.GONE : View.VISIBLE);
            imageFavOff.setVisibility(view.isFocused() ? View.VISIBLE : View.GONE);
        } else {
            imageFavOn.setVisibility(View.GONE);
            imageFavOff.setVisibility(View.GONE);
        }

        if (view.isFocused()) {
            //Захват фокуса
            imageView.setVisibility(View.GONE);
            imageWhite.setVisibility(View.VISIBLE);
            // A focused row uses text_color as its background. The current channel overrides this
            // below with text_live.
            view.setBackgroundColor(text_color);
            textView.setTextColor(text_color_focus);
            if (textNumber != null)
                textNumber.setTextColor(text_color_focus);
            if (selected == channel.id) {//Текущий фокус на текущем канале
                textView.setTextColor(text_color_focus);
                if (textNumber != null)
                    textNumber.setTextColor(text_color_focus);
                view.setBackgroundColor(text_live);
            }
            // When focused, lock2 is always hidden, and lock shows only for a channel without
            // access.
            if (channel.access()) {
                imageKey2.setVisibility(View.GONE);
                imageKey.setVisibility(View.GONE);
            } else {
                imageKey2.setVisibility(View.GONE);
                imageKey.setVisibility(View.VISIBLE);
            }
        } else {
            //Потеря фокуса
            imageView.setVisibility(View.VISIBLE);
            imageWhite.setVisibility(View.GONE);
            // Color.alpha(0) is 0, which as a colour value is fully transparent.
            view.setBackgroundColor(Color.alpha(0));
            // Every branch here sets both lock icons, so a recycled view shows no stale lock.
            if (selected == channel.id) {//Текущий канал
                // The current channel uses the live colour, and lock2 shows only if access is
                // missing.
                textView.setTextColor(text_live);
                if (textNumber != null)
                    textNumber.setTextColor(text_live);
                imageKey2.setVisibility(channel.access() ? View.GONE : View.VISIBLE);
                imageKey.setVisibility(View.GONE);
            } else if (channel.access()) {//Не текущий канал
                textView.setTextColor(text_color);
                if (textNumber != null)
                    textNumber.setTextColor(text_color);
                imageKey2.setVisibility(View.GONE);
                imageKey.setVisibility(View.GONE);

            } else {
                // A channel that is neither current nor accessible gets select_color and lock2.
                textView.setTextColor(select_color);
                if (textNumber != null)
                    textNumber.setTextColor(select_color);
                imageKey2.setVisibility(View.VISIBLE);
                imageKey.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder ViewHolder) {
        // Nothing
    }


}
