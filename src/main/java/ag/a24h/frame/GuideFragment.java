/*
 * Shows which programme of the current channel is playing and draws its title, subtitle and age
 * badge, keeping the selected schedule entry (guide) in step with playback. Events arrive through
 * onEvent: "progress" stores the position in milliseconds and, in seek mode 0, raises
 * "search_guide" once the position leaves the current entry; "search_guide" and "showGuide" load a
 * day's schedule and pick the entry covering a time. "nextGuide" and "prevGuide" either restart
 * the current entry or load the schedule and pass it to selectGuide. Chosen entries go through
 * drawGuide, which saves them to a preference and to DataMain before onLoad fills the text views.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GuideFragment extends Base24hFragment {
    private static final String TAG = GuideFragment.class.getSimpleName();
    /**
     * Last playback position in milliseconds from "progress"; 0 means none has arrived yet, so
     * schedule-day lookups fall back to the current time.
     */
    private long nProgress = 0;
    private TextView mTitle;
    private TextView mProdTitle;
    private TextView mProdAge;
    /**
     * Entry currently shown; its timestamp and duration are in seconds, since every comparison
     * with milliseconds multiplies them by 1000. Null means nothing is shown, and while it is null
     * "progress" ticks raise no search.
     */
    private Schedule guide;

    @Override
    protected void onEvent(String action, final long value, Intent intent) {
        switch (action) {
            case "progress":
                nProgress = value;
                if (guide != null  &&  DataMain.instance().getSeekMode() == 0) {
                    // Example: timestamp 1000 and duration 1800 give a window of 1,000,000 to
                    // 2,800,000 ms, so a position of 2,900,000 is outside it and starts a search.
                    if (value < guide.timestamp*1000 || value > (guide.timestamp + guide.duration)*1000) {
                        Log.i(TAG, "search_guide:" + value);
                        // Clearing before raising the search means later ticks skip this block
                        // until a new entry is set, so only one search is raised per change.
                        guide = null;
                        action("search_guide", value);
                    }
                }
                break;

            case "channel":
                mTitle.setText("");
                break;

            case "view_channels":
                mTitle.setText("");
                // Here value is a channel id; only that channel's name is shown, and the subtitle
                // is cleared.
                final Channel channel = DataMain.instance().get(value);
                if (channel != null)
                    mProdTitle.setText(channel.name);
                break;

            case "showGuide":
                // value is in seconds here, as the log multiplies it by 1000 and showGuide
                // compares it with raw timestamps.
                Log.i(TAG, "showGuide:" + value + " time:" + TimeFunc.timeShort().format(value * 1000));
                if (DataMain.instance().getChannel() != null) {
                    // The day to load comes from the playback position, not from value.
                    String date = TimeFunc.sysDayFormat().format(nProgress == 0 ? System.currentTimeMillis() : nProgress);
                    DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] schedules) {
                            showGuide(schedules, value);
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            GlobalVar.GlobalVars().error(text, 2L);
                        }
                    });
                }
                break;
            case "guideUpdate":
                // Re-reads the entry held by DataMain; drawGuide writes it back there, so this
                // also runs after this fragment's own showGuide broadcast.
                guide = DataMain.instance().getGuide();
                drawGuide();
                break;
            case "nextGuide":
            case "prevGuide":
                if (guide == null) break; // Not info guide
                // Seek mode is reset to 0 so that progress-driven searches resume after the jump.
                DataMain.instance().setSeekMode(0);
                if (action.equals("prevGuide"))
                    Log.i(TAG, "Prev:" + (nProgress/1000 - guide.timestamp));
                // Example: position 1,100,000 ms and timestamp 1000 give 100 s into the entry,
                // more than 60, so "prevGuide" restarts the current entry instead of going back
                // one.
                if (action.equals("prevGuide") && (nProgress/1000 - guide.timestamp) > 60) {
                    Log.i(TAG, "Prev:" + (nProgress/1000 - guide.timestamp) + "  --- play");
                    action("pause", 0);
                    playBack(guide);
                } else {
                    // Next loads the day containing the current entry's end, previous the day
                    // containing its start, so the neighbouring entry is in the list that arrives.
                    long time = action.equals("nextGuide")? guide.timestamp + guide.duration : guide.timestamp;
                    Log.i(TAG, "Prev: prevGuide!!!");
                    String date = TimeFunc.sysDayFormat().format(time*1000);
                    DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] schedules) {
                            Log.i(TAG, "list action: "+schedules.length);
                            action("pause", 0);
                            selectGuide(schedules, action.equals("nextGuide"));
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            GlobalVar.GlobalVars().error(text, 2L);
                        }
                    });
                }
                break;
            case "search_guide":
                // A value of 0 means "now"; the day loaded still comes from nProgress, not from
                // this time.
                final long time = value == 0? System.currentTimeMillis() : value;
                Log.i(TAG, "GuideSearch:" + TimeFunc.dateFormat().format(value));
                if (DataMain.instance().getChannel() == null) break;
                String date = TimeFunc.sysDayFormat().format(nProgress == 0 ? System.currentTimeMillis() : nProgress);
                DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] schedules) {
                        Search(schedules, time);
                    }

                    @Override
                    public void onError(int errorCode, Message text) {
                        GlobalVar.GlobalVars().error(text, 2L);
                    }
                });
                break;
        }
    }

    /**
     * выбор следущей либо предыдущей передачи
     */
    private void selectGuide(Schedule[] list, boolean is_next) {
        // guide_prev trails the loop variable by one entry, starting at the first element.
        Schedule guide_prev = list[0];
        Log.i(TAG, "selectGuide:" + list.length + " next:"+is_next);
        for (Schedule guide_current: list) {
            if (guide == null) continue;
            // check for the previous
            if (guide_current.id.equals(guide.id) && !is_next)  {
                    Log.i(TAG, "PlayBack:" + guide_prev.program.name+" current:"+guide.program.name);
                    playBack(guide_prev);
                    break;
            }
            // Check next
            if (guide_current != guide_prev && guide.id.equals(guide_prev.id) && is_next) {
                    Log.i(TAG, "next: "+guide_current.program.name+" |> "+ TimeFunc.dateFormat().format(guide_current.timestamp*1000));
                    playBack(guide_current);
                    break;
            }
            guide_prev = guide_current;
        }
    }

    private void playBack(Schedule schedule) {
        // Cleared so the entry is chosen again for the new stream; until then progress ticks raise
        // no search.
        guide = null;
        schedule.playBack(null);
        Log.i(TAG, "playBack:" + schedule.program.name +"|"+schedule.timestamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(ag.a24h.R.layout.fragment_guide, container, false);
        this.mTitle = parentView.findViewById(ag.a24h.R.id.guide_title);
        this.mProdTitle = parentView.findViewById(ag.a24h.R.id.prodTitle);
        this.mProdAge = parentView.findViewById(ag.a24h.R.id.prodAge);

        return parentView;
    }

    private void showGuide(Schedule[] list, long currentTime) {
        // Try to show broadcast from the guide
        for (Schedule g : list) {
            // Takes the first entry whose start is at or before currentTime and whose etm() is
            // after it; the redraw is skipped when that entry has the same id as the one shown.
            if (g.timestamp > currentTime) continue;
            if (g.etm() <= currentTime) continue;
            if (guide == null || !g.id.equals(guide.id)) {
                guide = g;
                drawGuide();
            }
            break;
        }
    }

    /**
     * currentTime is in milliseconds. The method can call itself again through the previous-day
     * loader below.
     */
    private void Search(Schedule[] list, long currentTime) {
        try {
            if (guide == null || guide.timestamp * 1000 < currentTime
                    || (guide.timestamp + guide.duration) * 1000 > currentTime) {
                // properly displaying the broadcast
                guide = null;
                Channel channel = DataMain.instance().getChannel();
                // The list starts after the wanted time, so that time belongs to the day before:
                // that day is loaded, using the first entry's start minus 86,400,000 ms.
                if (list.length > 0 && list[0].timestamp * 1000 > currentTime) {
                    // previous day
                    String date = TimeFunc.sysDayFormat().format(list[0].timestamp * 1000 - 86400000L);
                    DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] schedules) {
                            // The retry stops when the loaded list starts at the same timestamp as
                            // this one, meaning the same day came back.
                            if (schedules.length > 0 && schedules[0].timestamp != list[0].timestamp)
                                Search(schedules, currentTime);
                        }

                        @Override
                        public void onError(int errorCode, Message text) {
                            Log.i(TAG, "code:" + errorCode + " error:" + text);
                        }
                    });
                    // The result arrives through the recursive call, so nothing more is done here.
                    return;
                }

                boolean is_find = false;
                for (Schedule g : list) {
                    // An entry from another channel means the channel changed while loading; the
                    // search is dropped with guide still null.
                    if (g.channel_id != channel.id) return;
                    if (g.timestamp * 1000 > currentTime) continue;
                    if ((g.timestamp + g.duration) * 1000 <= currentTime) continue;
                    is_find = true;
                    guide = g;
                    break;
                }

                // Both no match and an empty list show just the channel name.
                if (!is_find) showEmptyGuide();
                if (list.length == 0) showEmptyGuide();
            }
            // Draws and broadcasts the entry if one was found; with guide null nothing happens.
            showGuide(currentTime);
        } catch ( StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Empty schedule
     */
    private void showEmptyGuide() {
        Channel channel = DataMain.instance().getChannel();
        String name = "";
        if (channel != null) name = channel.name;
        // The age badge is hidden and the subtitle cleared, since no entry is known.
        mProdAge.setVisibility(View.GONE);
            mProdTitle.setText(name);
            mTitle.setText("");
    }

    private void showGuide(long nTime) {
        if (guide != null) {
            drawGuide();
            // Broadcast so other listeners pick up the new entry; this fragment's own
            // "guideUpdate" case re-reads it from DataMain.
            action("guideUpdate", nTime);
        }
    }

    private void drawGuide() {
        if (guide == null) return;
        Log.i(TAG, "Guide:" + guide.program.name);
        // Saves the entry's string id under "guide", then publishes the entry through DataMain
        // before the views are filled.
        GlobalVar.GlobalVars().setPrefStr("guide", guide.getStrId());
        DataMain.instance().setGuide(guide);
        onLoad();
    }

    private void onLoad() {
        if (guide == null) return;

        // Age 16 shows "16+"; 0 or less hides the badge.
        if (guide.program.age > 0) {
            mProdAge.setText(guide.program.age + "+");
            mProdAge.setVisibility(View.VISIBLE);
        } else {
            mProdAge.setVisibility(View.GONE);
        }

        Program p = guide.program;
        // The subtitle is the episode name when the entry has an episode, otherwise the
        // programme's short description.
        if (guide.episode == null) {
            mProdTitle.setText(p.name);
            mTitle.setText(p.shortDescription);
        } else {
            mProdTitle.setText(p.name);
            mTitle.setText(guide.episode.name);
        }
    }

}
