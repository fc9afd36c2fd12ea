package ag.a24h.home.presenter;

import ag.a24h.api.models.SearchResult;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.widget.Presenter;

import java.util.Arrays;

/**
 * Card for a site search hit: drawn by ProgramPresenter for a programme, else by VideoPresenter,
 * inside a frame that keeps the card of the last presenter used.
 */
public class SearchResultPresenter extends Presenter {
    private final Presenter programPresenter = new ProgramPresenter();
    private final Presenter videoPresenter = new VideoPresenter();
    private final Wrapper wrapper = new Wrapper();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(new FrameLayout(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        DataObjectAdapter.DataView dw = (DataObjectAdapter.DataView) item;
        SearchResult result = (SearchResult) dw.object;
        FrameLayout frame = (FrameLayout) holder.view;
        DataObject object = result.program != null ? result.program : result.video;
        if (object == null) {
            frame.removeAllViews();
            frame.setTag(null);
            return;
        }
        Presenter presenter = result.program != null ? programPresenter : videoPresenter;
        if (frame.getTag() != presenter) {
            frame.removeAllViews();
            frame.addView(presenter.onCreateViewHolder(frame).view);
            frame.setTag(presenter);
        }
        presenter.onBindViewHolder(new ViewHolder(frame.getChildAt(0)), wrapper.wrap(dw, object));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        // Nothing
    }

    /**
     * Gives the delegates the DataView they expect: the hit's programme or video at the hit's
     * position and row. Only setDataIndex builds DataViews; this adapter just keeps its result.
     */
    private static class Wrapper extends DataObjectAdapter {
        private DataObject[] views;

        @Override
        public void setData(DataObject[] items) {
            views = items;
        }

        DataObject wrap(DataView dw, DataObject object) {
            DataObject[] list = new DataObject[dw.position + 1];
            Arrays.fill(list, object);
            setDataIndex(dw.row, list);
            return views[dw.position];
        }
    }
}
