package ag.a24h.home;

import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.common.EventsFrame;
import ag.a24h.general.GeneralContentFragment;
import ag.common.tools.GlobalVar;

import android.os.Bundle;

/**
 * Home content of HomeActivity: the rows of the start-page row set.
 */
public class HomeAtvFragment extends GeneralContentFragment {
    /**
     * The row fragment on screen, set by GeneralContentFragment and GeneralSearchRows; the home
     * presenters open programmes, videos, channels and destinations through it.
     */
    public static EventsFrame self;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getRowset() != null)
            return;
        RowSets.load(new RowSets.Loader() {
            @Override
            public void onLoad(RowSets[] rowSets) {
                // Entry 0 is the search entry that load() puts first.
                String id = RowSets.getStartRowSet();
                if (id == null && rowSets.length > 1)
                    id = rowSets[1].getStringId();
                if (id == null || getActivity() == null)
                    return;
                setRowset(new RowSets(id, null));
                onEvent("reload", 0, null);
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, 2);
            }
        });
    }
}
