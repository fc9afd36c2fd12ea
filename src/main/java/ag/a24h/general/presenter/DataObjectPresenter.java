/*
 * Inflates the presenter_dataobject layout for each item and leaves the view exactly as inflated.
 * It binds no item data to the view and releases nothing on unbind.
 */
package ag.a24h.general.presenter;

import ag.a24h.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

public class DataObjectPresenter extends Presenter {
    private static final String TAG = "PromotionPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.presenter_dataobject, parent, false);

        return new ViewHolder(v);
    }

    /**
     * Every item shows only what the layout itself defines, whatever the item is.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object object) {

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
