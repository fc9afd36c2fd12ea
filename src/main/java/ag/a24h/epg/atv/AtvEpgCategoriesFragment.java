/*
 * Shows the EPG category grid next to a channel list, and slides or resizes its parent panel
 * between an expanded category picker and a collapsed strip that shows only the category title.
 * Moving focus in the grid broadcasts "categorie_focus". When that event comes back through
 * onEvent, a 500 ms debounced task loads the category's channels by broadcasting "show_channels".
 * Other events expand the panel (show_category), collapse it (hide_category) or lay it out when
 * the EPG opens (show_epg). The fields data, position, current and focus are shared by these
 * paths: focus decides whether grid focus loads channels, and current supplies the title and the
 * id sent by the right key.
 */
package ag.a24h.epg.atv;

import ag.a24h.R;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.epg.EpgDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AtvEpgCategoriesFragment extends Base24hFragment {
    /**
     * Duration in milliseconds of the slide animations in show_category and hideCatalog.
     */
    private static final int timeHide = 300;
    private Categorie[] data;
    private VerticalGrid verticalGridSupportFragment;
    private Categorie current;
    /**
     * Time of the last up or down press that was let through, used to throttle repeated presses.
     */
    private long lastTimePress = 0;
    /**
     * Grid index of the focused category, set by the selection listener; it is -1 when the item is
     * not found in the catalogs.
     */
    private int position = 0;
    private TextView mSelectCategory;
    /**
     * Pending channel-load task, kept so a newer focus event or show_epg can cancel it before it
     * runs.
     */
    private Runnable runShowChannels;
    /**
     * When false, "categorie_focus" events do not load channels; show_epg clears it when it opens
     * on a known channel, and show_category sets it again.
     */
    private boolean focus = true;
    private final Handler showChannels = new Handler();
    private View mList;
    private View mClose;
    /**
     * Lets only the first show_epg call without a channel auto-select a category.
     */
    private boolean bFirst = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_categories, container, false);
        init();
        mList = mMainView.findViewById(R.id.mList);
        mClose = mMainView.findViewById(R.id.closeState);
        mClose.setVisibility(View.VISIBLE);
        mSelectCategory = mMainView.findViewById(R.id.selectCategory);
        // Runs after the views are looked up, because it needs the child grid fragment from the
        // inflated layout.
        setup();
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Up or down presses that come within EpgDialog.TimeDelay of the last accepted one are
     * swallowed. Up at index 0 and down at the last index, or with no data, are consumed so focus
     * stays in the grid. Left is always consumed. Right sends "epg_select_category" with the
     * current category id. All other keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay)
                        return true;
                    lastTimePress = System.currentTimeMillis();
                    handled = handled || (position == 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay)
                        return true;
                    lastTimePress = System.currentTimeMillis();
                    // Example: with 5 categories and position 4, down is consumed; with position 2
                    // it reaches the grid.
                    handled = handled || ((data == null) || (position == data.length - 1));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (current != null) {
                        action("epg_select_category", current.getId());
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.dispatchKeyEvent(event);
    }

    /**
     * Fills the grid adapter from DataMain's catalogs. Selection broadcasts "categorie_focus" with
     * the index and item; a click broadcasts the separate action name "categories_focus". It runs
     * again on "update_locale".
     */
    private void setup() {
        verticalGridSupportFragment = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.categoriesGridList);
        if (verticalGridSupportFragment != null) {
            data = DataMain.instance().getCatalogs();
            ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(data);
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                position = getPosition(item);
                GlobalVar.GlobalVars().action("categorie_focus", position, (Categorie) item);
            });
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                    GlobalVar.GlobalVars().action("categories_focus", getPosition(item), (Categorie) item));
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent payload) {
        super.onEvent(action, value, payload);
        switch (action) {
            case "categorie_focus":
                if (focus)
                    categorie_focus((int) value);
                break;
            case "show_category":
                focus = true;
                show_category(value);
                break;
            case "show_category_text":
                showCategoryTitle(value);
                break;
            case "hide_category":
                hideCatalog(value);
                break;
            case "show_epg":
                show_epg();
                break;
            case "update_locale":
                setup();
                break;
        }
    }

    /**
     * Drops -1, the not-found index, and any index past the end of data before reading the
     * category.
     */
    private void categorie_focus(int position) {
        if (position == -1)
            return;
        if (position > data.length - 1)
            return;

        Categorie cat = data[position];
        categorie_focus_channel(cat.getId());
    }

    /**
     * Debounces focus changes: each call cancels the previous pending task, so moving across three
     * categories within 500 ms loads only the last one.
     */
    private void categorie_focus_channel(final long id) {
        if (runShowChannels != null) showChannels.removeCallbacks(runShowChannels);
        showChannels.postDelayed(this.runShowChannels = () -> {
            Metrics.event("select_category", id);

            showChannels(id);

            mList.setVisibility(View.VISIBLE);  //показываем канали
        }, 500);
    }

    /**
     * Linear search by id in a fresh copy of DataMain's catalogs rather than the data field; it
     * returns -1 for a null item or no match.
     */
    private int getPosition(Object item) {
        int j = -1;
        if (item == null)
            return j;
        Categorie[] items = DataMain.instance().getCatalogs();
        if (items != null) {
            int i = 0;
            for (Categorie data : items) {
                if (data.id == ((Categorie) item).id) {
                    j = i;
                    break;
                }
                i++;
            }
        }
        return j;
    }

    /**
     * Same search keyed by id, skipping null entries.
     */
    private int getPosition(long id) {
        int j = -1;
        Categorie[] items = DataMain.instance().getCatalogs();
        if (items != null) {
            int i = 0;
            for (Categorie data : items) {
                if ((data != null) && (data.id == id)) {
                    j = i;
                    break;
                }
                i++;
            }
        }
        return j;
    }

    /**
     * Expands the panel to 460 scaled units wide, focuses the grid and selects the category, then
     * animates the parent back to translation 0. The selection is applied again when the animation
     * ends.
     */
    private void show_category(long id) {
        mList.setVisibility(View.VISIBLE);  //показываем канали
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(460); //прошу ширину списка жанров
        verticalGridSupportFragment.getVerticalGridView().requestFocus();

        // A NullPointerException here is printed and swallowed so the slide below still runs.
        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(id));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                verticalGridSupportFragment.setSelectedPosition(getPosition(id));
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Gives the same collapsed layout as hideCatalog, but without animation: width 520, the parent
     * shifted left by 460 scaled units, the channel list hidden and the close marker shown.
     */
    private void hideCatalogQuick(long value) {
        mClose.setVisibility(View.VISIBLE);  //показываем закрытие
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520); //прошу ширину
        showCategoryTitle(value);
        ((View) mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-460));
        mList.setVisibility(View.INVISIBLE);  //прячем канали
    }

    /**
     * Looks up the category by id and stores it in current even when the lookup returns null; the
     * title changes only when a category is found.
     */
    private void showCategoryTitle(long value) {
        this.current = DataMain.instance().getCategorie(value);
        if (current != null)
            mSelectCategory.setText(current.name);
    }

    /**
     * Resolves the channel from Channel.current, or else from the activity intent's "channel_id"
     * extra, where 0 means none. With no channel, focus is enabled and, on the first call only,
     * the first category that has channels is shown; cat_id stays 0 if none has any. With a
     * channel, focus is disabled and its category is chosen, collapsed and announced with
     * "show_channels_focus".
     */
    private void show_epg() {
        Channel channel = Channel.current;
        if (channel == null && (getActivity().getIntent() != null)) {
            long channel_id = getActivity().getIntent().getIntExtra("channel_id", 0);
            if (channel_id != 0) {
                channel = DataMain.instance().get(channel_id);
            }
        }

        if (channel == null) {
            focus = true;
            if (bFirst) {
                long cat_id = 0;
                for (Categorie data : DataMain.instance().getCatalogs()) {
                    if (data.channels.length > 0) {
                        cat_id = data.id;
                        break;
                    }
                }
                show_category(cat_id);
            }
            bFirst = false;
            mList.setVisibility(View.VISIBLE);  //показываем канали
        } else {
            focus = false;
            // Keeps the current category if it already contains the channel, and searches only
            // otherwise.
            if (current == null || !current.existChannel(channel.id))
                current = Categorie.Search((int) channel.getId());
            if (current != null) {
                hideCatalogQuick(current.id);
                Log.i(TAG, "show_channels_focus:" + current.name);
                action("show_channels_focus", current.getId());
            }
        }
        if (current != null)
            showCategoryTitle(current.getId());

        // Cancels any channel load queued by focus events fired while the layout was being set.
        if (runShowChannels != null) showChannels.removeCallbacks(runShowChannels);
    }

    /**
     * Animated collapse: the parent slides left by 460 scaled units over timeHide ms.
     */
    private void hideCatalog(long value) {
        mClose.setVisibility(View.VISIBLE);  //показываем закрытие
        mList.setVisibility(View.INVISIBLE);  //прячем список
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520); //прошу ширину
        showCategoryTitle(value);

        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-460)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Sets current through the title lookup, then broadcasts "show_channels" with its id.
     */
    private void showChannels(long value) {
        mClose.setVisibility(View.GONE);  //прячем закрытие
        showCategoryTitle(value);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(520); //прошу ширину
        action("show_channels", current.getId());
    }
}
