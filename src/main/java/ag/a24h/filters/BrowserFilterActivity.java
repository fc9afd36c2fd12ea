/*
 * Builds a leanback vertical grid in code, places it over the content view, and then loads the
 * items asynchronously into its adapter. The intent extras choose the id and the kind: videos get
 * six columns drawn by VideoGridPresenter, programmes four columns drawn by ProgramGridPresenter.
 * Clicking a card opens the programme or video by its id. Load errors go to the global error
 * display.
 */
package ag.a24h.filters;

import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.filters.presenters.ProgramGridPresenter;
import ag.a24h.filters.presenters.VideoGridPresenter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import java.util.Arrays;

/**
 * Catalogue of a filter: a grid of its programmes (filter_type "program") or videos ("video").
 * filter_sub_id, when given, is the child of filter_id to show.
 */
public class BrowserFilterActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // filter_sub_id wins when present; otherwise filter_id is used, and 0 if neither is set.
        long id = getIntent().getLongExtra("filter_sub_id", getIntent().getLongExtra("filter_id", 0));
        // Any filter_type other than "video", including a missing one, is treated as programmes.
        boolean video = "video".equals(getIntent().getStringExtra("filter_type"));

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(video ? 6 : 4);
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(video ? new VideoGridPresenter() : new ProgramGridPresenter());
        VerticalGridSupportFragment grid = new VerticalGridSupportFragment();
        grid.setGridPresenter(gridPresenter);
        grid.setAdapter(adapter);
        // The filter is looked up with searchVideo for videos and searchParent for programmes. If
        // none matches, the grid stays without a title.
        Filter filter = video ? Filter.searchVideo(id) : Filter.searchParent(id);
        if (filter != null)
            grid.setTitle(filter.name);
        grid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Program)
                showProgram(((Program) item).getId());
            else if (item instanceof Video)
                showVideo(((Video) item).getId());
        });
        // commitAllowingStateLoss lets the transaction run even after the state has been saved, at
        // the risk of it being lost on restore.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, grid).commitAllowingStateLoss();

        if (video)
            Video.list(id, new Video.Loader() {
                @Override
                public void onLoad(Video[] items) {
                    // The loaded array replaces the adapter contents. With a null diff callback,
                    // the adapter clears its items and adds all the new ones.
                    adapter.setItems(Arrays.asList(items), null);
                }

                @Override
                public void onError(int code, Message message) {
                    // The error code is dropped; only the message is passed to the error display.
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
        else
            Program.list(id, new Program.Loader() {
                @Override
                public void onLoad(Program[] items) {
                    adapter.setItems(Arrays.asList(items), null);
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
    }
}
