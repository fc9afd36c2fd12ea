/*
 * Holds one video-on-demand title parsed by Gson from API JSON, with static loaders that call
 * DataSource endpoints and keep their results in static fields: both source lists, the filters,
 * and a recommended list cached for 60 seconds. For playback, one() loads a Video and init() links
 * each episode back to it. Then stream() or Episode.one() requests a stream, picks its URL by a
 * fallback order, and the Stream's patch and patchStat report progress. A 403
 * "Subscription_needed" reply leads to accessMessage, which asks a guest to register or offers the
 * source's quick-sale packets and opens payment.
 */
package ag.a24h.api.models;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.drm.DRMData;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.api.models.system.Genre;
import ag.a24h.api.models.system.Image;
import ag.a24h.api.models.system.Play;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.MetricsPlayback;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

/**
 * A VOD title as returned by the "videos" endpoints; fields are filled by Gson through their
 * SerializedName keys, so renaming a key breaks parsing silently, leaving the field at its
 * default.
 */
public class Video extends Play {
    private static final String TAG = Video.class.getSimpleName();
    /**
     * Time in milliseconds of the last successful recommended() load; together with allVideo it
     * decides whether the cached list is still fresh.
     */
    private static long updateTime;

    @SerializedName("title") public String name;
    @SerializedName("original")  public String original;
    @SerializedName("short") public String shortDescription;
    @SerializedName("age") public int age;
    @SerializedName("sport") public String sport;
    @SerializedName("rating") public float rating;
    @SerializedName("rating_imdb") public float ratingIMDB;
    @SerializedName("rating_kinopoisk") public float ratingKinopoisk;
    @SerializedName("year") public String year;
    @SerializedName("genres") public Genre[] genres;
    @SerializedName("countries") public Countrie[] countries;
    @SerializedName("img") public Image[] img;
    /**
     * The provider of this title; accessMessage() asks it for quick-sale packets, and init()
     * copies it into every episode.
     */
    @SerializedName("source") public Source source;
    /**
     * Non-null when the title is in the user's favorites; toggleFavorite() uses its presence to
     * choose between deleting and adding.
     */
    @SerializedName("favorite") public Favorite favorite;
    /**
     * Episodes of a series; seasons(), get() and init() all walk this array.
     */
    @SerializedName("episodes") public Episode[] episodes;
    @SerializedName("video_streams") public StreamDescription[] video_streams;
    /**
     * Audio track descriptions; Episode.one() scans them for an English track when the use_eng_vod
     * resource flag is on.
     */
    @SerializedName("audio_streams") private StreamDescription[] audio_streams;

    /**
     * A content provider of videos, filled from "videos/sources" or "users/self/videos"; its id is
     * what getSource() and notExist() compare against.
     */
    public static class Source extends DataObject {
        @SerializedName("id") public int id;
        @SerializedName("title") public String name;
        @SerializedName("images") public Image[] images;
        @SerializedName("img") public String img;

        /**
         * Returns the src of the first image whose type equals the given one; images with a null
         * type are skipped, and if nothing matches the first image's src is used, so a non-empty
         * list always yields a value. An empty or missing list gives "".
         */
        public String getImageType(String type) {
            Image[] list = images;
            if (list == null || list.length == 0)
                return "";
            String img = null;
            for(Image item : list) {
                // The img == null test keeps the first match: once set, later images of the same
                // type are ignored.
                if ( item.type != null && img == null &&
                        item.type.equals(type))
                    img = item.src;
            }
            return (img == null) ? images[0].src : img;
        }

        public interface Loader extends ResponseObject.LoaderResult { void onLoad(Source[] item); }

        public long getId() {
            return id;
        }
        /**
         * Requests "videos/sources/<id>/quick_sales_packets" and hands the parsed packets to the
         * loader; parse failures are reported as code -1 with the exception text.
         */
        private void quickPackets(final Channel.QuickPackets.Loader loader) {
            DataSource.call(new String[] {"videos", "sources", String.valueOf(id),
                            "quick_sales_packets" },
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String item) {
                            try {
                                Channel.QuickPackets[] data = new Gson().fromJson(item, Channel.QuickPackets[].class);
                                // Each packet's id is overwritten with its array index, so three
                                // packets get ids 0, 1 and 2 whatever the server sent.
                                for (int i = 0; i < data.length; i++) data[i].id = i;
                                if (loader != null) loader.onLoad(data);
                            } catch (JsonSyntaxException | IllegalStateException e) {
                                if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }

                        @Override
                        public void onError(int code, Message message) { if (loader != null) loader.onError(code, message); }
                    }, null);
        }
    }

    public boolean isHistory = false;
    /**
     * One episode of a series; video_id and source are not in the JSON and are set by
     * Video.init(), so one() needs init() to have run first.
     */
    public static class Episode extends Play {
        @SerializedName("title") public String name;
        @SerializedName("original") public String original;
        @SerializedName("img") public String img;
        @SerializedName("list_title") public String title;
        @SerializedName("season") public int season;
        @SerializedName("series") public int series;
        /**
         * Parent video id used to build the episode stream path; zero until init() copies it in.
         */
        int video_id;
        public Source source;

        /**
         * A playable stream reply: alternative URLs by quality, optional DRM data, a stat record
         * for playback statistics, a history record for resume position, and preview thumbnail
         * timing.
         */
        public static class Stream extends DataObject {
            @SerializedName("hls") public String hls;
            /**
             * Multi-bitrate HLS URL; when present it replaces whatever URL the fallback chain
             * chose.
             */
            @SerializedName("hls_mbr") String hls_mbr;
            @SerializedName("mp4-lo") String mp4LO;
            @SerializedName("mp4-hi") String mp4HI;
            @SerializedName("mp4-hd720") String mp4HD720;
            @SerializedName("mp4-hd1080") String mp4HD1080;

            @SerializedName("drm") public DRMData drm;
            @SerializedName("stat") Channel.Stream.Stat stat;
            @SerializedName("history") public ag.a24h.api.models.system.History history;
            @SerializedName("img") public String img;
            /**
             * Thumbnail times as decimal-second strings, indexed by thumbnail number; their
             * presence switches getPosition() into lookup mode.
             */
            @SerializedName("img_times") public String[] img_times;
            @SerializedName("from") public int from;
            @SerializedName("to") public int to;
            @SerializedName("type") public String type;
            /**
             * Last duration sent by patchStat(); an identical duration is not sent again.
             */
            private long lastPatchTime = 0;

            /**
             * True only when thumbnail times exist and the list has at least one entry.
             */
            public boolean withPosition() { return img_times != null && img_times.length > 0; }
            /**
             * With thumbnail times, seconds is used as an index and the stored time becomes
             * milliseconds: if img_times[5] is "12.5" then getPosition(5) returns 12500. Without
             * them the argument is returned unchanged.
             */
            public long getPosition(long seconds) {
                        return withPosition() ? Math.round(Double.parseDouble(img_times[(int) seconds]) * 1000) : seconds;
            }

            /**
             * Saves the playback position to "users/self/history/<history id>" with the seconds as
             * a parameter; the server reply is parsed as a new Stream for the loader.
             */
            public void patch(final Long seconds, final LoaderOne loader) {

                final HashMap <String,String> params = new HashMap <> ();
                params.put("seconds", String.valueOf(seconds));

                // Without a history record there is nothing to patch, so the call returns without
                // touching the loader.
                if ( history == null )
                    return;

                DataSource.patch(new String[] {"users", "self", "history",
                                String.valueOf(this.history.id) },
                        new ResponseObject.LoaderAll() {
                            @Override
                            public void onLoad(String item) {
                                try {
                                    Stream one = new Gson().fromJson(item, Stream.class);
                                    loader.onLoad(one);
                                } catch (JsonSyntaxException e) {
                                    if ( loader != null )
                                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                            }
                            @Override
                            public void onError(int code, Message message) {
                                loader.onError(code, message);
                            }
                        }, params);
            }

            /**
             * Reports watched duration to "users/self/stat/<stat id>" and to MetricsPlayback; it
             * does nothing without a stat record, for durations below 30, or when the duration
             * equals the one last sent.
             */
            public void patchStat(long duration, long seekPosition, final LoaderOne loader) {
                if (stat == null)
                    return;

                if ( duration < 30 )
                    return;
                try {
                    if (lastPatchTime == duration)
                        return;
                    // Remembered before the request is made, so a repeat with the same value is
                    // dropped even if this request later fails.
                    lastPatchTime = duration;
                    final HashMap <String,String> params = new HashMap<>();
                    // The server receives the raw duration, taken before the seek offset is
                    // subtracted below.
                    params.put("duration", String.valueOf(duration));
                    // For every type except "partial", the seek start is taken off before
                    // reporting to MetricsPlayback: duration 120 with seekPosition 40 reports 80,
                    // while a "partial" stream reports 120.
                    if ( type == null || !type.equals("partial"))
                        duration -= seekPosition;
                    MetricsPlayback.update(stat.id, duration);
                    DataSource.patch(new String[]{"users", "self", "stat",
                                    stat.id}, new ResponseObject.LoaderAll() {
                                @Override
                                public void onLoad(String item) {
                                    try {
                                        Stream stream = new Gson().fromJson(item, Stream.class);
                                            loader.onLoad(stream);
                                    } catch (JsonSyntaxException | IllegalStateException | OutOfMemoryError e) {
                                        if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                    }
                                }
                                @Override
                                public void onError(int code, Message mes) {
                                    loader.onError(code, mes);
                                }
                            },
                            params, params);
                } catch (JsonSyntaxException e) {
                    if ( loader != null )
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                } catch (OutOfMemoryError er) {
                    if ( loader != null )
                        loader.onError(-1, new Message(new Message.Error(er.getMessage())));
                }
            }
            public interface LoaderOne extends ResponseObject.LoaderResult { void onLoad(Stream item); }
        }

        /**
         * Requests "videos/<video_id>/episodes/<id>/stream". history is a resume timestamp sent as
         * "ts" only when above zero, and clear is always sent as the "history" parameter. The
         * reply goes through the same URL fallback as Video.stream().
         */
        public void one(Video mVideoPlay, long history, boolean clear, final int playback, final Episode.Stream.LoaderOne loader) {
            final HashMap <String,String> params = new HashMap <> ();
            params.put("history",String.valueOf(clear));
            if ( history > 0 )
                params.put("ts",String.valueOf(history));
            // Every audio entry whose language is "eng" writes audio_num, so with several English
            // tracks the last one in the array wins.
            if ( WinTools.getContext().getResources().getBoolean(R.bool.use_eng_vod) && mVideoPlay.audio_streams != null)

                for (StreamDescription entry : mVideoPlay.audio_streams)
                if (entry.stream.language.equals("eng"))
                    params.put("audio_num",entry.num);

            DataSource.call(new String[] {"videos", String.valueOf(video_id),
                            "episodes", String.valueOf(id),"stream" },
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String item) {
                            try {
                                // Fallback order: hls first, then MP4 at 1080p, 720p, hi and lo;
                                // hls_mbr, when present, replaces the result. A reply with only
                                // mp4-hi and hls_mbr ends up with the hls_mbr URL.
                                Stream one = new Gson().fromJson(item, Stream.class);
                                if ( one.hls == null)
                                    one.hls = one.mp4HD1080;
                                if ( one.hls == null)
                                    one.hls = one.mp4HD720;
                                if ( one.hls == null)
                                    one.hls = one.mp4HI;
                                if ( one.hls == null)
                                    one.hls = one.mp4LO;
                                if ( one.hls_mbr != null)
                                    one.hls = one.hls_mbr;

                                // A stream counts as playable with a URL or DRM data; otherwise
                                // the loader gets the error_play_vod text with code -1.
                                if ( one.hls != null || one.drm != null)
                                    loader.onLoad(one);
                                else if ( loader != null )
                                    loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));

                                // Playback metrics are sent whenever a stat record exists, whether
                                // or not the stream was accepted above.
                                if ( one.stat != null )
                                    Metrics.playback_video(mVideoPlay.id, id, history, playback, one.stat.id);
                            } catch (JsonSyntaxException e) {
                                if ( loader != null )
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                        }
                        @Override
                        public void onError(int code, Message message) {

                            // A missing subscription is not reported to the loader; the parent
                            // video's purchase flow runs instead.
                            if ( code == 403 && "Subscription_needed".equals(message.error_code)) {
                                mVideoPlay.accessMessage();
                            } else
                                loader.onError(code, message);
                        }
                    }, params);
        }
    }

    /**
     * Looks up a source by id in the list from sources(); returns null before that list is loaded
     * or when no id matches.
     */
    public static Source getSource(long id) {

        if ( sourcesAll != null)
            for (Source source : sourcesAll) {
                if ( id == source.id)
                    return source;
        }
        return null;
    }
    /**
     * Checks the user's own source list from userSources(); before it is loaded every id counts as
     * missing.
     */
    public static boolean notExist(int id) {

        if ( sources == null )
            return true;

        for (Source source : sources) {
            if ( ( source.getId() == id))
                return false;
        }
        return true;
    }
    public static class Favorite extends DataObject {
        @SerializedName("id") public String id;
        @SerializedName("created_at") public String created_at;

    }

    /**
     * Opens the settings activity on page 202 with the chosen packet and request code 100, like
     * startPayment(pak) but without the "quick" prefix extra.
     */
    private void startLoginPayment(final Channel.QuickPackets pak) {
        Intent intent = new Intent(DialogTools.getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("quickPay", true);
        intent.putExtra("page", 202);
        intent.putExtra("obj", pak);
        DialogTools.getActivity().startActivityForResult(intent, 100 );
    }

    /**
     * Only a guest user gets the registration prompt and a true result; for any other user, or
     * with no user, it returns false at once so the caller goes on with the purchase flow.
     */
    public boolean startPayment()
    {
        if ( Users.user != null && Users.user.is_guest) {

            // Closes any dialog already on screen so that the registration confirm is the only one
            // shown.
            if (DialogTools.getAlertDialog() != null)
                DialogTools.getAlertDialog().dismiss();

            Metrics.event("guest_video_register", id);
            Metrics.page("guest_video_register", id);
            DialogTools.confirm(
                    WinTools.getString(R.string.enter_title),
                    WinTools.getString(R.string.enter_message_video),
                    WinTools.getString(R.string.enter_message_no),
                    WinTools.getString(R.string.enter_message_ok),
                    (dialogInterface, i) ->
                    {
                        Activity activity = DialogTools.getActivity();
                        // The confirm callback restores the activity's view before acting,
                        // whichever button was pressed.
                        if ( activity instanceof EventsActivity)
                            ((EventsActivity)activity).restoreView();

                        // Index 0 starts the login screen in quick-pay, phone-entry mode; the
                        // Login2Activity.self instance, when present, decides which class is
                        // launched.
                        if (i == 0) {
                            Metrics.event("guest_video_register_start", id);
                            Intent data = new Intent( WinTools.CurrentActivity(),
                                    ( Login2Activity.self == null ? Login2Activity.class : Login2Activity.self.getClass()));
                            data.putExtra("quickPay", true);
                            data.putExtra("enter_phone", true);
                            data.setAction("VIDEO");
                            Uri uri = Uri.parse("content://"+ GlobalVar.GlobalVars().app().getPackageName()+"/video/" + id);
                            data.setData(uri);
                            DialogTools.getActivity().startActivityForResult(
                                    data, 100);
                        }
                        else
                            Metrics.event("guest_video_register_no" , id);
                    });

            // The cancel listener is attached to the dialog that the current EventsActivity holds,
            // so it only takes effect if confirm() stored its dialog there.
            if (((EventsActivity) DialogTools.getActivity()).alertDialog != null)
            ((AlertDialog) ((EventsActivity) DialogTools.getActivity()).alertDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Metrics.backPage(id);
                    Metrics.event("guest_video_register_cancel" , id);
                    // Cancelling inside the player with no current channel closes the player,
                    // since there is nothing left to show.
                    if ( WinTools.getActivity() instanceof  PlayActivity)
                        if ( Channel.current == null)
                            WinTools.CurrentActivity().finish();
                }
            });
            return true;
        }
        return false;
    }
    /**
     * Opens the settings activity on payment page 202 in quick-pay mode with the packet and the
     * "quick" prefix; the result comes back under request code 100.
     */
    private void startPayment(final Channel.QuickPackets pak) {
        Intent intent = new Intent(DialogTools.getActivity(), ActivityManager.settingsActivity);
        intent.putExtra("prefix", "quick");
        intent.putExtra("quickPay", true);
        intent.putExtra("page", 202);
        intent.putExtra("obj", pak);
        DialogTools.getActivity().startActivityForResult(intent, 100 );
    }
    /**
     * Entry point when a stream request is refused for lack of subscription: guests are sent to
     * register, and other users are offered the quick-sale packets of this video's source.
     */
    public void accessMessage() {

        if (startPayment())
            return;

        Metrics.event("selectVideoPacket", id);
        source.quickPackets(new Channel.QuickPackets.Loader() {
            @Override
            public void onLoad(Channel.QuickPackets[] item) {

                // With no packets to sell, an alert names the video and the function returns
                // without opening any payment screen.
                if (item == null || item.length == 0) {

                    Metrics.event("NoTariff", id);
                    String message = WinTools.getContext().getResources().getString(R.string.new_packets_video_empty, name);
                    Metrics.page("no_tarif_page", id);
                    DialogTools.alert(WinTools.getString(R.string.new_packets_empty_title), message,(di,which)->{
                        Metrics.backPage(0); });
                    return;
                }

                String message = WinTools.getContext().getResources().getString(R.string.new_packets_video,name);
                // The first callback buys the packet at the selected index; the second, used when
                // the selection is dismissed, closes the current activity.
                DialogTools.selectPacket(Video.this, message,
                        WinTools.getContext().getResources().getString(R.string.new_packets_description), item,
                        (dialog, which) -> {

                            // Parental control applies only when both preferences are on; then
                            // payment is started from the number dialog's onHide callback after
                            // the code check.
                            if ( GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                                    GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {

                                NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog),
                                        new NumbersDialog.Result() {
                                            @Override
                                            public boolean onSubmit(String arg){
                                                // The entered code is compared with the user's
                                                // parental_code; a mismatch shows an error toast and
                                                // returns false.
                                                boolean ok = arg.equals(Users.user.parental_code);
                                                if (! ok) {
                                                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                                    Toasty.error(WinTools.CurrentActivity(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                                }
                                                return ok;
                                            }

                                            @Override
                                            public void onHide() {
                                                startPayment(item[which]);
                                            }
                                        });
                            } else
                                startPayment(item[which]);

                        }, (dialog, which) -> {
                            if (WinTools.getActivity() != null)
                                WinTools.CurrentActivity().finish();
                        });
            }

            @Override
            public void onError(int code, Message message) {
                // If the packets cannot be loaded, the current activity is closed.
                if ( WinTools.getActivity() != null)
                    WinTools.CurrentActivity().finish();
            }
        });
    }

    /**
     * Last recommended list, served again by recommended() while less than a minute old.
     */
    private static Video [] allVideo;
    /**
     * Sources available to the registered user, set by userSources() and read by notExist().
     */
    private static Source[] sources;
    /**
     * All sources, set by sources() and read by getSource().
     */
    private static Source[] sourcesAll;

    // список источников для всех
    public static void sources(final Source.Loader loader) {

        // With VOD turned off in resources, no request is made and the loader receives null
        // instead of an array.
        if ( ! WinTools.getContext().getResources().getBoolean(R.bool.use_vod)) {

            if (loader != null)
                loader.onLoad(null);
            return;
        }
            DataSource.call(new String[]{"videos", "sources"},
                    new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String item) {
                    try {
                        // The static cache is replaced before the loader runs, so getSource()
                        // already sees the new list inside the callback.
                        sourcesAll = new Gson().fromJson(item, Source[].class);
                        if (loader != null)
                            loader.onLoad(sourcesAll);

                    } catch (JsonSyntaxException e) {
                        if (loader != null)
                            loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
                @Override
                public void onError(int code, Message message) {
                    loader.onError(code, message);
                }
            }, null);
    }

    // список доступных источников для зарегистрированного ползователя
    public static void userSources(final Source.Loader loader) {

        DataSource.call(new String[] {"users", "self","videos"},
                        new ResponseObject.LoaderAll() {
                            @Override
                            public void onLoad(String item) {
                                try {
                                    // Stored before the loader is called, so notExist() reflects
                                    // the new list from then on.
                                    sources = new Gson().fromJson(item, Source[].class);
                                    if ( loader != null )
                                        loader.onLoad(sources);
                                } catch (JsonSyntaxException e) {
                                    if ( loader != null )
                                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                                }
                            }

                            @Override
                            public void onError(int code, Message message) {
                                loader.onError(code, message);
                            }
                        }, null);
    }

    /**
     * Returns the first image's src, or "" when there are no images.
     */
    public String getImage() {
        if ( img == null || img.length == 0)
            return "";
        return img[0].src;
    }

    /**
     * Picks an image by aspect ratio and type. An exact match on both wins at once; failing that,
     * the first image with the right aspect ratio is used; failing that, the first image overall.
     * Images with a null ar are skipped.
     */
    public String getImageTypeAr(String type, String ar ) {
        if ( img == null || img.length == 0 )
            return "";
        String src = null;
        for (Image item : img){
            if (item.ar == null )
                continue;

            // Keeps the first aspect-ratio match as a fallback: for [(16:9, poster), (4:3,
            // banner), (4:3, poster)] with ar 4:3 and type poster, banner is held until the third
            // image replaces it and ends the loop.
            if ( src == null)
                if (item.ar.equals(ar))
                    src = item.src;

            if (item.ar.equals(ar) && item.type.equals(type)) {
                src = item.src;
                break;
            }
        }
        return (src == null) ? img[0].src : src;
    }


    /**
     * Returns the src of the first image of the given type, falling back to the first image, or ""
     * when there are none.
     */
    public String getImage(String type) {
        if ( img == null || img.length == 0 )
            return "";

        for (Image i : img){
            if (i.type.equals(type))
                return i.src;
        }
        return img[0].src;
    }

    /**
     * Describes one audio or video track; num is the value sent as audio_num when Episode.one()
     * picks the English track.
     */
    public static class StreamDescription extends DataObject {
        @SerializedName("stream") Stream stream;
        @SerializedName("num") String num;

        static class Stream extends DataObject {
            @SerializedName("language") String language;
            @SerializedName("bitrate") public int bitrate;
            @SerializedName("resolution") public String resolution;
            @SerializedName("codec") public String codec;

        }
    }

    /**
     * Requests "videos/<id>/stream" for a film with no episodes, adding "ts" only for a positive
     * seek. It uses the same URL fallback and playable check as Episode.one(), and reports a
     * rating event on success.
     */
    public void stream(final long seek, final int playback, final Episode.Stream.LoaderOne loader) {
        final HashMap <String,String> params = new HashMap<>();
        if ( seek > 0 )
            params.put("ts",String.valueOf(seek));
        DataSource.call(new String[] {"videos", String.valueOf(id), "stream" },
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String item) {
                        try {
                            Episode.Stream one = new Gson().fromJson(item, Episode.Stream.class);

                            if ( one.hls == null)
                                one.hls = one.mp4HD1080;
                            if ( one.hls == null)
                                one.hls = one.mp4HD720;
                            if ( one.hls == null)
                                one.hls = one.mp4HI;
                            if ( one.hls == null)
                                one.hls = one.mp4LO;
                            if ( one.hls_mbr != null)
                                one.hls = one.hls_mbr;

                            if ( one.hls != null || one.drm != null) {
                                loader.onLoad(one);
                                FabricWrapper.ratingVideo(Video.this);
                            }
                            else {
                                if ( loader != null )
                                    loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.error_play_vod))));
                            }
                            // Metrics get episode id 0 here, which marks this as a whole-video
                            // playback.
                            if ( one.stat != null )
                                Metrics.playback_video(id, 0, seek, playback, one.stat.id);
                        } catch (JsonSyntaxException e) {
                            if ( loader != null )
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                    @Override
                    public void onError(int code, Message message) {
                        // A missing subscription opens the purchase flow instead of reaching the
                        // loader; other errors are passed through.
                        if (code == 403 && "Subscription_needed".equals(message.error_code ))
                            accessMessage();
                        else
                            loader.onError(code, message);
                    }
                }, params);
    }

    /**
     * A season view over the parent video: n is the season number and also serves as the id.
     */
    public static class Season  extends DataObject {
        public int count;
        public int n;
        public Video self;

        public long getId() {
            return n;
        }

        /**
         * Two passes over the parent's episodes: the first counts those in season n to size the
         * array, the second fills it, keeping the original episode order.
         */
        public Episode[] episodes() {
            int count = 0;
            for (Episode item : self.episodes) {
                if (item.season == n)
                    count++;
            }
            Episode[] items = new Episode[count];
            count = 0;
            for (Episode item : self.episodes) {
                if (item.season == n)
                    items[count++] = item;
            }
            return items;
        }
    }

    /**
     * Builds one Season per distinct season number found in the episodes and returns them in
     * ascending order.
     */
    public Season[] seasons(){
        Map<Integer,Integer> data = new HashMap<>();
        int max = 0;
        for (Episode item : episodes) {
            // The map keeps only distinct season numbers, so max ends as the number of seasons:
            // episodes in seasons 2, 1, 2, 3 give max = 3.
            if ( data.get(item.season) == null) {
                data.put(item.season, item.season);
                max++;
            }
        }
        Season[] seasons = new Season[max];
        int i = 0;
        // HashMap iteration order is not guaranteed to be sorted, so the array is sorted below.
        for (Map.Entry<Integer,Integer> entry : data.entrySet()) {
            seasons[i] = new Season();
            seasons[i].n = entry.getValue();
            seasons[i++].self = this;
        }
        // сортировка
        for (i = 0; i < max - 1; i++) {
            // After a swap the index steps back one pair (or to 0 at the start) so the moved value
            // keeps sinking: [3,1,2] becomes [1,3,2], then [1,2,3], and the loop re-checks from
            // the front.
            if (seasons[i].n > seasons[i + 1].n) {
                Season t = seasons[i + 1];
                seasons[i + 1] = seasons[i];
                seasons[i] = t;
                if (--i >= 0 )
                    i--;
            }
        }
        return seasons;
    }

    /**
     * Returns the episode with the given id, the first episode when none matches, and null only
     * when there are no episodes.
     */
    public Episode get(long id) {
        if ( episodes == null || episodes.length == 0)
            return null;
        for (Episode episode : episodes) {
            if (episode.getId() == id)
                return episode;
        }
        return episodes[0];
    }

    /**
     * Last filter list from filters(); filter points to the same array.
     */
    private static Filter[] all;
    public static Filter[] filter;
    public interface LoaderOne extends ResponseObject.LoaderResult { void onLoad(Video item); }

    // список фильтров видео
    public static void filters(final Filter.Loader loader) {

        Map <String,String> params = new HashMap<>();
        // Only an api_version resource of 25 adds "version=2.5"; any other value sends no version.
        if ( WinTools.getContext().getResources().getInteger(R.integer.api_version) == 25 )
            params.put("version", "2.5");

        DataSource.call(new String[] {"videos", "filters",},
                new ResponseObject.LoaderAll() {
                    @Override public void onLoad(String item) {
                        try {
                            all = new Gson().fromJson(item, Filter[].class);
                            filter = all;
                            if (loader != null)
                                loader.onLoad(all);
                        } catch (JsonSyntaxException e) {
                            if (loader != null)
                                loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }
                    @Override public void onError(int code, Message message) {
                        if (loader != null)
                                loader.onError(code, message);
                    }
                }, params);


    }

    public interface Loader extends ResponseObject.LoaderResult { void onLoad(Video[] item); }

    /**
     * Gives each episode the parent id and source that its own stream request needs.
     */
    private void init() {
        for (Video.Episode episode : episodes) {
            episode.video_id = id;
            episode.source = source;
        }
    }

    /**
     * Loads one title from "videos/<id>" and links its episodes through init() before the loader
     * sees it; a null parse result reaches the loader as null.
     */
    public static void one(long id, LoaderOne loader) {
        DataSource.call(new String[]{"videos", String.valueOf(id)},
                new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    Video data = new Gson().fromJson(item, Video.class);
                    if ( data != null )
                        data.init();
                    loader.onLoad(data);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if ( loader != null )
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    // каталог фильтра
    public static void list(long filterId, final Loader loader) {
        Map<String, String> params = new HashMap<>();
        params.put("filters", String.valueOf(filterId));
        DataSource.call(new String[]{"videos"}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String item) {
                try {
                    loader.onLoad(new Gson().fromJson(item, Video[].class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, params);
    }

    /**
     * Deletes the favorite record when one exists and adds the video otherwise; the Users reply is
     * passed to the loader unchanged.
     */
    public void toggleFavorite(final Video.LoaderOne loader) {
        if ( this.favorite != null )
            Users.favoritesDelete(this.favorite.id, new Video.LoaderOne() {
                @Override
                public void onLoad(Video item) {
                    if ( loader != null )
                        loader.onLoad(item);
                }

                @Override
                public void onError(int code, Message message) {
                    if ( loader != null )
                        loader.onError(code, message);
                }
            });
        else
            Users.favorites(this, new Video.LoaderOne() {
                @Override
                public void onLoad(Video item) {
                    if ( loader != null )
                        loader.onLoad(item);
                }

                @Override
                public void onError(int code, Message message) {
                    if ( loader != null )
                        loader.onError(code, message);
                }
            });
     }

    /**
     * Returns the cached list if it was loaded less than 60 seconds ago; otherwise it requests
     * "users/self/videos/recommended". count is how many retries have already been made.
     */
    public static void recommended(final Loader loader,final  int count) {

        if ((System.currentTimeMillis() - updateTime < 60 * 1000) && allVideo != null) {
            if (loader != null)
                loader.onLoad(allVideo);
            return;
        }

        DataSource.call(new String[] {"users", "self","videos", "recommended" },
                new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String item) {
                Gson gson = new Gson();
                try {
                    Video[] allVideoData = gson.fromJson(item, Video[].class);
                    if (loader != null)
                        loader.onLoad(allVideoData);
                    // The cache and its timestamp are updated after the loader is called, and only
                    // when parsing succeeded.
                    allVideo = allVideoData;
                    updateTime = System.currentTimeMillis();
                } catch (RuntimeException e) {

                    // A response that cannot be parsed is retried every 5 seconds until count
                    // reaches 100. After that the loader gets the error.
                    new Handler().postDelayed(
                            () -> {
                                if (count < 100)
                                    recommended(loader, count + 1);
                                else if (loader != null)
                                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }, 5000);
                }
            }
            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }
}
