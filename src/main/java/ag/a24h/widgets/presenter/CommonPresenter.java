package ag.a24h.widgets.presenter;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Base of the presenters whose holders can redraw themselves on request (update()).
 */
public abstract class CommonPresenter extends Presenter {

    /**
     * The holder stops redrawing the item it showed.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        if (viewHolder instanceof CommonViewHolder)
            ((CommonViewHolder) viewHolder).setSelfUpdate(null);
    }

    public static class CommonViewHolder extends Presenter.ViewHolder {
        private Runnable selfUpdate;

        public CommonViewHolder(View view) {
            super(view);
        }

        /**
         * The presenter's redraw of the bound item, run by update().
         */
        public void setSelfUpdate(Runnable selfUpdate) {
            this.selfUpdate = selfUpdate;
        }

        public void update() {
            if (selfUpdate != null)
                selfUpdate.run();
        }
    }
}
