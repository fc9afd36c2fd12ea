/*
 * Models a TV channel as read from the server with Gson, and holds the logic that lists channels
 * and categories, loads programme schedules by day, checks archive access, offers packet purchase
 * and starts playback. Playback runs in this order: playBack checks access, blackout and age. It
 * then calls getStream, which asks the server for a stream and picks a URL from the stream type
 * stored in preferences. The stream goes either to the ad starter or to playbackStream, which
 * sends the "playUrl" action. Static state is shared by all instances: current, the startPlay
 * re-entry flag and the streamRequest counter. Each instance caches its schedules by date,
 * together with the callers waiting on a request.
 */
package ag.a24h.api.models;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DayArchive;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.BlackOut;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Gson fills the annotated fields from channel JSON. The private caches and waiter lists exist
 * only on the client and are never filled from JSON.
 */
public class Channel extends DataObject {
    private static final String TAG = Channel.class.getSimpleName();

    @SerializedName("id")
    public int id;

    @SerializedName("num")
    public int num;

    @SerializedName("name")
    public String name;

    @SerializedName("images")
    public iImage[] images;

    @SerializedName("icon")
    public String icon;

    @SerializedName("archived_days")
    public int archived_days;

    @SerializedName("real_archived_days")
    public int real_archived_days;

    @SerializedName("ar")
    public String ar;

    @SerializedName("age")
    public int age;

    @SerializedName("favorite")
    public Video.Favorite favorite;

    @SerializedName("hd")
    public Boolean hd;

    @SerializedName("cover")
    public Cover cover;

    @SerializedName("screen_url")
    public String screenUrl;

    @SerializedName("parent_id")
    public int parent_id;

    /**
     * Holds the date keys whose schedule response has arrived. exist() and guideList test
     * membership here, and guideList adds to it before parsing.
     */
    private final Vector<String> days = new Vector<>();
    /**
     * Holds the callers waiting on guideList, keyed by date. This is a separate list from
     * scheduleCallbacks, so a scheduleList request and a guideList request for the same day do not
     * share waiters.
     */
    private final HashMap<String, Vector<Schedule.Loader>> callbacks = new HashMap<>();
    /**
     * Collects every day loaded through guideList. After each load it is replaced by a TreeMap
     * copy, so iterating it gives days in key order.
     */
    private Map<String, Schedule[]> allGuide = new HashMap<>();


    /**
     * Holds the channel most recently sent into playback. playBack, getStream and playbackStream
     * set it more than once, and the cancel handlers treat null as "nothing is playing".
     */
    public static Channel current;
    public static boolean bPlaybackLive = false;
    public static boolean bPlaybackGuideLive = false;

    /**
     * getStream sets this to true on each request; no method here sets it back to false.
     */
    public static boolean startingPlayback;

    /**
     * Guards playBack against re-entry. It is set on entry and must be cleared on every exit: the
     * early returns, the stream callbacks and playbackStream all clear it, and fixStartPlay clears
     * it from outside.
     */
    private static boolean startPlay = false;

    /**
     * Counts getStream calls. Each request keeps its own number, and a delayed retry runs only if
     * no newer request has started since.
     */
    private static int streamRequest = 0;

    /**
     * список дней для которых будет запрошено расписание:
     * два дня плюс количество дней архива,
     * последний день - сегодняшний (после 10 часов - завтрашний).
     *
     * @return результирующий список
     */
    public DayArchive[] channelDay() {
        // The window ends today, or tomorrow once the hour is 11 or later, because HOUR_OF_DAY >
        // 10 is false through 10:59.
        long t = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) > 10) t += 24 * 3600 * 1000;

        long day = t / 1000;
        if (day == 0) day = System.currentTimeMillis() / 1000;

        // Two days are always included, plus the archive depth. For example, archived_days 3 gives
        // a count of 5.
        int count = 2;
        if (archived_days != 0) count += archived_days;

        DayArchive[] days = new DayArchive[count];
        // With count 5, index i = 1..5 steps back (5 - i) days from the end day. The first entry
        // is four days before it and the last entry is the end day itself.
        for (int i = 1; i <= count; ++i) {
            long time = day - (count - i) * 24 * 3600;
            int id = dayId(time);
            days[i - 1] = new DayArchive(id, time, this);
        }

        return days;
    }

    /**
     * Возвращает справочное имя изображения.
     * если такого изображения нет - возвращает иконку.
     *
     * @param name имя раздела изображения.
     * @return адрес к файлу
     */
    public String getImage(String name) {
        // The first image whose itype equals name wins. If images is null or nothing matches, the
        // result is icon, which may itself be null.
        String res = icon;
        if (images != null) {
            for (iImage image : images) {
                if (image.itype.equals(name)) {
                    res = image.src;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Falls back to the blackback image when there is no cover or its dark_bg is null.
     */
    public String getDark() {
        if (cover == null || cover.dark_bg == null)
            return getImage("blackback");
        return cover.dark_bg;
    }

    /**
     * Mirrors getDark: it uses cover.light_bg when present and otherwise the "whiteback" image.
     */
    public String getLight() {
        if (cover == null || cover.light_bg == null)
            return getImage("whiteback");
        return cover.light_bg;
    }

    /**
     * Возвращает текуший идентификатор объекта.
     *
     * @return идентификатор объекта.
     */
    @Override
    public long getId() {
        return id;
    }

    /**
     * An entry of the images array. getImage matches itype against the requested name and returns
     * src.
     */
    public static class iImage extends DataObject {
        @SerializedName("itype")
        String itype;
        @SerializedName("src")
        String src;
    }

    /**
     * возвращает объект канала только если это канал с избранного
     *
     * @param ch канал
     * @return ссылку на такой же объект
     */
    public static Channel Fav(Channel ch) {
        // Looks only in catalog 0, which categories() creates as the favorites slot and
        // favorites() fills. It returns the instance held in that list rather than ch, or null
        // when ch is not a favorite.
        Categorie[] catalogs = DataMain.instance().getCatalogs();
        for (Channel c : catalogs[0].channels) {
            if (c.getId() == ch.getId()) return c;
        }
        return null;
    }


    /**
     * Узнаем канал из избранного или нет.
     *
     * @param ch канал для проверки
     * @return false - не является исбранным
     */
    public static boolean isFav(Channel ch) {
        // A favorites list that has not been loaded yet counts as "not favorite" rather than
        // failing.
        if (DataMain.instance().getCatalogs()[0].channels == null) return false;
        for (Channel c : DataMain.instance().getCatalogs()[0].channels) {
            if (c.getId() == ch.getId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * запрос на каналы избранное.
     *
     * @param loader механизм ответа.
     */
    public static void favorites(final Channel.Loader loader) {
        // Requests users/self/channels/favorites with the back images included. A successful
        // result replaces catalog 0's channels, so later isFav and Fav calls see the new list.
        Map<String, String> params = new HashMap<>();
        params.put("includes", "images.blackback,images.whiteback");
        DataSource.call(new String[]{"users", "self", "channels", "favorites"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Gson gson = new Gson();
                    Channel[] res = gson.fromJson(response, Channel[].class);
                    DataMain.instance().getCatalog(0).channels = res;
                    if (loader != null) loader.onLoad(res);
                } catch (JsonSyntaxException e) {
                    // A parse failure is reported with code -1, and the favorites catalog is left
                    // unchanged.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Callback for calls that return a list of channels. Errors arrive through the inherited
     * LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Channel[] result);
    }

    /**
     * список категорий с каналами, первой добавляется категория избранного.
     *
     * @param loader механизм ответа.
     */
    public static void categories(final Categorie.Loader loader) {
        // The result always has one more entry than the server sent. Index 0 is a synthetic
        // favorites category with an empty channel array, and the server categories follow from
        // index 1, so 5 categories from the server become 6.
        Map<String, String> params = new HashMap<>();
        params.put("includes", "images.blackback,images.whiteback");
        // When the build's use_channel_number_order flag is set, the server is asked to order
        // channels by their number.
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_channel_number_order) )
            params.put("channels_order", "num");

        DataSource.callCache(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Gson gson = new Gson();
                    Categorie[] list = gson.fromJson(response, Categorie[].class);
                    Categorie[] res = new Categorie[list.length + 1];
                    res[0] = new Categorie(0, WinTools.getContext().getString(R.string.favorite), PropertyWrapper.staticDomain() + "api/icon/favorite-w.png", 0);
                    // The empty array lets code that scans catalog 0, such as isFav and
                    // ChannelsLink.fix, run before favorites() has filled it.
                    res[0].channels = new Channel[0];
                    int i = 1;
                    for (Categorie item : list) res[i++] = item;
                    if (loader != null) loader.onLoad(res);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, params, true);
    }

    /**
     * Вычисление доступности канала.
     *
     * @return true канал доступен
     */
    public boolean access() {
        // Timestamp 0 means live. NotAvailable(0) is false, so this returns true whenever DataMain
        // knows this channel id.
        return access(0);
    }

    /**
     * Вычисление доступности канала.
     *
     * @return true канал доступен
     */
    public boolean access(long timestamp) {
        // Checks the copy held by DataMain, not this object, so that copy's archived_days sets the
        // window. A channel DataMain does not hold is reported as inaccessible.
        Channel ch = DataMain.instance().get(this.id);
        if (ch != null) return !ch.NotAvailable(timestamp);

        return ch != null;
    }

    /**
     * Caches the earliest schedule still inside the real archive window. firstActive() fills it
     * and clears it again once it leaves the window.
     */
    protected Schedule firstActive;

    /**
     * True only after a schedule response for this date has arrived through scheduleList or
     * guideList.
     */
    public boolean exist(final String date) {
        return days.indexOf(date) != -1;
    }

    /**
     * проверка доступности канала.
     * в данных канала находится массив расписаний
     * от недоступных ему нужно отказаться.
     *
     * @return первая доступная программа
     */
    public Schedule firstActive() {
        // A cached entry that has fallen out of the window is dropped first. The scan then walks
        // all() in key order and keeps the first schedule NotAvailableReal accepts, returning null
        // if none qualifies.
        if (firstActive != null && NotAvailableReal(firstActive.timestamp))
            firstActive = null;
        if (firstActive == null) {
            for (Schedule schedule : all()) {
                if (NotAvailableReal(schedule.timestamp)) continue;
                firstActive = schedule;
                break;
            }
        }
        return firstActive;
    }

    /**
     * Ожидающие получатели и загруженные расписания канала по дням.
     */
    private final HashMap<String, Vector<Schedule.Loader>> scheduleCallbacks = new HashMap<>();

    /**
     * Maps a date key to that day's schedules. scheduleList keeps the first array stored for a
     * date, while guideList overwrites it on every load.
     */
    private final HashMap<String, Schedule[]> scheduleByDay = new HashMap<>();

    /**
     * весь список загруженных расписаний, упорядоченный по дням.
     */
    public Schedule[] all() {
        // The keys are sorted as strings. The first pass sums the array lengths to size the
        // result, and the second copies each day's array in the same order.
        SortedSet<String> sss = new TreeSet<>(scheduleByDay.keySet());
        int size = 0;
        for (String key : sss) {
            Schedule[] value = scheduleByDay.get(key);
            if (value != null) size += value.length;
        }
        Schedule[] all = new Schedule[size];
        int offset = 0;
        for (String key : sss) {
            Schedule[] value = scheduleByDay.get(key);
            if (value != null) {
                System.arraycopy(value, 0, all, offset, value.length);
                offset += value.length;
            }
        }
        return all;
    }

    /**
     * вычисление номера дня.
     *
     * @param t время в секундах.
     * @return год * 366 плюс день года.
     */
    public int dayId(long t) {
        // Seconds are turned into milliseconds and read in the default time zone. The id is 366 *
        // year + day of year, so consecutive days within one year differ by one.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t * 1000);
        // Across a year boundary the ids jump. Day 365 of a non-leap year Y is 366Y+365 and day 1
        // of Y+1 is 366Y+367, a gap of 2.
        return 366 * c.get(Calendar.YEAR) + c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Возвращает расписание за указанную дату
     * или null, если не будет найдено.
     *
     * @param date день запроса
     * @return массив значений
     */
    public Schedule[] getScheduleDay(String date) {
        // Reads only scheduleByDay. guideList's merged guide is not returned here.
        return scheduleByDay.get(date);
    }

    /**
     * The date's list is removed before any loader is told, so a later request for that date
     * starts a fresh fetch. When nothing is waiting, the call does nothing.
     */
    private static void failScheduleWaiters(HashMap<String, Vector<Schedule.Loader>> waiters, String date, int code, Message message) {
        Vector<Schedule.Loader> v = waiters.remove(date);
        if (v != null) {
            for (Schedule.Loader l : v) l.onError(code, message);
        }
    }

    /**
     * Загрузка расписания для дня, одновременные запросы объединяются в один.
     *
     * @param date   дата запроса
     * @param loader механизм обратного ответа.
     */
    public void scheduleList(final String date, final Schedule.Loader loader) {
        // There are three cases. A stored day is answered at once. A day already in flight adds
        // the caller to its waiters. Otherwise the caller becomes the first waiter and a request
        // is sent.
        Schedule[] res = scheduleByDay.get(date);

        if (res != null) {
            if (loader != null) loader.onLoad(res);
            return;
        }

        boolean send = false;
        Vector<Schedule.Loader> callbacks = scheduleCallbacks.get(date);
        // Only the caller that creates the waiter list sends the request. Later callers for the
        // same date just join the list, so concurrent calls cost one request.
        if (callbacks == null) {
            scheduleCallbacks.put(date, (callbacks = new Vector<>()));
            send = true;
        }
        // A null loader is not queued, but it still triggers the request when it is the first
        // caller for the date.
        if (loader != null) callbacks.add(loader);
        if (!send) return;

        Map<String, String> params = new HashMap<>();
        params.put("channels_id", String.valueOf(id));
        params.put("sort", "start");
        params.put("date", date);

        DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    Gson gson = new Gson();
                    Schedule[] res = gson.fromJson(response, Schedule[].class);
                    // If another path stored this date first, the stored array is kept. The
                    // waiters still receive the freshly parsed array.
                    Schedule[] stored = scheduleByDay.get(date);
                    if (stored == null) {
                        days.add(date);
                        scheduleByDay.put(date, res);
                        Log.i(TAG, "scheduleByDay channel:" + id + " day: " + date + " scedules: " + res.length);
                    }
                    try {
                        // The entry is removed only after every waiter has been called. If a
                        // loader throws, the loop stops there and the exception is only logged.
                        Vector<Schedule.Loader> v = scheduleCallbacks.get(date);
                        if (v != null) {
                            for (Schedule.Loader l : v) l.onLoad(res);
                            scheduleCallbacks.remove(date);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "Error:" + e.getMessage());
                        e.printStackTrace();
                    }
                } catch (JsonSyntaxException | NumberFormatException | NullPointerException | IllegalAccessError e) {
                    // A parse failure is reported to all waiters for the date.
                    failScheduleWaiters(scheduleCallbacks, date, -1, new Message(new Message.Error(e.getMessage())));
                } catch (RuntimeException e) {
                    failScheduleWaiters(scheduleCallbacks, date, -1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // A missing message is replaced by the generic network error text. All waiters
                // for the date are told.
                if (message == null)
                    message = new Message(new Message.Error(WinTools.getString(R.string.error_network)));
                failScheduleWaiters(scheduleCallbacks, date, code, message);
            }
        }, params);
    }

    /**
     * Получаем расписание за опрелённый день.
     * проверяет поддержку такого дня в текущей базе расписаний,
     * если нет то передаёт запрос на сервер.
     * частичный сбор расписания по дням. день первый.
     *
     * @param date   день запроса.
     * @param loader получатель расписаний.
     */
    public void guideList(final String date, final Schedule.Loader loader) {
        // i is the position of date in days. The cache is used only when both days and
        // scheduleByDay hold the date.
        int i = days.indexOf(date);

        // The loader is queued before the cache check, so a cache hit also flushes any waiters
        // left over from earlier calls for the date.
        Vector<Schedule.Loader> callback = callbacks.get(date);
        if (callback == null) {
            callback = new Vector<>();
            callback.add(loader);
            callbacks.put(date, callback);
        } else callback.add(loader);

        Schedule[] res = scheduleByDay.get(date);

        // A cache hit hands each waiter that single day's array. A fresh load, below, hands out
        // the merged and trimmed guide instead.
        if (res != null && i >= 0) {
            try {
                Vector<Schedule.Loader> v = callbacks.get(date);
                if (v != null) {
                    for (Schedule.Loader l : v) l.onLoad(res);
                    callbacks.remove(date);
                }
            } catch (Exception e) {
                Log.i(TAG, "channel error:" + e.getMessage());
            }
        } else {

            // Unlike scheduleList, every cache miss sends its own request. The first response to
            // arrive answers all waiters queued so far and removes them.
            Map<String, String> params = new HashMap<>();
            params.put("channels_id", String.valueOf(id));
            params.put("sort", "start");
            params.put("date", date);

            DataSource.call(new String[]{"channels", String.valueOf(id), "schedule"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        // The date is recorded before parsing, so a failed parse still leaves it
                        // in days.
                        days.add(date);
                        Gson gson = new Gson();
                        Schedule[] res = gson.fromJson(response, Schedule[].class);
                        scheduleByDay.put(date, res);
                        allGuide.put(date, res);
                        // Copying into a TreeMap puts the days in key order for the merge, and
                        // keeps that order for later loads too.
                        allGuide = new TreeMap<>(allGuide);
                        Iterator<?> i = allGuide.entrySet().iterator();

                        List<Schedule> schedules = new ArrayList<>();
                        Map.Entry show;

                        int index = 0;
                        // Flattens every loaded day into one list, in key order.
                        while (i.hasNext()) {
                            show = (Map.Entry) i.next();
                            Log.i(TAG, ++index + " Show:" + show.getKey());
                            schedules.addAll(new ArrayList<>(Arrays.asList((Schedule[]) show.getValue())));
                        }
                        Schedule[] guide = new Schedule[schedules.size()];
                        for (int x = 0; x < schedules.size(); x++) {
                            guide[x] = schedules.get(x);
                        }
                        // Marks the start of the archive window in seconds: now minus
                        // archived_days whole days.
                        long now = System.currentTimeMillis() / 1000 - (archived_days * 24 * 3600);

                        // Counts every programme whose end (timestamp + duration) lies before the
                        // window start, wherever it sits in the merged list.
                        int delete = 0;
                        String lastDate = "";
                        for (int x = 0; x < guide.length; x++) {
                            Schedule shed = guide[x];
                            if ((shed.timestamp + shed.duration) < now) {
                                delete++;
                            } else if (!lastDate.equals(shed.date)) {
                                lastDate = shed.date;
                            }
                        }
                        // The first delete entries are dropped. These are the ended programmes
                        // when they lead the list. For example, three days of 10 programmes with 4
                        // ended gives a 26-entry guide.
                        if (delete > 0) {
                            Schedule[] kept;
                            kept = Arrays.asList(guide).subList(delete, guide.length).toArray(new Schedule[]{});
                            index = 0;
                            guide = new Schedule[kept.length];

                            for (Schedule shed : kept) {
                                guide[index++] = shed;
                            }
                        }

                        Log.i(TAG, "Size:" + guide.length);

                        try {
                            Vector<Schedule.Loader> v = callbacks.get(date);
                            if (v != null) {
                                for (Schedule.Loader l : v) {
                                    l.onLoad(guide);
                                }
                                callbacks.remove(date);
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Error:" + e.getMessage());
                            e.printStackTrace();

                        }
                    } catch (JsonSyntaxException | NumberFormatException e) {
                        // On a parse failure only this call's loader hears the error. Other
                        // waiters for the date stay queued in callbacks.
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onError(int code, Message message) {
                    // On a network failure all waiters for the date are removed and told, with the
                    // message passed on unchanged.
                    failScheduleWaiters(callbacks, date, code, message);
                }
            }, params);
        }
    }

    /**
     * Подготовка к отображению доступного пакета на канал
     *
     * @param ch          канал
     * @param archiveTime архив или потоковое вещание
     */
    public static void accessMessage(final int ch, final long archiveTime) {
        // Loads a fresh copy of the channel by number and runs the instance accessMessage on it. A
        // load failure is ignored without notice.
        Channel.one(ch, new LoaderOne() {
            @Override
            public void onLoad(Channel s) {
                s.accessMessage(archiveTime);
            }

            @Override
            public void onError(int httpCode, Message message) {
            }
        });
    }


    /**
     * Получение данных канала по идентификатору.
     *
     * @param id идентификатор канала к запросу.
     */
    public static void one(final long id, final Channel.LoaderOne loader) {
        // Requests channels/<id> with the back images included. A parse failure reaches the loader
        // as code -1 with a null message.
        Map<String, String> params = new HashMap<>();
        params.put("includes", "images.blackback,images.whiteback");
        DataSource.call(new String[]{"channels", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                try {
                    Channel res = gson.fromJson(response, Channel.class);
                    if (loader != null) loader.onLoad(res);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }


    /**
     * Callback for calls that return a single channel.
     */
    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel result);
    }

    /**
     * для гостя предлагаем регистрацию
     */
    public boolean startGuestPayment(final boolean archive) {
        // Applies only to a guest user and then returns true so the caller stops; for anyone else
        // it returns false at once. Any open dialog except an EpgDialog is dismissed, and a
        // register prompt follows after 500 ms.
        if (Users.user != null && Users.user.is_guest) {
            if (DialogTools.getAlertDialog() != null &&
                    (!(DialogTools.getAlertDialog() instanceof EpgDialog)))
                DialogTools.getAlertDialog().dismiss();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Metrics.event("guest_channel_register", id);
                    Metrics.page("guest_channel_register", id);
                    DialogTools.confirm2(WinTools.getString(R.string.enter_title), WinTools.getContext().getString(R.string.enter_message), WinTools.getString(R.string.enter_message_no), WinTools.getString(R.string.enter_message_ok), 2,
                            (dialog, select) -> {
                                Activity ac = DialogTools.getActivity();
                                if (ac instanceof EventsActivity) {
                                    ((EventsActivity) ac).restoreView();
                                }

                                // Choice 0 opens the login activity. It uses the class of the
                                // running instance when there is one, with quick-pay and
                                // phone-entry extras and a content URI that ends in this channel's
                                // id.
                                if (select == 0) { // запуск оплаты
                                    Metrics.event("guest_channel_register_start", id);

                                    Class<?> current = Login2Activity.class;
                                    if (Login2Activity.self != null) {
                                        current = Login2Activity.self.getClass();
                                    }

                                    Intent intent = new Intent(DialogTools.getActivity(), current);
                                    intent.putExtra("quickPay", true);
                                    intent.putExtra("enter_phone", true);
                                    intent.setAction("CHANNEL");
                                    intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + id));
                                    DialogTools.getActivity().startActivityForResult(intent, 100);
                                } else {
                                    // Declining after an archive request restarts this channel
                                    // live (archive time 0) as a user start.
                                    if (archive)
                                        Channel.this.playBack(0, true, true, true, null);
                                    Metrics.event("guest_channel_register_no", id);
                                }
                            });
                }
            }, 500);

            return true;
        } else return false;
    }


    /**
     * After 100 ms it opens the settings activity on page 202 in "quick" mode, with the chosen
     * packet combination as the "obj" extra, and waits for a result with request code 100.
     */
    private void startPayment(final QuickPackets ps) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent settings = new Intent(DialogTools.getActivity(), Settings2Activity.class);
                settings.putExtra("prefix", "quick");
                settings.putExtra("quickPay", true);
                settings.putExtra("page", 202);
                settings.putExtra("obj", ps);
                DialogTools.getActivity().startActivityForResult(settings, 100);
            }
        }, 100);
    }

    /**
     * Сообщение о доступе к каналу по архиву или потоку времени.
     * передача сообщения
     *
     * @param archiveTime время архива для перехода
     */
    public void accessMessage(final long archiveTime) {
        // Fetches the channel again so that the server's current access_error is used. If one is
        // present it is shown as an alert and nothing else happens. A fetch error falls through to
        // the purchase flow.
        Channel.one(this.id, new LoaderOne() {
            @Override
            public void onLoad(Channel ch) {
                if (ch.accessError == null) Channel.this.accessMessageInner(archiveTime);
                else
                    DialogTools.alert(WinTools.getString(R.string.new_packets_empty_title), ch.accessError, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Metrics.backPage(0l);
                        }
                    });
            }

            @Override
            public void onError(int httpCode, Message message) {
                Channel.this.accessMessageInner(archiveTime);
            }
        });
    }

    /**
     * разрешение доступа к каналу по архиву или потоку времени.
     * запускаем окно выбора пакета.
     *
     * @param archiveTime время архива для перехода
     */
    public void accessMessageInner(final long archiveTime) {
        // Guests always go to the register prompt instead of the packet list.
        if (startGuestPayment(archiveTime != 0))
            return;

        if (archiveTime != 0) {
            // An archive request first needs some archive depth. When this object reports none,
            // DataMain's copy is checked for a non-zero real_archived_days.
            int days = archived_days;
            if (days == 0) {
                Channel ch = DataMain.instance().get(this.id);
                if (ch != null && ch.real_archived_days != 0) {
                    days = ch.real_archived_days;
                }
            }
            // With no archive depth and a current activity, the user is asked instead. Choice 0
            // navigates to the channel's page through Destination. Without an activity the flow
            // continues to the packet list.
            if (days == 0) {
                Activity ac = WinTools.CurrentActivity();
                if (ac != null) {
                    String title = WinTools.CurrentActivity().getResources().getString(R.string.new_packets_archive, this.name);
                    String message = WinTools.getContext().getString(R.string.no_archive_start);

                    DialogTools.confirm(this.name, message, ac.getString(R.string.NO), ac.getString(R.string.YES),
                            (dialog, which) -> {
                                if (which == 0) {
                                    EventsActivity context = (EventsActivity) WinTools.getActivity();
                                    if (context != null) {
                                        new Destination(id, "channel", 0).run(Destination.baseFragment);
                                    }
                                }
                            });
                    return;
                }
            }
        }

        // Blocks a second packet dialog while one is loading or open. Each exit path clears the
        // flag, and a response also clears it after a 1 s delay.
        if (quickPacketsStart) return;

        quickPacketsStart = true;

        Metrics.event("selectChannelPacket", this.id);
        quickPackets(archiveTime, new QuickPackets.Loader() {
            @Override
            public void onLoad(QuickPackets[] list) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        quickPacketsStart = false;
                    }
                }, 1000);

                String title = WinTools.getContext().getResources().getString(R.string.new_packets, name);

                // A null or empty packet list means the channel cannot be bought. An alert is
                // shown and the flag is cleared at once.
                if (list == null || list.length == 0) {

                    Metrics.event("NoTariff", Channel.this.id);

                    String message = WinTools.getContext().getResources().getString(R.string.new_packets_empty, name);
                    Metrics.page("no_tarif_page", Channel.this.id);
                    DialogTools.alert(WinTools.getString(R.string.new_packets_empty_title), message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Metrics.backPage(0l);
                        }
                    });

                    quickPacketsStart = false;
                    return;
                }

                try {
                    // An archive request changes the dialog title to the archive wording and logs
                    // a different metrics event.
                    if (archiveTime != 0) {
                        Metrics.event("quick_packets_arhive", Channel.this.id);
                        title = WinTools.getContext().getString(R.string.new_packets_archive, name);
                    } else {
                        Metrics.event("quick_packets_live", Channel.this.id);

                    }

                    DialogTools.selectPacket(Channel.this, title,
                            WinTools.getContext().getResources().getString(R.string.new_packets_description), list,
                            (dialog, select) -> {
                                quickPacketsStart = false;
                                // When both parental-control preferences are on, the user must
                                // enter the account's parental_code before payment. A wrong code
                                // gives an error and a toast, and payment starts from onHide.
                                if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                                        GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {

                                    NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                                        @Override
                                        public boolean onSubmit(String value) {
                                            if (Users.user == null) return false;
                                            boolean res = value.equals(Users.user.parental_code);
                                            if (!res) {
                                                GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                                Toasty.error(WinTools.getContext(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                            }
                                            return res;
                                        }

                                        @Override
                                        public void onHide() {
                                            quickPacketsStart = false;
                                            startPayment(list[select]);
                                        }
                                    });
                                } else {
                                    quickPacketsStart = false;
                                    startPayment(list[select]);
                                }
                            },
                            (dialog, select) -> {

                                quickPacketsStart = false;
                                Metrics.backPage(0l);

                                if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null) {
                                    PlayActivity pl = ((PlayActivity)WinTools.getActivity());
                                    if (pl.getEpgDialog() != null && pl.getEpgDialog().isShowing()) {
                                         if (archiveTime != 0) {
                                            Channel.this.playBack(0, true, true, true, null);
                                        }
                                    } else {
                                        WinTools.CurrentActivity().finish();
                                    }

                                } else if (archiveTime != 0 && !(WinTools.getActivity() instanceof PlayActivity)) {
                                    Channel.this.playBack(0, true, true, true, null);
                                }
                            });

                    // The same fallback is attached to the dialog's cancel event, so backing out
                    // of the dialog behaves like its cancel choice.
                    if (DialogTools.getAlertDialog() != null) {
                        DialogTools.getAlertDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Metrics.backPage(0l);
                                if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null) {
                                    PlayActivity pl = ((PlayActivity)WinTools.getActivity());
                                    if (pl.getEpgDialog() != null &&
                                            pl.getEpgDialog().isShowing()) {
                                        if (archiveTime != 0) {
                                            Channel.this.playBack(0, true, true, true, null);
                                        }
                                    } else {
                                        WinTools.CurrentActivity().finish();
                                    }

                                } else if (archiveTime != 0 && !(WinTools.CurrentActivity() instanceof PlayActivity)) {
                                    Channel.this.playBack(0, true, true, true, null);
                                }
                            }
                        });
                    }
                } catch (WindowManager.BadTokenException exception) {
                    exception.printStackTrace();
                    quickPacketsStart = false;
                }
            }

            @Override
            public void onError(int code, Message message) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        quickPacketsStart = false;
                    }
                }, 1000);
            }
        });
    }

    protected boolean quickPacketsStart = false;

    /**
     * Список срочно доступных пакетов для покупки
     *
     * @param archiveTime время в архиве для быстрой подсказки
     * @param loader      полученные данные.
     */
    public void quickPackets(final long archiveTime, final QuickPackets.Loader loader) {
        // A timestamp of 0 asks for packets that open live viewing. Any other value asks about
        // that archive moment.
        HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(archiveTime));

        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                try {
                    QuickPackets[] res = gson.fromJson(response, QuickPackets[].class);
                    // The server ids are replaced with array positions 0..n-1, so getId matches
                    // each combination's index in the list.
                    for (int i = 0; i < res.length; i++) {
                        res[i].id = i;
                    }
                    if (loader != null) loader.onLoad(res);
                } catch (JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, params);
    }

    /**
     * One combination of packets that can be bought together, with its total price.
     */
    public static class QuickPackets extends DataObject {
        @SerializedName("id")
        public int id;

        @SerializedName("packets")
        public Packet[] packets;

        @SerializedName("total_price")
        public float totalPrice;

        @Override
        public long getId() {
            return id;
        }

        /**
         * возвращает список идентификаторов пакетов в текстовом представлении.
         */
        public String getIds() {
            // Joins the ids with a leading underscore each. Packets 5 and 9 give "_5_9", and an
            // empty array gives "".
            String res = "";
            for (Packet p : this.packets) {
                res += "_" + p.id;
            }
            return res;
        }

        /**
         * Возвращает Наименование пакетов выбора.
         */
        @Override
        public String toString() {
            return getTitle();
        }

        /**
         * Получение наименования пакетов выбора.
         *
         * @return наименование пакетов выбора.
         */
        public String getTitle() {
            // Names are joined with " + ", for example "A + B". The separator is added only after
            // the first name.
            StringBuilder res = new StringBuilder();
            for (Packet p : this.packets) {
                if (res.length() > 0) res.append(" + ");
                res.append(p.name);
            }
            return res.toString();
        }

        /**
         * Получение описания пакетов выбора.
         *
         * @return описание пакетов выбора.
         */
        public String getDescription() {
            // Builds an HTML fragment: each packet's name underlined in white, then " - " and its
            // description, with ".<br/><br/>" between packets.
            StringBuilder res = new StringBuilder();
            for (Packet p : this.packets) {
                if (res.length() > 0) res.append(".<br/><br/>");
                res.append("<u><font color=\"#ffffff\">").append(p.name).append("</font></u> - ").append(p.description);
            }
            return res.toString();
        }

        /**
         * Callback for the packet-combination list.
         */
        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(QuickPackets[] result);
        }
    }

    /**
     * Channels rated under 18 always pass. Older ratings pass only while AgeTime.notAccess() is
     * false.
     */
    private boolean ageAccess() {
        return age < 18 || !AgeTime.notAccess();
    }

    /**
     * Lets callers outside this class release the playBack guard.
     */
    public void fixStartPlay() {
        startPlay = false;
    }

    /**
     * Функция, запускающая воспроизведение
     *
     * @param archiveTime время архива начальное
     * @param guideLive   флаг, воспроизвадить ли прямой эфир
     * @param clear       надо ли убрать превью канала
     * @param userStrart  запуск этот пользователем или нет.
     */
    public boolean playBack(final long archiveTime, final boolean guideLive, boolean clear, final boolean userStrart, final Runnable startPlayback) {

        // The checks run in a fixed order: re-entry guard, access, blackout, then age. After they
        // pass, the choice is recorded, the stream is requested, and the stream goes to ads or
        // straight to playback.
        Log.i(TAG, "startPlay:" + startPlay);

        // Returns false while another start is in progress, so repeated key presses do not start
        // two streams.
        if (startPlay) return false;
        startPlay = true;

        // Without access, the requested destination is saved on the activity and the purchase flow
        // opens after 100 ms. The guard is cleared before returning false.
        if (!access(archiveTime)) {
            Log.i(TAG, "channel:" + id + " no access");
            EventsHandler activity = WinTools.getActivity();
            if (activity != null) activity.setDestination(new Destination(id, "playChannel", archiveTime));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Channel.this.accessMessage(archiveTime);
                }
            }, 100);

            startPlay = false;
            return false;
        }

        // The blackout flag is reset and then checked with the time in milliseconds. An active
        // blackout ends the call with true.
        BlackOut.setIsBlackOut(false);

        if (BlackOut.checkBlackOut(archiveTime * 1000)) {
            startPlay = false;
            return true; // действует блокировка вещания, дальше не идём
        }

        bPlaybackGuideLive = guideLive;

        // When the age check fails, a PIN dialog opens and the guard is cleared. A correct
        // parental_code records the access time and calls playBack again with the same arguments.
        if (!ageAccess()) {
            NumbersDialog.run(WinTools.getActivity(), WinTools.CurrentActivity().getString(R.string.parent_control), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String value) {
                    boolean res = value.equals(Users.user.parental_code);
                    if (!res) {
                        GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                        Toasty.error(WinTools.CurrentActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    } else {
                        AgeTime.setAccessTime();
                        Channel.this.playBack(archiveTime, guideLive, clear, userStrart, startPlayback);
                    }
                    return res;
                }

                @Override
                public void onHide() {
                }
            });

            startPlay = false;
            return false; // кидаем окно с паролем
        }

        // The preview is hidden only when asked, while "startPlay" is always sent.
        if (clear)
            GlobalVar.GlobalVars().action("hidePreview", 0);

        GlobalVar.GlobalVars().action("startPlay", 1);

        // The channel is recorded as current in DataMain, stored as the last channel both per
        // profile and globally, and sent as a "channel" action.
        DataMain.instance().setChannel(id);
        if (Profiles.current != null)
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + Profiles.current.id, id);
        GlobalVar.GlobalVars().setPrefInt("last_channel", id);

        GlobalVar.GlobalVars().action("channel", id);

        // When TimeFunc.checkNow accepts archiveTime + 30, the request is switched to live (ts 0)
        // and a toast says the archive is not available.
        long ts = archiveTime;
        if (archiveTime != 0 && TimeFunc.checkNow(archiveTime + 30)) ts = 0;

        if (archiveTime != 0 && ts == 0) {
            Toasty.info(WinTools.getContext(), R.string.no_archive_access, Toast.LENGTH_SHORT).show();
        }

        Log.i(TAG, "ts=  checkNow:" + (archiveTime == 0 || TimeFunc.checkNow(archiveTime + 30)) + " ts=" + ts);

        // Recommended channels are cleared so they are loaded again for the new channel.
        Users.channelsRecommendedList = null;
        final long lastSeek = ts;
        Log.i(TAG, "playback live:" + lastSeek);
        Channel.current = this;
        getStream(true, lastSeek, new Channel.Stream.LoaderOne() {
            @Override
            public void onError(int code, Message message) {
                startPlay = false;

                if (message != null) {
                    // A 403 with error_code "Subscription_needed" opens the purchase flow for the
                    // same moment. Any other 403 shows its message, and closes the player when
                    // nothing is playing.
                    if (code == 403) {
                        if ("Subscription_needed".equals(message.error_code)) {
                            Metrics.event("subscription_needed", Channel.this.id);
                            Channel.accessMessage(Channel.this.id, lastSeek);
                        } else
                            DialogTools.alert(WinTools.getString(R.string.title_error), message.error.message, (dialog, which) -> {
                                if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null) {
                                    WinTools.CurrentActivity().finish();
                                }
                            });
                        return;
                    } else
                        GlobalVar.GlobalVars().error(message, 2);
                }
                startPlay = false;
            }

            @Override
            public void onLoad(Channel.Stream s) {
                long progress = lastSeek;

                // A stream without a chosen URL is reported as a playback error and nothing is
                // started.
                if (s.url == null) {
                    GlobalVar.GlobalVars().error(new Message(
                            WinTools.getContext().getResources().getString(R.string.error_playback_url)), 4);
                    startPlay = false;
                    return;
                }

                // Live starts update the channel rating, and archive starts send "progress" in
                // milliseconds.
                if (lastSeek == 0)
                    FabricWrapper.ratingChannel(Channel.this);
                if (archiveTime != 0)
                    GlobalVar.GlobalVars().action("progress", archiveTime * 1000);
                Channel.Stream.current = s;
                bPlaybackLive = (archiveTime == 0);
                Log.i(TAG, "playUrl:" + progress);
                long program_id = 0;
                // For live-from-guide starts, the current guide programme id is passed on for
                // metrics and ads.
                if (guideLive && DataMain.instance().getGuide() != null)
                    program_id = DataMain.instance().getGuide().program.getId();
                Channel.current = Channel.this;

                // Only starts made by the user may show ads. Other starts clear the stream's ad
                // links before they are published.
                if (!userStrart)
                    s.adLinks = null;

                AdLinks.setCurrent(s.adLinks);

                // The guard is cleared before startPlayback runs, so that callback may start
                // playback again.
                startPlay = false;

                if (startPlayback != null) {
                    startPlayback.run();
                }

                // реклама включена в конфигурации, есть ссылки и подошло время показа
                if (WinTools.getContext().getResources().getBoolean(R.bool.advertising) && s.adLinks != null && AdManager.advertisingTime(s.adLinks.period)) {
                    Log.i(TAG, "period:" + s.adLinks.period);
                    Log.i(TAG, "allow_disable:" + s.adLinks.allow_disable);
                    Log.i(TAG, "AdPlayActivity start - call");

                    AdStarter.instance(WinTools.getActivity()).play(Channel.this, s, lastSeek, program_id);
                } else {
                    Log.i(TAG, "playback adv skip: " + AdManager.getLastTimeAdvertising() + " userStrart:" + userStrart);
                    Channel.this.playbackStream(s, lastSeek, program_id, userStrart, AdManager.AdvertisingStatus.none);
                }
            }
        });
        return true;
    }

    /**
     * Запуск потока
     */
    public void playbackStream(final Channel.Stream stream, final long archiveTime, long program_id, boolean userStart, AdManager.AdvertisingStatus flag) {
        // Reports the playback to metrics, with stat id "0" when the stream carries no stat.
        Metrics.playback(this.getId(), archiveTime, program_id, userStart ? 1 : 0, stream.stat == null ? "0" : stream.stat.id);
        Channel.current = Channel.this;
        Log.i(TAG, "playbackStream");

        // The flag decides what happens next. skip only shows the EPG after 100 ms. empty sends
        // "playUrl" at once. Any other value sends it after 500 ms, and only when the current
        // activity is the player.
        if (flag == AdManager.AdvertisingStatus.skip) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Channel.current = Channel.this;
                    GlobalVar.GlobalVars().action("showEPG", 0);
                }
            }, 100);
        } else if (flag != AdManager.AdvertisingStatus.empty) {
            if (WinTools.getActivity() != null && WinTools.getActivity().isPlayActivity()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Channel.current = Channel.this;
                        GlobalVar.GlobalVars().action("playUrl", archiveTime, stream);
                    }
                }, 500);
            }
        } else
            GlobalVar.GlobalVars().action("playUrl", archiveTime, stream);

        startPlay = false;
    }

    /**
     * Gson maps the server's stream response onto this. getStream or playHLS then sets url.
     */
    public static class Stream extends DataObject {
        /**
         * Set by playBack when a stream with a URL has been received.
         */
        public static Stream current;

        @SerializedName("history")
        public History history;

        @SerializedName("img")
        public String img;

        @SerializedName("hls")
        public String hls;

        @SerializedName("hls_mbr")
        public String hls_mbr;

        /**
         * The http and local variants are read only through getStream's URL choice.
         */
        @SerializedName("http")
        String http;

        @SerializedName("http_low")
        String http_low;

        @SerializedName("local")
        String local;

        @SerializedName("local_low")
        String local_low;

        @SerializedName("stat")
        public Stat stat;

        @SerializedName("trackers")
        public Tracker[] trackers;

        @SerializedName("ad")
        public AdLinks adLinks;

        /* выбранный адрес потока для воспроизведения. */
        public String url;

        @SerializedName("type")
        public String type;

        /**
         * передаёт установку типа потока
         * сохраняет в настройки
         * его стоит применять к плееру.
         *
         * @param id тип потока
         */
        public static void setStreamType(long id) {
            // If the id is already selected and a positive value is stored, the list is only
            // looked up again. Otherwise the id is stored and settings are sent through
            // Auth.updateSettings.
            if (streamType().id == id && GlobalVar.GlobalVars().getPrefInt("stream_type", 0) > 0) {
                streamType();//поиск в списке, чтоб обновить от слов названия
                return;
            }

            GlobalVar.GlobalVars().setPrefInt("stream_type", (int) id);
            Auth.updateSettings();
            streamType(); //поиск в списке, чтоб обновить от слов названия
        }

        /**
         * Stores the id of the type whose key equals name. An unknown name leaves the preference
         * unchanged.
         */
        public static void parseStreamType(String name) {
            for (StreamType st : StreamType.getList()) {
                if (st.key.equals(name)) {
                    GlobalVar.GlobalVars().setPrefInt("stream_type", st.id);
                    break;
                }
            }
        }

        /**
         * Список всех типов потока по умолчанию:
         * <ul>
         * <li> 1 HLS</li>
         * <li> 2 Сжатое потоковое вещание(UDP)</li>
         * <li> 3 Потоковое вещание(UDP)</li>
         * </ul>
         *
         * @return текущий тип потока.
         */
        public static StreamType streamType() {
            // The stored id defaults to 1. An id not in the list falls back to list[0], which is
            // the id-3 "local" entry in the default list.
            int id = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            for (StreamType st : StreamType.getList()) {
                if (st.getId() == id) return st;
            }
            return StreamType.list[0];
        }

        /**
         * Returns the params of the first tracker whose type equals key. It returns null when
         * there are no trackers or none matches.
         */
        public Map<String, String> getTrackerParams(String key) {
            if (trackers == null || trackers.length <= 0) {
                return null;
            }
            for (Tracker t : trackers) {
                if (t.trackerType.equals(key)) {
                    return t.params;
                }
            }
            return null;
        }

        /**
         * lastTimeCall is static, so the 15 s limit covers every Stream instance together.
         * lastPatchTime is kept per stream.
         */
        static long lastTimeCall = 0;
        private long lastPatchTime = 0;

        /**
         * Отправка длительности просмотра в статистику.
         * Вызовы чаще, чем раз в 15 секунд, пропускаются.
         *
         * @param loader механизм ответа.
         */
        public void patch(final Long duration, final LoaderOne loader) {
            // Durations under 30, or a stream without stat, are dropped without calling the
            // loader.
            if (stat == null) return;
            if (duration < 30) return;

            try {
                // The duration is recorded before the 15 s check, so a skipped value is not sent
                // later. For example, 30 at t0 is sent, 40 at t0+10 s is skipped, and 50 at t0+20
                // s is sent.
                if (lastPatchTime == duration) return;
                lastPatchTime = duration;

                long t = System.currentTimeMillis();
                if (t - lastTimeCall < 15 * 1000) {
                    Log.i(TAG, "Stream patch:" + duration + " date lastTimeCall: " + TimeFunc.fullDate().format(t) + " skip");
                    // игномируем
                    return;
                }
                lastTimeCall = t;

                Map<String, String> params = new HashMap<>();
                params.put("duration", String.valueOf(duration));

                // Sends PATCH users/self/stat/<stat id>, passing the same duration map as both
                // parameter arguments.
                DataSource.patch(new String[]{"users", "self", "stat", stat.id}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String response) {
                        try {
                            Gson gson = new Gson();
                            Stream s = gson.fromJson(response, Stream.class);
                            loader.onLoad(s);
                        } catch (OutOfMemoryError | IllegalStateException | JsonSyntaxException e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        loader.onError(code, message);
                    }
                }, params, params);
            } catch (JsonSyntaxException e) {
                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
            } catch (OutOfMemoryError e) {
                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
            }
        }

        /**
         * Holds the id of the server's viewing-statistics record for this stream.
         */
        public static class Stat extends DataObject {
            @SerializedName("id")
            public String id;
        }

        /**
         * One selectable stream kind. key names the response field getStream reads, and name,
         * humanName and description are display strings or resource ids.
         */
        public static class StreamType extends DataObject {
            /**
             * Holds either the built-in list or a list given to setList.
             */
            static StreamType[] list = null;
            @SerializedName("id")
            final int id;

            @SerializedName("description")
            final int description;

            @SerializedName("key")
            public final String key;
            @SerializedName("name")
            public final String name;

            @SerializedName("humanName")
            public final int humanName;

            @Override
            public long getId() {
                return id;
            }

            public StreamType(int id, final String name, final String key, int humanName, int description) {
                this.humanName = humanName;
                this.id = id;
                this.key = key;
                this.name = name;
                this.description = description;
            }

            static boolean bInitList = false;

            /**
             * A list given here is never replaced by the built-in defaults.
             */
            public static void setList(StreamType[] list2) {
                bInitList = true;
                list = list2;
            }

            /**
             * The defaults are rebuilt on every call until an activity exists, and are then kept.
             * The order is id 3, 2, 1.
             */
            public static StreamType[] getList() {
                if (!bInitList) {
                    list = new StreamType[]{
                            new StreamType(3, WinTools.getString(R.string.stream_udp), "local", R.string.stream_udp_humanName, R.string.stream_udp_description),
                            new StreamType(2, WinTools.getString(R.string.stream_udp_compress), "local_low", R.string.stream_udp_compress_humanName, R.string.stream_udp_compress_description),
                            new StreamType(1, WinTools.getString(R.string.stream_hls), "hls", R.string.stream_hls_humanName, R.string.stream_hls_description)
                    };
                    if (WinTools.getActivity() != null) bInitList = true;
                }
                return StreamType.list;
            }

            /**
             * Returns the stored id itself, defaulting to 1, without checking it against the list.
             */
            public static int cutrrent() {
                return GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
            }

            public static StreamType current() {
                return get(GlobalVar.GlobalVars().getPrefInt("stream_type", 1));
            }

            /**
             * Получение типа потока по идентификатору.
             */
            public static StreamType get(int id) {
                // An unknown id falls back to the first list entry, the same rule streamType uses.
                for (StreamType st : getList()) {
                    if (st.getId() == id) return st;
                }
                return StreamType.list[0];
            }

            /**
             * Moves to the entry after the stored id, wrapping around. first starts as the last
             * entry's id. In the default order 3, 2, 1: id 1 gives 3, id 3 gives 2, id 2 gives 1,
             * and an unknown id gives 3.
             */
            public static int next_value() {
                int id = GlobalVar.GlobalVars().getPrefInt("stream_type", 1);
                StreamType[] list = getList();
                int first = StreamType.list[list.length - 1].id;
                int res = StreamType.list[0].id;
                for (StreamType st : list) {
                    if (id == first) {
                        res = st.id;
                        break;
                    }
                    first = st.id;
                }
                // The new id is saved through setStreamType, so the server settings are updated as
                // well.
                Channel.Stream.setStreamType(res);
                return res;
            }
        }

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(Stream result);
        }
    }

    /**
     * Запуск воспроизведения по текущему каналу
     *
     * @param history    флаг history запроса
     * @param milisecond время начала в архиве,
     *                   при 0 запускается прямой эфир
     * @param loader     механизм ответов.
     */
    private void getStream(final boolean history, long milisecond, final Stream.LoaderOne loader) {
        // The request number is taken first so a late retry can tell whether it is stale. The live
        // flag and the channel preference are updated before the server answers.
        final int request = ++streamRequest;
        startingPlayback = true;
        GlobalVar.stat(id, name);
        bPlaybackLive = milisecond == 0;
        GlobalVar.GlobalVars().setPrefInt("channel", id);

        Map<String, String> params = new HashMap<>();

        // ts is sent only when positive, and its absence means live. playBack passes its archive
        // time here.
        if (milisecond > 0)
            params.put("ts", String.valueOf(milisecond));
        params.put("history", String.valueOf(history));
        params.put("type", Stream.streamType().key);

        // The current player is stopped and a new one is created before the request is sent.
        GlobalVar.GlobalVars().action("stop", 0);

        GlobalVar.GlobalVars().action("createPlayer", 0);

        Channel.current = this;

        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {

                    Gson gson = new Gson();
                    Stream res = gson.fromJson(response, Stream.class);

                    // An empty response is reported with code 0 and an empty message, without a
                    // retry.
                    if (res == null) {
                        if (loader != null)
                            loader.onError(0, new Message(new Message.Error("")));
                        return;
                    }

                    // In hls mode the multi-bitrate address replaces the plain one when the server
                    // sends it.
                    if (Stream.streamType().key.equals("hls") && res.hls_mbr != null) {
                        res.hls = res.hls_mbr;
                    }

                    // The URL is chosen in order: first by the stored type, then http overrides
                    // it, then http_low overrides both. hls is used last if nothing was found. For
                    // example, type "local" with only hls present ends with hls.
                    switch(Stream.streamType().key) {
                        case "hls":{
                            res.url = res.hls;
                        } break;
                        case "local":{
                            res.url = res.local;
                        } break;
                        case "local_low":{
                            res.url = res.local_low;
                        } break;
                    }

                    if (res.http != null) res.url = res.http;
                    if (res.http_low != null) res.url = res.http_low;   // аварийный вариант

                    if (res.url == null && res.hls != null)
                        res.url = res.hls;  // аварийный вариант

                    // The loader here is not checked for null. Tracker parameters go to TNSCounter
                    // after playback has been handed off, and they are marked live when no time
                    // was given.
                    loader.onLoad(res);

                    TNSCounter.setParams(res.getTrackerParams("tns"), milisecond == 0);
                } catch (JsonSyntaxException | OutOfMemoryError | NullPointerException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                // The loader hears about every failed attempt. On code 0 or 504 the same request
                // is repeated after 5 s with the same arguments, unless a newer stream request
                // has started since.
                loader.onError(code, message);

                if (code == 0 || code == 504) {
                    new Handler().postDelayed(() -> {
                        if (request == streamRequest)
                            Channel.this.getStream(history, milisecond, loader);
                    }, 5000);
                }
            }
        }, params);
    }

    /**
     * Always asks for hls with no retry. It does not touch streamRequest, the player actions or
     * the shared state.
     */
    public void playHLS(final boolean history, long milisecond, final Stream.LoaderOne loader) {
        Map<String, String> params = new HashMap<>();

        if (milisecond > 0)
            params.put("ts", String.valueOf(milisecond));
        params.put("history", String.valueOf(history));
        params.put("type", "hls");

        DataSource.call(new String[]{"channels", String.valueOf(this.id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                Stream res;
                try {
                    res = gson.fromJson(response, Stream.class);
                } catch (JsonSyntaxException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (res == null) {
                    loader.onError(0, new Message(new Message.Error("")));
                    return;
                }
                res.url = res.hls;
                loader.onLoad(res);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Time 0 (live) is always allowed, and a time at or after now is not. A past time must be at
     * least 10 s after the archive start. With archived_days 2, a time 172795 s ago has df 5 and
     * is refused.
     */
    public boolean NotAvailable(long timestamp) {
        if (timestamp == 0) return false;
        Log.i(TAG, "NotAvailable: timestamp" +
                TimeFunc.fullDate().format(timestamp * 1000));
        Log.i(TAG, "NotAvailable:" + TimeFunc.fullDate().format(System.currentTimeMillis()));
        if (timestamp >= System.currentTimeMillis() / 1000)
            return true;

        long now = System.currentTimeMillis() / 1000 - (this.archived_days * 24 * 3600);
        Log.i(TAG, "NotAvailable: " + TimeFunc.fullDate().format(now * 1000));
        long df = timestamp - now;
        Log.i(TAG, "NotAvailable: df:" + df);
        return df < 10;
    }

    /**
     * Uses the real archive depth and borrows archived_days when that is 0. Unlike NotAvailable,
     * the boundary is 0 s and the current second itself is allowed.
     */
    public boolean NotAvailableReal(long timestamp) {
        try {
            if (timestamp > System.currentTimeMillis() / 1000) return true;

            // The copy is written back into the field, so later checks on this object keep the
            // borrowed depth.
            if (this.real_archived_days == 0 && this.archived_days > 0)
                this.real_archived_days = this.archived_days;

            long now = System.currentTimeMillis() / 1000 - (this.real_archived_days * 24 * 3600);
            long df = timestamp - now;
            return df < 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The server's explanation of why the channel cannot be watched. accessMessage shows it
     * instead of offering packets.
     */
    @SerializedName("access_error")
    public String accessError;

    /**
     * Holds the cover backgrounds. getDark and getLight fall back to images when dark_bg or
     * light_bg is missing.
     */
    public static class Cover extends DataObject {
        @SerializedName("dark_bg")
        String dark_bg;

        @SerializedName("light_bg")
        String light_bg;

        @SerializedName("bg")
        public String bg;

        @SerializedName("color_bg")
        public String color_bg;
    }

    /**
     * One measurement tracker. getTrackerParams finds it by trackerType, and its params are passed
     * to TNSCounter for "tns".
     */
    public static class Tracker extends DataObject {
        @SerializedName("tracker_type")
        public String trackerType;

        @SerializedName("params")
        public Map<String, String> params;
    }

    public static class ChannelsLink {
        final int channel_id;
        final int channels[];
        /**
         * Each entry pairs channel_id with an array of channel ids, and the table is built once
         * when the class loads.
         */
        static final ChannelsLink[] channelsLinks = {
                new ChannelsLink(3929, new int[]{1, 40, 143, 701, 731, 751, 3431, 3458, 3567, 3621, 3821, 3902, 3931}),
                new ChannelsLink(2, new int[]{57, 162, 702, 732, 752, 3432, 3459, 3507, 3573, 3622, 3672, 3752, 3932}),
                new ChannelsLink(3948, new int[]{3, 5, 52, 703, 733, 3433, 3580, 3623, 3673, 3823, 3933, 3978}),
                new ChannelsLink(4, new int[]{155, 704, 734, 754, 3434, 3449, 3463, 3505, 3624, 3674, 3824, 3934}),
                new ChannelsLink(169, new int[]{5, 218, 382, 705, 735, 755, 3435, 3625, 3677, 3825, 3980}),
                new ChannelsLink(59, new int[]{6, 174, 706, 736, 756, 3826, 3935, 3981}),
                new ChannelsLink(49, new int[]{7, 166, 707, 737, 3436, 3574, 3626, 3680, 3753, 3936}),
                new ChannelsLink(40, new int[]{8, 217, 708, 758, 3828, 10040}),
                new ChannelsLink(199, new int[]{9, 384, 709}), new ChannelsLink(3, new int[]{10, 710, 740, 760, 3564, 3627, 3679, 3830, 3937, 10003}),
                new ChannelsLink(7, new int[]{11, 200, 711, 741, 761, 3420, 3628, 3831, 3938}),
                new ChannelsLink(60, new int[]{12, 116}),
                new ChannelsLink(10008, new int[]{8, 13, 312, 713, 743, 763, 3418, 3437, 3460, 3629, 3833, 3939}),
                new ChannelsLink(10115, new int[]{14, 115, 248, 714, 744, 764, 3438, 3575, 3630, 3940}),
                new ChannelsLink(3947, new int[]{15, 66, 715, 745, 765, 3439, 3576, 3631, 3941, 3971}),
                new ChannelsLink(3570, new int[]{9, 387, 716, 746, 766, 3440, 3565, 3632, 3836, 3942}),
                new ChannelsLink(170, new int[]{17, 20, 717, 747, 767, 3441, 3577, 3633, 3943}),
                new ChannelsLink(118, new int[]{18, 718, 748, 768, 3578, 3682, 3944, 3989}),
                new ChannelsLink(3946, new int[]{6, 719, 749, 769, 3419, 3442, 3566, 3579, 3634, 3945, 3990}),
                new ChannelsLink(10, new int[]{20, 3840, 3991, 10010})};

        ChannelsLink(int channel_id, int[] channels) {
            this.channel_id = channel_id;
            this.channels = channels;
        }

        /**
         * Заменяет id канала на id канала из каталога, для которого он указан родительским
         *
         * @param id идентификатор канала
         * @return реально доступный идентификатор
         */
        public static int fix(int id) {
            // Returns the id of the first catalog channel whose parent_id equals id, counting the
            // favorites slot at index 0. Without catalogs or a match, id comes back unchanged.
            // Since parent_id defaults to 0, fix(0) returns the first channel that has no parent
            // set.
            Categorie[] categories = DataMain.instance().getCatalogs();
            if (categories != null) {
                for (Categorie cat : categories) {
                    for (Channel ch : cat.channels) {
                        if (id == ch.parent_id) return ch.id;
                    }
                }
            }
            return id;
        }
    }
}
