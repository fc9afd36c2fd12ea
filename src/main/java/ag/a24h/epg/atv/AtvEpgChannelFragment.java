/*
 * Shows the channels of one catalog in a leanback vertical grid inside the programme guide, and
 * turns remote keys and string events from the global action bus into focus, schedule, playback
 * and favorite actions. The fragment also slides its parent view between a full list and a narrow
 * strip that shows only the channel title. Key handling and onEvent share the fields channels,
 * current, position, mCatalogCurrent and the focus trigger. A catalog must first be loaded by
 * "show_channels" or "show_channels_focus" before key navigation or "epg_select_category" can act.
 * Selecting a grid item broadcasts "channel_focus", which comes back through onEvent and, after a
 * 500 ms debounce, sends "show_schedule".
 */
package ag.a24h.epg.atv;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.BooleanTrigger;
import ag.a24h.dialog.DialogTools;
import ag.a24h.epg.EpgDialog;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.a24h.widgets.presenter.CommonPresenter;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class AtvEpgChannelFragment extends Base24hFragment {

    private static final String TAG = AtvEpgChannelFragment.class.getSimpleName();
    /**
     * Child grid found in setup under R.id.channelGridList; its adapter is handled as a
     * DataObjectAdapter that receives the channels array.
     */
    private VerticalGrid verticalGridSupportFragment;
    /**
     * Catalog last requested by showChannels; on a profile change it is reread only when its id is
     * 0.
     */
    private Categorie mCatalog;
    private View mList;
    /**
     * Sorted channels of the loaded catalog; indexes match grid positions, which is why
     * getPosition can feed setSelectedPosition.
     */
    private Channel[] channels;
    private View mClose;
    /**
     * Index of the focused channel in channels, or -1 when its id is not in the array.
     */
    private int position = 0;
    /**
     * Channel whose title is shown and on which the keys, menu and favorite actions act; its own
     * field current is read as the channel to restore focus to.
     */
    private Channel current;
    /**
     * Time of the last accepted up or down press, used to throttle repeats.
     */
    private long lastTimePress = 0;
    private TextView mSelectChannel;
    /**
     * True while the channel list owns focus; focus events and the delayed schedule are ignored
     * while it is false.
     */
    private final BooleanTrigger focus = new BooleanTrigger(); // focus in list channels
    /**
     * Set to null while channels are being replaced and restored only after the adapter has the
     * new data, so the left key and "epg_select_category" ignore a half-loaded list.
     */
    private Categorie mCatalogCurrent;
    /**
     * Last selected item holder, cast to CommonPresenter.CommonViewHolder so its view can be
     * refreshed in place.
     */
    private Presenter.ViewHolder currentViewHolder;
    private static final int timeHide = 300; // время анимации сдвига списка
    /**
     * Pending delayed schedule request, kept so a newer focus can cancel it.
     */
    private Runnable runShowSchedule;
    private final Handler showSchedule = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_atv_epg_channel, container, false);
        init();
        mClose = mMainView.findViewById(R.id.closeState);
        // Hidden at start because the list opens in the full-width state; hide_channel shows it
        // and return_channel hides it again.
        mClose.setVisibility(View.GONE);
        mSelectChannel = mMainView.findViewById(R.id.selectChannels);
        mList = mMainView.findViewById(R.id.channelList);
        setup();
        return mMainView;
    }

    private void setup() {
        // Wires grid callbacks; both only broadcast events, and the real handling happens in
        // onEvent.
        verticalGridSupportFragment = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.channelGridList);
        if (verticalGridSupportFragment != null) {
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    currentViewHolder = itemViewHolder;
                    Channel c = (Channel) item;

                    // Position is recomputed from the channel id rather than taken from the grid.
                    position = getPosition(c.getId());
                    // Sends the channel as the object extra; the "channel_focus" case in onEvent
                    // reads it back into current.
                    GlobalVar.GlobalVars().action("channel_focus", c.getId(), c);
                }
            });
            verticalGridSupportFragment.setOnItemViewClickedListener((p, i, v, r) -> {
                GlobalVar.GlobalVars().action("channel_play", ((Channel) i).getId());
            });
        }
    }

    /**
     * Only ACTION_DOWN is examined; a key is consumed when next is true, otherwise it passes to
     * the base class and the grid moves normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean next = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP: // вверх: на первом канале переход в конец списка
                    // Presses closer together than EpgDialog.TimeDelay ms are swallowed so that a
                    // held key cannot race the grid.
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay) {
                        return true;
                    }
                    lastTimePress = System.currentTimeMillis();
                    // The grid may have moved since the last event, so position is taken again
                    // from current.
                    if (current != null) {
                        position = getPosition(current.getId());
                    }
                    // At the top, or when current is not in the list, the key is consumed so focus
                    // cannot leave the grid; with epg_channels_circle set, 20 channels at position
                    // 0 jump to index 19.
                    if (position == 0 || position == -1) {
                        next = true;
                        if (channels != null && channels.length > 0 && getContext() != null && getContext().getResources().getBoolean(R.bool.epg_channels_circle)) {
                            verticalGridSupportFragment.setSelectedPositionQuikc(channels.length - 1);
                        }
                    }
                    break;


                case KeyEvent.KEYCODE_DPAD_DOWN: // вниз: на последнем канале переход в начало списка
                    if (System.currentTimeMillis() - lastTimePress < EpgDialog.TimeDelay) return true;
                    lastTimePress = System.currentTimeMillis();

                    if (current != null) {
                        position = getPosition(current.getId());
                    }
                    // At the last index, or with no channels, the key is consumed; with the circle
                    // flag, 20 channels at position 19 wrap to index 0.
                    if (channels == null || position == channels.length - 1) next = true;
                    if (channels != null && getContext() != null && getContext().getResources().getBoolean(R.bool.epg_channels_circle)) {
                        if (position == channels.length - 1) {
                            verticalGridSupportFragment.setSelectedPositionQuikc(0);
                            next = true;
                        }
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT: // переход в категории
                    // Left is always consumed, but it hands focus to the categories only once a
                    // catalog is fully loaded.
                    next = true;
                    if (mCatalogCurrent != null) {
                        action("show_category", mCatalogCurrent.getId());
                        focus.setValue(false);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: // переход в программу
                    // Right is always consumed; the guide moves to this channel's programmes only
                    // when a channel is current.
                    next = true;
                    if (current != null) {
                        action("epg_select_channel", current.getId(), current);
                    }
                    break;
            }
        }
        return next || super.dispatchKeyEvent(event);
    }

    /**
     * Linear search by id; returns null when the id is absent or no list is loaded.
     */
    private Channel getItem(long id) {
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.getId() == id) {
                    return channel;
                }
            }
        }
        return null;
    }

    @Override
    protected void onEvent(String what, long data, Intent obj) {
        super.onEvent(what, data, obj);
        switch (what) {
            case "epg_select_category":// подтверждение выбора категории
                Log.i(TAG, "epg_select_category:" + data);
                // Acts only for the catalog now shown and only when it holds channels, which
                // focusList needs for channels[0].
                if (mCatalogCurrent == null) return;
                if (channels == null || channels.length == 0) return;
                if (data != mCatalogCurrent.getId()) return;
                focus.setValue(true);
                focusList();
                channel_focus(data);
                break;
            case "show_channels":// выбран новый список каналов, показать список
                Log.i(TAG, "show_channels:" + data);
                showChannels(data);
                break;
            case "show_channels_focus":// выбрана категория, вернуть фокус на текущий канал
                Log.i(TAG, "show_channels_focus:" + data);
                show_channels_focus(data);
                break;
            case "return_channel": // возвращение в список каналов
                Log.i(TAG, "return_channel:" + data);
                focus.setValue(true);
                mList.setVisibility(View.VISIBLE);
                return_channel(data);
                break;
            case "hide_channel": // скрыть список каналов
                focus.setValue(false);
                // Skips the collapse when the list is already invisible, so a repeated event does
                // not replay the slide.
                if (mList.getVisibility() != View.INVISIBLE) {
                    Log.i(TAG, "hide_channel:" + data);
                    hide_channel(data);
                }
                break;
            case "hide_channel_quick": // скрыть список каналов
                // Both quick variants collapse onto the current channel rather than the id in the
                // event.
                hide_channel(current.getId());
                break;
            case "hide_channel_quick2": // скрыть список каналов без анимации
                hide_channel_quick(current.getId());
                break;
            case "channel_focus": // переполучение фокуса на канале
                // Focus events that arrive while the list is not focused are dropped and do not
                // change current.
                if (!focus.getValue()) return;
                Log.i(TAG, "channel_focus:" + data);
                current = (Channel) obj.getSerializableExtra("obj");
                channel_focus(data);
                break;
            case "channel_play": // запустить канал в фулл сcрине
                Log.i(TAG, "channel_play:" + data);
                // getItem yields null for an id outside the list, and startPlayback then does
                // nothing.
                startPlayback(getItem(data));
                break;
            case "channel_click_long": // показать меню управления каналом
                Log.i(TAG, "channel_click_long:" + data);
                if (current == null) return;
                if (data == current.getId()) {
                    channel_click_long();
                }
                break;
            case "channel_fav": //изменить избранное
                if (data == current.getId()) {
                    fav(false);
                }
                break;
            case "channel": // обновить данные канала
                Log.i(TAG, "channel:" + data);
                updateChannel();
                break;
            case "change_profile":
                if (mCatalog == null) return;
                // Only a catalog with id 0 is reread here.
                if (mCatalog.getId() == 0) {
                    reloadFavorite();
                }
                break;

        }
    }

    /**
     * Redraws the selected card after its channel data changed.
     */
    private void updateChannel() {
        if (currentViewHolder != null) {
            CommonPresenter.CommonViewHolder vh = (CommonPresenter.CommonViewHolder) currentViewHolder;
            vh.update();
        }
    }

    /**
     * After Channel.playBack succeeds, records the metric, saves the catalog id as
     * "selectCatalog", hides the catalog and shows the player.
     */
    private void startPlayback(Channel mChannelsSelect) {
        if (mChannelsSelect == null) return;
        mChannelsSelect.playBack(0, false, true, true,
                new Runnable() {
                    @Override
                    public void run() {
                        Metrics.event("start_playback", mChannelsSelect.id);
                        if (mCatalogCurrent != null)
                            GlobalVar.GlobalVars().setPrefInt("selectCatalog", (int) mCatalogCurrent.getId());
                        action("hideCatalog", 0);
                        action("showPlayer", 0);
                        // Player controls are requested 100 ms later, after "showPlayer" has been
                        // sent.
                        new Handler().postDelayed(() -> {
                            action("showPlayerControls", 0);
                        }, 100);
                        if (mCatalogCurrent != null)
                            GlobalVar.GlobalVars().setCategory(mCatalogCurrent.id);
                    }
                });

    }

    /**
     * Starts from the first channel and switches to the remembered channel only if it is in the
     * list; the catch covers a missing grid view or catalog.
     */
    private void focusList() { // сфокусироваться на списке ранее выбранный канал
        Channel curr = current.current;
        current = channels[0];
        if (curr != null && getPosition(curr.getId()) != -1)
            current = curr;

        try {
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(current.getId()));
            action("hide_category", mCatalogCurrent.getId());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the channel with this id in channels, or -1 when there is no list or no match.
     */
    private int getPosition(long id) {
        int i = 0;
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.id == id) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Reloads the catalog's channels, then either reopens the full list or collapses to the title
     * and moves on to the archive. The list reopens when playback is live or the remembered
     * channel has no archive days.
     */
    private void show_channels_focus(long data) { // переполучение фокуса , придти назад
        mCatalogCurrent = null;
        Categorie tmp = DataMain.instance().getCatalog(data);
        // The adapter is filled before mCatalogCurrent is set again, so handlers that check it
        // never see a catalog whose list is still loading.
        channels = tmp.getSortList();
        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);
        mCatalogCurrent = tmp;
        Channel c = current.current;
        if (c == null) return;
        if (current == null) current = c;
        if (current.getId() != c.getId()) current = c;

        if (Channel.bPlaybackLive || c.archived_days == 0) { // показать список каналов
            focus.setValue(true);
            mList.setVisibility(View.VISIBLE);
            mList.requestFocus();
            // Selection is posted 10 ms later so that the grid can first take the new adapter
            // data.
            new Handler().postDelayed(() -> {
                try {
                    if (current != null && c != null)
                        verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(c.getId()));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }, 10);
            mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
            ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(0).start();
            current = c;
            // This event returns through onEvent to return_channel, which matches the id and
            // animates the list back.
            action("return_channel", current.getId(), current);
            if (current != null) {
                action("show_schedule", current.getId(), current);
            }
        } else { // архивный канал: перейти к программе
            focus.setValue(false);
            showChannelTitle(c.getId());
            Log.i(TAG, "epg_select_channel_archive:" + c.name);
            // The archive event is sent 500 ms later, after the list has collapsed to the title.
            new Handler().postDelayed(() -> {
                if (current != null) {
                    action("epg_select_channel_archive", current.getId(), current);
                }
            }, 500);

        }
        // Drops any schedule still pending for a channel from the old list.
        if (runShowSchedule != null)
            showSchedule.removeCallbacks(runShowSchedule);
    }

    /**
     * Same collapsed layout as hide_channel, but the translation is set at once and the list's
     * visibility is left unchanged; 670 wide moved by -610 leaves 60 scaled units on screen.
     */
    private void hide_channel_quick(long position) { // скрыть список каналов быстро
        mClose.setVisibility(View.VISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
        showChannelTitle(position);
        ((View) mMainView.getParent()).setTranslationX(GlobalVar.scaleVal(-610));
    }

    /**
     * Collapses to the title strip with a 300 ms slide; the listener reacts to no animation step.
     */
    private void hide_channel(long position) { // скрыть список каналов
        mClose.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(670);
        showChannelTitle(position);
        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(-610)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Replaces the grid data with the catalog's list sorted again, keeping the grid and the
     * current channel.
     */
    private void reloadFavorite() {
        channels = mCatalog.getSortList();
        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);
    }

    /**
     * Returns early when the grid has no adapter yet, which leaves mCatalogCurrent null.
     */
    private void showChannels(long data) {
        mCatalogCurrent = null;
        if (verticalGridSupportFragment.getAdapter() == null) {
            return;
        }
        mCatalog = DataMain.instance().getCatalog(data);


        // Opens the panel at full width at once before the list is replaced.
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
        ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(0).start();



        Categorie tmp = DataMain.instance().getCatalog(data);
        channels = tmp.getSortList();

        ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).setData(channels);
        mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
        Channel c = current.current;
        // Scrolls to the remembered channel when this catalog contains it, otherwise to the top;
        // scrolling does not change the selection.
        if (c != null && tmp.existChannel(c.id)) {
            verticalGridSupportFragment.getVerticalGridView().scrollToPosition(getPosition(c.getId()));
        } else {
            verticalGridSupportFragment.getVerticalGridView().scrollToPosition(0);
        }
        mCatalogCurrent = tmp;
    }

    /**
     * Changes current and the title only when the id is in the list; otherwise both stay as they
     * were.
     */
    private void showChannelTitle(long pos) {
        Channel item = getItem(pos);
        if (item != null) {
            current = item;
            Log.i(TAG, "showChannelTitle:" + current.name + " #" + current.getId());
            mSelectChannel.setText(current.name);
        }
    }

    /**
     * Runs only when the event id matches the current channel; it focuses and selects the channel,
     * hides the close marker, and slides the panel back to x 0 over 300 ms.
     */
    private void return_channel(long data) {
        Channel c = current;
        if (c == null) return;
        if (current.getId() == data) {

            verticalGridSupportFragment.getVerticalGridView().requestFocus();
            verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(getPosition(data));

            mClose.setVisibility(View.GONE);
            mMainView.getLayoutParams().width = GlobalVar.scaleVal(560);
            showChannelTitle(data);
            ((View) mMainView.getParent()).animate().translationX(GlobalVar.scaleVal(0)).setDuration(timeHide).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

        }
    }

    /**
     * Sends "show_schedule_prepare" at once and "show_schedule" 500 ms later, and a newer focus
     * cancels the older request; focus at 0 ms then at 200 ms yields one request at 700 ms.
     */
    private void channel_focus(long data) { // получение нового канала
        position = getPosition(data);
        if (current == null) return;
        if (focus.getValue()){
            action("show_schedule_prepare", 0);
        }
        showChannelTitle(current.getId());

        if (runShowSchedule != null)
            showSchedule.removeCallbacks(runShowSchedule);
        showSchedule.postDelayed(runShowSchedule =  this::showSchedule, 500);

    }

    /**
     * Focus is checked again when the timer fires, so a list hidden in the meantime sends no
     * schedule.
     */
    private void showSchedule(){
        if (current == null) return;
        if (focus.getValue()) {
            Metrics.event("select_channel", current.id);
            action("show_schedule", current.id, current);
        }
    }

    /**
     * Redraws the selected card; with play true it also returns focus to the card after the menu.
     */
    private void updateFav(boolean play) {
        if (currentViewHolder != null) {
            CommonPresenter.CommonViewHolder vh = (CommonPresenter.CommonViewHolder) currentViewHolder;
            vh.update();
            if (play) {
                currentViewHolder.view.requestFocus();
            }
        }
    }

    /**
     * Toggles the current channel: deletion uses the favorite record found by Channel.Fav,
     * addition sends the channel. Each success reloads the favorites and then redraws the card.
     */
    private void fav(boolean play) {
        if (Channel.isFav(current)) { // удалить из избранного
            Channel fav = Channel.Fav(current);
            if (fav == null) return;
            Users.favoritesDelete(fav.favorite.id, new Program.LoaderOne() {
                @Override
                public void onLoad(Program program) {
                    loadFav(play);
                }

                @Override
                public void onError(int status, Message mes) {
                    GlobalVar.GlobalVars().error(mes, 2);
                }
            });
        } else {
            Users.favorites(current, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel channel) {
                    loadFav(play);
                }

                @Override
                public void onError(int status, Message mes) {
                    GlobalVar.GlobalVars().error(mes, 2);
                }
            });
        }
    }

    /**
     * Refetches the favorite channels; only after they load is the card redrawn.
     */
    private void loadFav(boolean play) {
        Channel.favorites(new Channel.Loader() {
            @Override
            public void onLoad(Channel[] channel) {
                updateFav(play);
            }

            @Override
            public void onError(int status, Message mes) {
                GlobalVar.GlobalVars().error(mes, 2);
            }
        });

    }

    /**
     * The menu items come from a different array when current is a favorite. Every choice first
     * calls restoreView, and each branch reports its metric before it acts.
     */
    private void channel_click_long() {
        final Name[] names = Name.fromStrings(getResources().getStringArray(Channel.isFav(current) ? R.array.channel_delete : R.array.channel_action));
        if (getActivity()==null)return;
        Metrics.event("epg_channel_info",current.id);
        Metrics.page("epg_channel_info",current.id);
        DialogTools.select(getActivity().getResources().getString(R.string.channel_management,current.name), names, (dialog, which) -> {
            if (getActivity()==null) return;
            ((PlayActivity)getActivity()).restoreView();
            // which values map to: 0 play, 1 toggle favorite, 2 add to favorites and then play,
            // BUTTON_POSITIVE cancel.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Metrics.event("epg_channel_cancel",current.id);
                    Metrics.backPage(current.id);
                    break;
                case 1:
                    Metrics.event("epg_toggle_favorite",current.id);
                    fav(true);
                    Metrics.backPage(current.id);
                    break;
                case 2:
                    Metrics.backPage(current.id);
                    // Adds and plays only when the channel is not yet a favorite; otherwise this
                    // choice only records the page return.
                    if (!Channel.isFav(current)) {
                        Metrics.event("epg_favorite_play",current.id);
                        Users.favorites( current,
                                new Channel.LoaderOne() {
                                    @Override
                                    public void onLoad(Channel channel) {
                                        // Refreshes the favorite list with no callback before
                                        // playback starts.
                                        Channel.favorites(null);
                                        startPlayback(current);
                                    }

                                    @Override
                                    public void onError(int status, Message mes) {
                                        GlobalVar.GlobalVars().error(mes, 2);
                                    }
                                });
                    }
                    break;
                case 0:
                    Metrics.event("epg_channel_play",current.id);
                    startPlayback(current);
                    Metrics.back("play",current.id);
                    break;
                default:
            }
        });
    }

}
