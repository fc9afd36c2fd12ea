/*
 * Renders category rows, each with a name and an icon, and restyles a row when focus moves. The
 * menu_origin boolean resource selects one of two modes. With it set, focus swaps between a normal
 * and a focus image URL loaded through Picasso. Without it, a single image is loaded and tinted
 * with a colour-matrix filter that depends on focus. The colours are read in onCreateViewHolder
 * into fields shared by every row of this presenter instance, so binding and the focus listener
 * depend on a view holder having been created first.
 */
package ag.a24h.widgets.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.common.tools.WinTools;

import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class EpgCategoriesPresenter extends Presenter {
    private static final String TAG = "EpgCategoriesPresenter";
    private int text_color;
    private int text_color_focus;
    private int menu_bg;
    private int menu_bg_focus;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_epg_category, parent, false);
        text_color = cardView.getResources().getColor(R.color.epg_category_text);
        text_color_focus = cardView.getResources().getColor(R.color.epg_category_text_focus);
        menu_bg = cardView.getResources().getColor(R.color.menu_bg);
        menu_bg_focus = cardView.getResources().getColor(R.color.epg_bg_focus);
        // Because this later assignment replaces the value read two lines above, the unfocused
        // background is transparent.
        menu_bg = cardView.getResources().getColor(R.color.transparent);
        return new ViewHolder(cardView);
    }

    private void focus(boolean state, View view, Categorie data) {
        final ImageView imageView = view.findViewById(R.id.catImage);
        final TextView textView = view.findViewById(R.id.name);

        // In image-swap mode, the URL starts as the normal image and is switched to the focus
        // image when the row is focused.
        if (view.getResources().getBoolean(R.bool.menu_origin)) {
            String url = data.getImage();
            if (state) {
                url = data.getImageFocus();
                view.setBackgroundColor(menu_bg_focus);
                textView.setTextColor(text_color_focus);
            } else {
                textView.setTextColor(text_color);
                view.setBackgroundColor(menu_bg);
            }
            Log.i(TAG, "img: " + url);
            // noFade and high priority make the swapped image appear at once when focus moves.
            Picasso.get()
                    .load(url)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .into(imageView);

        } else {
            ColorMatrixColorFilter colorFilter;
            if (state) {//Захват фокуса
                colorFilter = new ColorMatrixColorFilter(WinTools.colorMatrixFocus2);
                view.setBackgroundColor(menu_bg_focus);
                textView.setTextColor(text_color_focus);
            } else {
                colorFilter = new ColorMatrixColorFilter(WinTools.colorMatrix);
                textView.setTextColor(text_color);
                view.setBackgroundColor(menu_bg);
            }
            // A tint can only be applied to an image that has already loaded. If the load is still
            // pending, the onSuccess callback in onBindViewHolder applies the tint instead.
            if (imageView != null && imageView.getDrawable() != null) {
                imageView.getDrawable().setColorFilter(colorFilter);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder ViewHolder, Object item) {
        Categorie data = (Categorie) item;
        final View view = ViewHolder.view;
        // The listener is set again on every bind, so a recycled view always refers to the item it
        // currently shows.
        view.setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus, view, data));
        final TextView textView = view.findViewById(R.id.name);
        textView.setText(data.name);

        final TextView nameView = view.findViewById(R.id.name);
        view.setTag(String.valueOf(data.id));
        final ImageView imageView = view.findViewById(R.id.catImage);
        // The bind returns early when the image view's tag equals data.icon. The tag is written
        // below from getImage(), so this matches only when the two values agree. The listener and
        // first name text have already been set by then.
        String url2 = (imageView.getTag() == null) ? "" : (String) imageView.getTag();
        if (url2 != null && url2.equals(data.icon)) return;
        nameView.setText(data.name);
        nameView.setTextColor(text_color);
        final String url = data.getImage();
        imageView.setTag(url);
        Log.i(TAG, "img:" + url);
        final View il = view;
        if (view.getResources().getBoolean(R.bool.menu_origin)) {

            // Preload the focus image so it is cached when focus arrives
            String url3 = data.getImageFocus();
            Picasso.get()
                    .load(url3)
                    .noFade()
                    .priority(Picasso.Priority.HIGH)
                    .fetch();
            // Applies the current focus state right away, which also loads the normal or focus
            // image into the image view, because the listener only fires when focus changes.
            focus(view.isFocused(), view, data);
        } else {
            try {
                Picasso.get()
                        .load(url)
                        .noFade()
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The drawable exists only after the load succeeds, so the tint is
                                // chosen here from the row's focus at that moment.
                                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(WinTools.colorMatrix);
                                if (il.isFocused())
                                    colorFilter = new ColorMatrixColorFilter(WinTools.colorMatrixFocus2);
                                if (imageView.getDrawable() != null)
                                    imageView.getDrawable().setColorFilter(colorFilter);
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "error load:" + url);
                            }
                        });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onUnbindViewHolder(ViewHolder ViewHolder) {
        // Nothing
    }

}
