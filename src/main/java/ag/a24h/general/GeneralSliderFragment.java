/*
 * Shows a promotion slider: a large image of the current promotion above a horizontal RecyclerView
 * of bullet dots drawn by GeneralSliderHolders. A promo_bg event carrying a row starts loadData,
 * whose callback stores the promotions, shows the first image and builds the bullet adapter in
 * showData. currentPromotion is the promotion on screen, and focusStet marks that the bullets need
 * repainting; lostFocus repaints them only while it is set and then clears it. D-pad down, and
 * D-pad left on the first promotion, hand focus away through lost_slider and show_menu, while
 * select_slider restores bullet colours and refocuses the current bullet.
 */
package ag.a24h.general;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.Promotion;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class GeneralSliderFragment extends Base24hFragment {

    /**
     * Set only by showImage, so it is non-null whenever list holds at least one promotion.
     */
    private Promotion currentPromotion;
    private RecyclerView mBulletList;
    private RowSetsDetail.Row mainRow;
    private ImageView mainImage;
    /**
     * Null until the first load; replaced on each promo_bg.
     */
    private Promotion[] list;
    private ApiViewAdapter mAdapter;
    /**
     * Repaint flag: every path sets it to true just before calling lostFocus, which does nothing
     * while it is false.
     */
    private boolean focusStet = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_general_slider, container, false);

        init();

        mBulletList = mMainView.findViewById(R.id.bullets);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mBulletList.setLayoutManager(mLayoutManager);

        mMainView.setOnFocusChangeListener(((v, hasFocus) -> {
            // When the slider loses focus, only the current promotion's bullet is filled with
            // bullet_color.
            if (!hasFocus) {
                if (currentPromotion != null) {
                    // Looks bullets up by promotion id; a bullet that is not laid out gives null
                    // and is skipped.
                    RecyclerView.ViewHolder holder = mBulletList.findViewHolderForItemId(currentPromotion.id);
                    if (holder != null) {
                        ((CircleImageView) holder.itemView)
                                .setImageDrawable(getResources().getDrawable(R.color.bullet_color));
                    }
                }
            }
        }));

        mainImage = mMainView.findViewById(R.id.mainImage);

        return mMainView;
    }


    private void lostFocus() {
        // The loop relies on currentPromotion being set, which holds because a non-empty list
        // always had its first item shown.
        if (focusStet && list != null) {
            for (Promotion promotion : list) {

                RecyclerView.ViewHolder holder = mBulletList.findViewHolderForItemId(promotion.id);
                if (holder != null) {
                    CircleImageView img = ((CircleImageView) holder.itemView);

                    // Current bullet filled with bullet_color_select and the rest cleared; all
                    // borders take bullet_color_select.
                    img.setImageDrawable(getResources().getDrawable(promotion.id == currentPromotion.id ? R.color.bullet_color_select : R.color.transparent));
                    img.setBorderColor(getResources().getColor(R.color.bullet_color_select));
                }
            }
            focusStet = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Posted 10 ms later so the repaint and lost_slider run after this key has moved
                // focus; the key itself is not consumed.
                new Handler().postDelayed(() -> {
                    focusStet = true;
                    lostFocus();
                    action("lost_slider", 0L);
                }, 10);
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Consumed only on the first promotion: with ids [5, 8] and current 5 the menu
                // opens, with current 8 the key scrolls back through super.
                if (list != null && list.length > 0 && currentPromotion != null && list[0].id == currentPromotion.id) {
                    consumed = true;
                    focusStet = true;
                    lostFocus();
                    action("show_menu", 0L);
                }
            }
        }

        return consumed || super.dispatchKeyEvent(event);
    }

    /**
     * Expects list and currentPromotion to be loaded; paints the current bullet and every border
     * in textLabel.
     */
    protected void selectSlider() {
        for (Promotion promotion : list) {

            RecyclerView.ViewHolder holder = mBulletList.findViewHolderForItemId(promotion.id);
            if (holder != null) {
                CircleImageView img = ((CircleImageView) holder.itemView);

                img.setImageDrawable(getResources().getDrawable(promotion.id == currentPromotion.id ? R.color.textLabel : R.color.transparent));
                img.setBorderColor(getResources().getColor(R.color.textLabel));
            }
        }

    }

    @Override
    protected void onEvent(String a, long id, Intent intent) {
        super.onEvent(a, id, intent);
        switch (a) {
            case "promo_bg":
                mainRow = (RowSetsDetail.Row) intent.getSerializableExtra("obj");
                if (mainRow != null) {
                    // A null row is ignored, leaving the previous promotions on screen.
                    loadData();
                }
                break;
            case "select_object":
                lostFocus();
                break;
            // Last case, so no break is needed; after recolouring, focus goes to the current
            // bullet if it is laid out.
            case "select_slider":
                selectSlider();

                if (currentPromotion != null) {
                    RecyclerView.ViewHolder holder = mBulletList.findViewHolderForItemId(currentPromotion.id);
                    if (holder != null)
                        holder.itemView.requestFocus();
                }
        }
    }

    private void showImage(Promotion item) {
        currentPromotion = item;
        // Wide image with a scaled height query, for example "...?h=" followed by scaleVal(450).
        String url = item.getImage("wide") + "?h=" + GlobalVar.scaleVal(450);
        Log.i(TAG, "preview:" + url);
        // Picasso loads asynchronously, so the image may appear after currentPromotion has already
        // changed.
        Picasso.get().load(url).into(mainImage);
    }


    private void loadData() {
        mainRow.loadPromotion(new RowSetsDetail.Row.RowPromotion.Loader() {
            @Override
            public void onLoad(RowSetsDetail.Row.RowPromotion data) {
                list = data.promotions;

                focusStet = true;

                // An empty list shows nothing and keeps the previous currentPromotion and bullets.
                if (list.length > 0) {
                    showImage(list[0]);
                    showData();
                }

            }

            @Override
            public void onError(int code, Message error) {
                Log.e(TAG, "loadPromotion error: " + code + " " + error);
            }
        });
    }

    private void showData() {

        mAdapter = new ApiViewAdapter(list,
                (v, data, focus) -> {
                    // slider_select is sent on every callback, whether from focus or click.
                    action("slider_select", 0L);
                    if (!v.isSelected()) {
                        //если фокус ушел с данного виджета или клик
                        //обновим что было в фокусе и передадим на обработку событий фокуса
                        if (mAdapter.updateFocus())
                            return;
                    }
                    Promotion promotion = (Promotion) data;
                    showImage(promotion);
                    // Only a click opens the promotion's destination; focus alone just swaps the
                    // image.
                    if (focus == FocusType.click) {
                        promotion.destination.run(this);
                    }

                }, GeneralSliderHolders.class, (int) list[0].getId(), false);

        mBulletList.setAdapter(mAdapter);
        // Delayed repaint lets the new bullets be laid out so lostFocus can find their holders.
        new Handler().postDelayed(() -> {
            focusStet = true;
            lostFocus();
        }, 10);
    }
}
