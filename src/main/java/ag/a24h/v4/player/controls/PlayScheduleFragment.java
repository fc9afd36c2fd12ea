/*
 * Tracks which schedule entry (program) is playing on the current channel and shows its title with
 * either its episode name or its short description. Events arrive through onEvent. "progress"
 * records the playback position in nProgress. If that position leaves the held entry's time window
 * while not shifting, it requests "search_guide". That search loads the day's schedule through the
 * channel's asynchronous scheduleList, and Search picks the entry that covers the time, going back
 * one day when the list starts later. "prevGuide" and "nextGuide" load the schedule and play a
 * neighbouring entry. drawGuide pushes the chosen entry to a preference and to DataMain, and
 * onLoad then renders it.
 */
package ag.a24h.v4.player.controls;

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

import java.text.SimpleDateFormat;

public class PlayScheduleFragment extends Base24hFragment {

    private TextView mTitle;
    private TextView mProdTitle;
    /**
     * Schedule entry currently held. Its timestamp and duration are in seconds, as the *1000
     * conversions against millisecond positions show. Null means nothing is held: prevGuide and
     * nextGuide then do nothing, and the progress window check is skipped.
     */
    private Schedule guide;
    /**
     * Last playback position from the "progress" event, in milliseconds. It stays 0 until the
     * first such event; while it is 0, the current clock time is used to choose the schedule day.
     */
    private long nProgress = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_play_schedule, container, false);
        init();

        mTitle = mMainView.findViewById(R.id.guide_title);
        mProdTitle = mMainView.findViewById(R.id.prodTitle);

        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "showGuide": {
                Log.i(TAG, "showGuide:" + value + " time:" + TimeFunc.timeShort().format(value * 1000));
                if (DataMain.instance().getChannel() != null) {
                    SimpleDateFormat format = TimeFunc.sysDayFormat();
                    // The day string comes from the last known position, so showing the guide
                    // while replaying an earlier day loads that day's schedule rather than
                    // today's.
                    String day = format.format((nProgress == 0) ? System.currentTimeMillis() : nProgress);
                    DataMain.instance().getChannel().scheduleList(day, new Schedule.Loader() {
                        @Override
                        public void onLoad(Schedule[] list) {
                            // value is passed on unchanged. showGuide compares it against entry
                            // timestamps, so it is taken in seconds, matching the value * 1000 in
                            // the log above.
                            showGuide(list, value);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().error(error, 2L);
                        }
                    });
                }
            }; break;

            case "progress":
                nProgress = value;
                // если есть программа и находится в текущем режии(не сдвигается)
                if (guide != null && DataMain.instance().getSeekMode() == 0 &&
                    (value < (guide.timestamp * 1000) || value > ((guide.timestamp + guide.duration) * 1000))) {
                    // Example: an entry with timestamp 1000 s and duration 1800 s covers 1,000,000
                    // to 2,800,000 ms. A position of 2,900,000 ms lies past its end, so the entry
                    // is dropped and a search for that position is requested.
                    Log.i(TAG, "search_guide:" + value);
                    // Clearing the entry first makes later progress events skip this check, so
                    // they do not repeat the request while the schedule is still loading.
                    guide = null;
                    action("search_guide", value);
                }
                break;
            case "guideUpdate":
                // Takes the entry stored in DataMain, not one carried by the event, so this
                // fragment shows whatever entry was last set there.
                guide = DataMain.instance().getGuide();
                drawGuide();
                break;
            case "view_channels": {
                mTitle.setText(""); // жесткая установка всегда чистая
                // Here value is the id of a channel being browsed. Only its name, optionally with
                // its number, is shown, and the subtitle stays cleared.
                Channel channel = DataMain.instance().get( value);
                if( channel != null) {
                    String value_="";
                    value_ = channel.name;
                    if ( getResources().getBoolean(R.bool.show_channel_number) &&
                            channel.num > 0)
                        value_ =  getResources().getString(R.string.channel_show_number,
                                channel.num, channel.name);

                    mProdTitle.setText(value_);
                }
            }; break;

            case "channel":
                mTitle.setText(""); // жесткая установка всегда чистая
                break;

            case "prevGuide": // recall
                if (guide == null)
                    return;

                // Seek mode is reset to 0 before switching entries, which lets the progress
                // handler's window check run again.
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "Prev:" + (  (nProgress / 1000 ) - guide.timestamp));
                // Example: timestamp 5000 s and position 5,090,000 ms give 90 s elapsed, which is
                // over 60, so the current entry restarts from its beginning. At 40 s elapsed there
                // is no break here, so control falls through into the nextGuide branch and moves
                // to the previous entry instead.
                if ((nProgress / 1000) - guide.timestamp > 60) {
                    Log.i(TAG, "Prev:" + ( (nProgress / 1000 ) - guide.timestamp) + "  --- play");
                    action("pause", 0);
                    playBack( guide);
                    return;
                }

            case "nextGuide":
                if (guide == null)
                    return;
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "Prev: prevGuide!!!" );
                SimpleDateFormat df = TimeFunc.sysDayFormat();
                // For next, the date comes from the entry's end time, so an entry that ends after
                // midnight loads the following day's list. For previous, the entry's start time is
                // used.
                String strDate = df.format((event.equals("nextGuide") ?
                        guide.timestamp + guide.duration : guide.timestamp) * 1000);

                // The reply arrives asynchronously. Playback is paused, and selectGuide then picks
                // the neighbour from the loaded list.
                DataMain.instance().getChannel().scheduleList(strDate, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        Log.i(TAG, "list action: " + list.length);
                        action("pause", 0);
                        selectGuide( list, event.equals("nextGuide"));
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
                break;

            case "search_guide":
                // A value of 0 means search for the current clock time.
                final long searchValue = (value == 0) ? System.currentTimeMillis() : value;
                Log.i(TAG, "GuideSearch:" + TimeFunc.dateFormat().format(value));
                if (DataMain.instance().getChannel() == null)
                    break;

                SimpleDateFormat sdf = TimeFunc.sysDayFormat();
                // As in the showGuide branch, the day comes from nProgress, not from searchValue.
                String date = sdf.format((nProgress == 0) ? System.currentTimeMillis() : nProgress);
                // ** загружаем программу и сравниваем в каком интервале находится начало reall

                DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        Search( list, searchValue);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2L);
                    }
                });
        }
    }

    /**
     * переходим на следующее видео
     * @param list массив программ
     * @param b следующее видео по порядку или обратно ?
     */
    private void selectGuide(Schedule[] list, boolean b) {
        // schedule trails the loop variable by one, so it holds the entry just before time. Going
        // back (b false), when time matches the held entry, the trailing entry is played; on the
        // first element the trailing entry is that element itself. Going forward, when the
        // trailing entry matches the held one, time is the entry after it and is played. With no
        // match, or with no held entry, nothing plays.
        Schedule schedule = list[0];

        Log.i(TAG, "selectGuide:" + list.length +
                " next:" + b);
        // управляем к какой секции прейти
        for (Schedule time: list) {
            if (guide!=null) {
                if (time.id.equals(guide.id) && !b) {
                    Log.i(TAG, "PlayBack:" + schedule.program.name + " current:" + guide.program.name);
                    playBack(schedule);
                    return;
                }

                if (guide.id.equals(schedule.id) && b) {
                    Log.i(TAG, "next: " + time.program.name +
                                            " |> " + TimeFunc.dateFormat().format(time.timestamp * 1000));
                    playBack(time);
                    return;
                }
            }
            schedule = time;
        }
     }

    private void playBack(Schedule guide) {
        // The held entry is cleared so that a later search can set the entry for the new position.
        // The parameter shadows the field, so playBack and the log below use the argument, not the
        // cleared field.
        this.guide = null;
        guide.playBack(null);
        Log.i(TAG, "playBack:" + guide.program.name + "|" + guide.timestamp);
    }



    private void showGuide(Schedule[] list, long value) {
        // Picks the first entry that starts at or before value and whose etm() is after it. The
        // view is redrawn only when that entry's id differs from the held one, so repeated events
        // for the same program do not rewrite the titles.
        for (Schedule time: list) {
            if (time.timestamp <= value && time.etm() > value) {
                // если найденный пояс не совпадает, то показываем и сохраняем
                if (guide == null || !time.id.equals( guide.id)) {
                    guide = time;
                    drawGuide();
                }
                break;
            }
        }
    }

    /**
     * Загрузили программу передач, ищем в какой интервал попадаем время вызова события
     * если гайд по предпосылкам ненайден, то ищем повыше
     * @param list - массив программ
     * @param value - время которое надо найти
     */
    private void Search(Schedule[] list, long value) {

        if( guide == null || guide.timestamp*1000 < value || (guide.timestamp+guide.duration)*1000 > value ) {
            guide =null;
            Channel ch = DataMain.instance().getChannel();

            boolean ok = false;
            // grid is shifted for current time
            if ((list.length > 0) && (list[0].timestamp * 1000) > (value)) {
                SimpleDateFormat sdf = TimeFunc.sysDayFormat();
                String date = sdf.format(list[0].timestamp *1000 - 86400000L);

                final long searchValue = value;
                DataMain.instance().getChannel().scheduleList(date, new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] list) {
                        Search( list, searchValue);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        Log.i(TAG, "code:" + code + " error:" + error);
                    }
                });
                return;
            }

            // An entry from another channel ends the whole Search at once, with nothing drawn and
            // guide left null.
            for (Schedule time : list) {
                // находим кусок из списка
                if (time.channel_id != ch.id)
                    return;
                if (time.timestamp * 1000 <= value && (time.timestamp + time.duration) * 1000 > value) {
                    Log.i(TAG, "GuideSearch: " + time.program.name +
                            " date:" + TimeFunc.dateFormat().format(time.timestamp * 1000) +
                            " e_date:" + TimeFunc.dateFormat().format((time.timestamp + time.duration) * 1000) +
                            " value:" + TimeFunc.dateFormat().format(value));
                    ok = true;
                    guide = time;
                    break;
                }
            }
            // When no entry covers the time, the channel name is shown in place of a program
            // title.
            if (!ok) // если последняя передача, то пора сказать, что тут pусскими буквами
                showEmptyGuide();
            else
            if (list.length == 0)
                showEmptyGuide();
        }

        // Also reached when the held entry was kept. showGuide acts only when guide is set.
        showGuide(value);

    }


    /**
     * показываем название канала
     */
    private void showEmptyGuide() {

         // Shows the channel name, prefixed with its number when the show_channel_number flag is
         // set and the number is positive. The subtitle line is cleared in both branches.
         Channel channel = DataMain.instance().getChannel();
         if( channel != null ) {
             String value="";
             value = channel.name;
             if ( getResources().getBoolean(R.bool.show_channel_number) &&
                     channel.num > 0)
                 value =  getResources().getString(R.string.channel_show_number,
                                                   channel.num, channel.name);
             mProdTitle.setText(value);
          } else {
             mTitle.setText("");
         }
         mTitle.setText(""); // жесткая установка всегда чистая
    }

    /**
     * проверяем что гайд являеться текущим для просмотра
     * и вызываем событие для обновления интерфейса
     * @param  value - время
     */
          private void showGuide( long value) {
            // Redraws the held entry and then broadcasts guideUpdate with the time, which other
            // controls such as the age badge also handle.
            if( guide != null) {
                // save last guide in main info
                drawGuide();
              // send event for redraw
                action("guideUpdate", value);
            }
    }


    /**
     * пора отрисовать программу которую грузим
     */
    private void drawGuide() {
        if( guide == null) return;
        Log.i(TAG, "Guide:"+guide.program.name);
        // The entry id is saved under the "guide" preference and the entry is stored in DataMain
        // before the views are filled, so readers of DataMain.getGuide() see the same entry.
        GlobalVar.GlobalVars().setPrefStr("guide", guide.getStrId());
        DataMain.instance().setGuide(guide);
        onLoad();
    }

    /**
     * рисуем информацию
     * пора отрисовать видео которое грузим
     */
    private void onLoad() {
        if( guide == null) return;
        Program program = guide.program;

        // An episode shows its own name under the program name; without an episode, the program's
        // short description is shown.
        if( guide.episode == null) {
            mProdTitle.setText( program.name);
            // help text криво влезает если разноцветные буквы
            mTitle.setText(program.shortDescription);
        } else {
             mProdTitle.setText( program.name);
            // help text криво влезает если разноцветные буквы
             mTitle.setText( guide.episode.name);
        }

    }
 }
