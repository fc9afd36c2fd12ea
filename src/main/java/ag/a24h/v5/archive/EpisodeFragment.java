/*
 * Shows the episodes of the video passed in the host activity's intent as one horizontal row per
 * season, and routes episode clicks to playback. onActivityCreated reads the "video" extra and
 * fills a row adapter, and CardPresenterSelector chooses VodEpisodePresenter for the episode
 * cards. A click posts a "playVideo" action with the episode id. playVideo then either hands the
 * episode to a running VodActivity through global actions or opens VodActivity for a result, and
 * that result triggers reload, which refetches the video and swaps in fresh episode lists.
 * nCurrentVideo and currentProgress are shared between these paths, and select relies on
 * nCurrentVideo having been set by onActivityCreated.
 */
package ag.a24h.v5.archive;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.History;
import ag.a24h.common.AtvFragment;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.vod.presenters.VodEpisodePresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;

import java.util.HashMap;

public class EpisodeFragment extends AtvFragment {


    /**
     * Video read from the intent, replaced by refetched copies in reload, and passed along to
     * playback.
     */
    private Video nCurrentVideo;
    /**
     * Last playback position in milliseconds from a vodProgress event; select writes it into the
     * chosen episode's history.
     */
    private long currentProgress=0;

    public EpisodeFragment() {
    }

    /**
     * Focuses the row of the episode's season, then the episode within that row. The row index is
     * the season minus one, so seasons must be numbered from 1 in row order. Within the row, the
     * card position counts only the episodes before the match. With a progress of 90500 ms, the
     * history gets Math.round(90.5) = 91 seconds, and the card is rebound through
     * notifyItemChanged so it shows the new value.
     */
    public void select(Video.Episode episode) {
        if (episode == null)
            return;

        // The task receives the row's view holder, which gives access to the row's inner grid;
        // false turns off smooth scrolling.
        setSelectedPosition(episode.season - 1, false, new Presenter.ViewHolderTask() {
            @Override
            public void run(Presenter.ViewHolder holder) {
                super.run(holder);
                ListRowPresenter.ViewHolder ll = (ListRowPresenter.ViewHolder) holder;

                Video.Episode[] episodes = nCurrentVideo.seasons()[episode.season -1 ].episodes();
                int i = 0;
                for ( Video.Episode e: episodes ) {
                    if (e.getId() == episode.getId()) {
                        if ( e.history == null ) e.history = new History();
                        ll.getGridView().setSelectedPosition(i);
                        if ( currentProgress > 0 ) {
                            if ( e.history == null ) e.history = new History();
                            e.history.seconds = Math.round( currentProgress / 1000f );
                            if ( ll.getGridView().getAdapter() != null ) ll.getGridView().getAdapter().notifyItemChanged(i);
                        }
                    } else {
                        i++;
                    }
                }
            }
        });
    }

    @Override
    protected void onEvent(String event, long index, Intent extra) {
        super.onEvent(event, index, extra);
        switch (event) {
            case "playVideo":
                playVideo(index);
                break;
            case "vodProgress":
                currentProgress = index;
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reload();
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstance);
        init();

        ClassPresenterSelector mPresenterSelector = new ClassPresenterSelector();
        mPresenterSelector.addClassPresenter(ListRow.class, new CommonListRowPresenter());

        ArrayObjectAdapter mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);

        getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(30));

        if(getActivity() == null || getActivity().getIntent() == null ) return;
        nCurrentVideo = (Video) getActivity().getIntent().getSerializableExtra("video");
        if(nCurrentVideo == null || nCurrentVideo.episodes == null || nCurrentVideo.episodes.length <=1 ) return;

        Video.Season[] seasons = nCurrentVideo.seasons();
        long episode_id = getActivity().getIntent().getLongExtra("episode_id", 0);
        // Without an episode_id extra, the first episode's id is used.
        if ( episode_id == 0 )
            episode_id = nCurrentVideo.episodes == null || nCurrentVideo.episodes.length == 0 ? 0 : nCurrentVideo.episodes[0].getId();
        int season = nCurrentVideo.get(episode_id).season;
        CardPresenterSelector cardPresenterSelector = new CardPresenterSelector();

        // Builds one row per season. The header id is the row index from 0, and the selection
        // listener sends it out as select_row. A season with id 2 gets the header "2 " followed by
        // the localized season word.
        int i = 0;
        for( Video.Season s : seasons ) {
            DataObjectAdapter adapter = new DataObjectAdapter(cardPresenterSelector);

            String season_name = s.getId() + " " + WinTools.getString(R.string.season);

            HeaderItem headerItem = new HeaderItem( i, season_name );
            adapter.setDataIndex(s.episodes());
            mAdapter.add(new ListRow(headerItem, adapter));
            i++;
        }


        // Items are DataView wrappers, so the episode id comes from the wrapped object.
        setOnItemViewClickedListener((OnItemViewClickedListener) (itemHolder, item, rowHolder, row) -> {
            action("playVideo", ((DataObjectAdapter.DataView)item).object.getId());
        });
        // Every selection change, including moves within a row, sends the current row index. A
        // focus position metric is recorded only for DataView items.
        setOnItemViewSelectedListener((OnItemViewSelectedListener) (itemHolder, item, rowHolder, row) -> {
            if (item instanceof DataObjectAdapter.DataView) {
                int position = ((DataObjectAdapter.DataView)item).position;
                Metrics.event("episode_position_focus", position);
            }
            action("select_row", row.getId());
        });

    }

    /**
     * Matches rows to seasons by index, so row i gets the episodes of season i. Rows without a
     * matching season keep their old episodes, and seasons beyond the existing rows are not added.
     * Load errors go to the global error display.
     */
    private void reload(){
        Video.one(nCurrentVideo.id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                nCurrentVideo = video;

                Video.Season[] seasons = nCurrentVideo.seasons();
                DataObjectAdapter adapter;
                ListRow listRow;

                for ( int i = 0; i< getAdapter().size(); i++ ) {
                    listRow = (ListRow) getAdapter().get(i);
                    if ( i < seasons.length) {
                        adapter = (DataObjectAdapter) listRow.getAdapter();
                        adapter.setDataIndex( seasons[i].episodes() );
                    }
                }

            }
            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }


    public void loadData() {

    }

    /**
     * Row presenter with no focus zoom and no focus dimming. Each row's inner grid is indented 140
     * scaled pixels with 14 scaled pixels between cards, and rows get the custom header presenter
     * and no shadow.
     */
    class CommonListRowPresenter extends ListRowPresenter {
        CommonListRowPresenter() {
            super(FocusHighlight.ZOOM_FACTOR_NONE,false);
        }

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);
            ViewHolder ll = (ViewHolder) holder;
            ll.getGridView().setPadding(GlobalVar.scaleVal(140),GlobalVar.scaleVal(0),0,0);
            ll.getGridView().setHorizontalSpacing(GlobalVar.scaleVal(14));
            ll.getGridView().setVerticalSpacing(0);
            setHeaderPresenter(new HomeHeaderPresenter());
            setShadowEnabled(false);
        }

    }

    /**
     * Header text is 24 scaled pixels, and the header view is clamped to that height with no
     * margins. An empty title hides the text view entirely.
     */
    class HomeHeaderPresenter extends RowHeaderPresenter {

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
            super.onBindViewHolder(viewHolder, item);

            RowHeaderPresenter.ViewHolder holder = (RowHeaderPresenter.ViewHolder) viewHolder;
            final RowHeaderView textView = holder.view.findViewById(androidx.leanback.R.id.row_header);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,GlobalVar.scaleVal(24));
            textView.setPadding(GlobalVar.scaleVal(90),0,0,0);
            holder.view.getLayoutParams().height = GlobalVar.scaleVal(24);
            ((android.widget.LinearLayout.LayoutParams)holder.view.getLayoutParams()).setMargins(0,0,0,0);
            // Resources.getFont exists only from API 26, so older devices keep the default
            // typeface.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                textView.setTypeface(getResources().getFont(R.font.museo_sans_bold));
            if ( textView.getText().equals("")) textView.setVisibility(View.GONE);
            else textView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same as the VodActivity branch of playVideo but posts vodVideoRestart; outside VodActivity
     * it does nothing.
     */
    public void restartPlayVideo(long episode_id) {
        if( getActivity() instanceof VodActivity ) {
            Metrics.event("play_episode", episode_id);
            GlobalVar.GlobalVars().action("vodVideoRestart", episode_id, nCurrentVideo);
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
        }
    }

    /**
     * Inside VodActivity, the episode and video are handed over through global actions and
     * hide_mode_video is posted. Elsewhere, an unavailable source stores this fragment and a
     * playVideo destination for the episode, then shows the access message. Otherwise VodActivity
     * opens with request code 1, unless the video is 18+ and AgeTime.notAccess() returns true.
     */
    public void playVideo(long episode_id) {
        if( getActivity() instanceof VodActivity ) {
            Metrics.event("play_episode", episode_id);
            GlobalVar.GlobalVars().action("vodVideo", episode_id, nCurrentVideo);
            GlobalVar.GlobalVars().action("hide_mode_video", 0);
        } else {
            if( Video.notExist( nCurrentVideo.source.id ) ) {
                Destination.baseFragment = this;
                WinTools.getActivity().setDestination(new Destination(nCurrentVideo.id, "playVideo", episode_id));
                nCurrentVideo.accessMessage();
            } else if( nCurrentVideo != null ) {
                if ( nCurrentVideo.age < 18 || !AgeTime.notAccess() ) {
                    Intent intent = new Intent(getActivity(), VodActivity.class);
                    intent.putExtra("video", nCurrentVideo);
                    intent.putExtra("episode_id", episode_id);
                    startActivityForResult(intent, 1);
                }
            }
        }
    }

    /**
     * Presenters are cached in a static map keyed by simple class name and shared by all
     * instances. A DataView wrapper is resolved to the class name of its wrapped object, so an
     * Episode inside it gets a VodEpisodePresenter. Any other type resolves to null, which is
     * stored in the map as well.
     */
    public static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = EpisodeFragment.class.getName() + "$CardPresenterSelector";
        private static final HashMap<String, Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object item) {
            if( item == null ) {
                Log.i(TAG, "getPresenter:null");
                return null;
            }
            String type = item.getClass().getSimpleName();
            Presenter presenter = presenters.get(type);
            if ( presenter == null) {
                if ( type.equals("DataView") ) {
                    type = ((DataObjectAdapter.DataView) item).object.getClass().getSimpleName();
                }
                if( "Episode".equals( type ) ) {
                    presenter = new VodEpisodePresenter();
                }
                presenters.put(type,  presenter);
            }
            return presenter;
        }
    }
}
