/*
 * Returns a new ChannelRowPresenter on every call, choosing its width from the item's simple class
 * name. ChannelsRow gets 150, any other non-null item gets 0, and a null item is logged and yields
 * null.
 */
package ag.a24h.general.presenter.row;

import ag.a24h.general.presenter.GeneralPresenterSelector;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

public class GeneralRowPresenter extends PresenterSelector {
    private static final String TAG = GeneralPresenterSelector.class.getName();

    private static final HashMap<String, Presenter> presenters = new HashMap<String, Presenter>();

    public GeneralRowPresenter() {
    }

    @Override
    public Presenter getPresenter(final Object item) {
        if (item == null) {
            Log.i(TAG, "getPresenter:null");
            return null;
        }
        String name = item.getClass().getSimpleName();
        // 150 matches no minimum-height case, so only the scaleVal(150) alignment offset applies,
        // while 0 below turns alignment off as well.
        if ("ChannelsRow".equals(name))
           return new ChannelRowPresenter(150);
        return new ChannelRowPresenter(0);
    }
}
