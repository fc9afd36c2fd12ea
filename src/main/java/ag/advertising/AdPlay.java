/*
 * Runs the tracking side of one VAST ad. On construction it reads the ad's InLine block and
 * registers impression and tracking URLs under a playback percentage (0, 25, 50, 75, 100) or under
 * a named event. It also picks one media file and reads a skip time from the extensions. play()
 * calls preparePlay, which follows VASTAdTagURI redirects by loading the tag, replacing the ad
 * with the first result and re-running init until a media file is found or none remains. Player
 * events then arrive through onEvent, update position and duration, request each tracking URL at
 * most once, and emit countdown and finish actions.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.common.EventsHandler;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.advertising.utils.XMLTransport;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class AdPlay extends Events {
    protected static final String TAG = "AdPlay";

    /**
     * One tracking URL with the name reported to metrics; use starts true and is cleared once the
     * URL is requested, so a call never fires twice.
     */
    protected static class EventCall {

        public String name;
        public String url;
        public boolean use = true;

        EventCall(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Shared by every instance; play() increments it each time a media file is ready to show.
     */
    private static int playIndex = 0;

    public static void setPlayIndex(int playIndex) {
        AdPlay.playIndex = playIndex;
    }

    public static int getPlayIndex() {
        return playIndex;
    }

    private XMLVastModels.InLine inLine;
    private final String adName;
    /**
     * Progress buckets keyed by percentage; doTracker fires every bucket whose key is at or below
     * the current percentage.
     */
    private final Map<Integer, ArrayList<EventCall>> aCounters = new HashMap<>();
    /**
     * Calls keyed by VAST event name (pause, resume, skip, error and any other non-progress
     * event), fired by doTrackerEvent.
     */
    private final Map<String, ArrayList<EventCall>> aEvents = new HashMap<>();
    private boolean isComplete = false;
    /**
     * Seconds after which a click may skip; -1 means none was read, and click() then never skips.
     */
    private int skipTime = -1;
    private long duration = 0;
    /**
     * Last reported position, compared with skipTime * 1000 and with duration, so both are handled
     * as milliseconds.
     */
    private long prograss = 0;
    private XMLVastModels.MediaFile mediaFile;
    private XMLVastModels.Ad ad;
    /**
     * Event names already sent to metrics, so a name shared by several URLs is counted once.
     */
    private final ArrayList<String> aCallEvents;
    private boolean adInit = false;
    private boolean isDoTrackerEvent = false;
    private final long object_id;
    private final AdLinks.Banner banner;

    public AdPlay(final XMLVastModels.Ad ad, final AdLinks.Banner banner, EventsHandler handler, long object_id) {
        super(handler);
        this.ad = ad;
        this.object_id = object_id;
        this.banner = banner;
        aCallEvents = new ArrayList<>();
        adName = ad.id;
        // Runs before init, after adName has been taken from ad.id.
        collMetrics("load");

        init();
    }

    protected void addEvent(int key, String url, long rand, String name) {
        if (aCounters.get(key) == null) {
            aCounters.put(key, new ArrayList<>());
        }
        if (!url.contains("%")) {
            url = url + (url.contains("?") ? "&" : "?");
            url = url + "rand=" + rand;
        }
        final ArrayList<EventCall> list = aCounters.get(key);
        if (list != null) {
            list.add(new EventCall(name, url));
        }
        Log.i(TAG, "addEvent:" + key + " name:" + name + "  url:" + url);
    }

    /**
     * Named-event counterpart of the method above; no rand parameter is added here.
     */
    protected void addEvent(String key, String url, String name) {
        if (aEvents.get(key) == null) {
            aEvents.put(key, new ArrayList<>());
        }
        final ArrayList<EventCall> list = aEvents.get(key);
        if (list != null) {
            list.add(new EventCall(name, url));
        }
    }

    protected void collMetrics(String event) {
        // A null ad id is reported as "none".
        Metrics.advertisement(adName == null ? "none" : adName, event, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), object_id);
    }

    /**
     * Called from the constructor and again by preparePlay after a redirect replaces ad. It resets
     * skipTime but does not clear aCounters or aEvents, so calls from every ad in a redirect chain
     * accumulate.
     */
    private void init() {
        skipTime = -1;

        Log.i(TAG, "Ad id:" + ad.id);
        inLine = ad.getInLine();
        if (ad.getInLine() != null) {
            inLine = ad.getInLine();

        }
        Log.i(TAG, "AdSystem:" + inLine.getAdSystem());
        Log.i(TAG, "Error:" + inLine.getError());
        Log.i(TAG, "Ad Impression:" + inLine.getImpression().length);
        // One value from 0 to 1000 is shared by every progress URL registered in this pass.
        long rand = Math.round(Math.random() * 1000);
        for (XMLVastModels.Impression impr : inLine.getImpression()) {
            String url = impr.getUrl();
            addEvent(0, url, rand, "Impression");

        }
        // Tracking is registered per creative, then its media files are scanned; mediaFile keeps
        // the last choice made over all creatives.
        for (XMLVastModels.Creative creative : inLine.getCreatives().getCreative()) {
            initCreative(creative.getLinear(), rand);
            int bitrate = 0;
            for (XMLVastModels.MediaFile file : creative.getLinear().getMediaFiles().getMediaFile()) {
                if ("video/mp4".equals(file.getType().toLowerCase())) {
                    // выбираем версию с большим битрейтом (на старых версиях Android - с меньшим)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        // bitrate starts at 0 for each creative, so the first mp4 is always taken.
                        // For files at 800, 1500 and 500, devices before Lollipop end on 500 and
                        // newer ones on 1500.
                        if (file.getBitrate() < bitrate || bitrate == 0) {
                            bitrate = file.getBitrate();
                            mediaFile = file;

                        }
                    } else {
                        if (file.getBitrate() > bitrate || bitrate == 0) {
                            bitrate = file.getBitrate();
                            mediaFile = file;
                        }
                    }
                }
                Log.i(TAG, "bitrate:" + bitrate);
                // обработка формата mraid
                if ("text/html".equalsIgnoreCase(file.getType())) {
                    mediaFile = file;
                    collMetrics("mraid");
                }
            }
        }

        // Skip times are read only when the ad has no wrapper.
        extension(ad.getInLine().getExtensions().getExtension(), ad.wrapper != null);

        if (!ad.getInLine().getError().isEmpty()) {
            // Stored under "error" so that error() requests it through doTrackerEvent.
            addEvent("error", ad.getInLine().getError(), "error");
        }
    }

    /**
     * A skip time is colon-separated, and each part multiplies the running total by 60: "00:00:05"
     * gives 5 and "1:30" gives 90. A non-numeric part stops parsing and keeps the total so far, so
     * "1:x" gives 1. Only a positive result is applied, and a later extension overrides an earlier
     * one.
     */
    protected void extension(XMLVastModels.Extension[] extension, boolean ad_wrapper) {
        for (XMLVastModels.Extension ext : extension) {
            switch (ext.type) {
                // ограничение времени пропуска рекламы
                case "skipTime2":
                case "skipTime":
                    if (!ad_wrapper) {
                        String data = ext.getData();
                        String[] times = data.split(":");
                        int time = 0;
                        try {
                            for (String t : times) {
                                time = time * 60 + Integer.parseInt(t.trim());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (time > 0) {
                            skipTime = time;
                            Log.i(TAG, "skipTime:" + skipTime + " extension: " + ext.getData() + "  " + ext.type);
                        }
                    }
                    break;
                default:

                    break;
            }

        }
    }

    /**
     * creativeView and start both go to bucket 0 next to the impressions; the quartiles go to 25,
     * 50 and 75, and complete goes to 100. Every other event name goes to the named map.
     */
    private void initCreative(final XMLVastModels.Linear linear, long rand) {

        for (XMLVastModels.Tracking tracking : linear.getTrackingEvents().getTracking()) {
            final String event = tracking.getEvent();

            switch (event) {
                case "creativeView":
                case "start":
                    addEvent(0, tracking.getValue(), rand, event);

                    break;
                case "firstQuartile":
                    addEvent(25, tracking.getValue(), rand, event);
                    break;
                case "midpoint":
                    addEvent(50, tracking.getValue(), rand, event);
                    break;
                case "thirdQuartile":
                    addEvent(75, tracking.getValue(), rand, event);
                    break;

                case "complete":
                    addEvent(100, tracking.getValue(), rand, event);
                    break;
                default:
                    addEvent(event, tracking.getValue(), event);

                    break;
            }
        }


    }

    @Override
    protected void onEvent(String event, long data, Intent intent) {
        super.onEvent(event, data, intent);

        // ad_duration should arrive before ad_progress; while duration is 0, progress() only fires
        // bucket 0. ad_start fires bucket 0 at once.
        switch (event) {
            case "ad_click":
                click();
                break;
            case "ad_progress":
                prograss = data;
                Log.i(TAG, "progress: " + prograss + " ad_duration: " + duration);
                progress();
                break;
            case "ad_duration":
                Log.i(TAG, "ad_duration: " + data);
                duration = data;
                break;
            case "ad_complete":
                Log.i(TAG, "ad_complete- start");
                complete(false);
                break;
            case "ad_error":
                error();
                break;
            case "ad_empty":
                empty();
                break;
            case "ad_pause":
                doTrackerEvent("pause");
                break;
            case "ad_resume":
                doTrackerEvent("resume");
                break;
            case "ad_start":
                doTracker(0);
                break;
        }
    }

    /**
     * Finishes without firing the 100% bucket.
     */
    protected void empty() {
        complete(true);
    }

    protected void error() {
        doTrackerEvent("error");
        complete(true);
    }

    /**
     * isComplete makes the 100% bucket fire at most once, but ad_finish is emitted on every call,
     * repeats included.
     */
    private void complete(boolean error) {
        Log.i(TAG, "ad_finish:" + isComplete);
        if (!isComplete) {
            isComplete = true;
            if (!error) {
                doTracker(100);
            }
        }
        action("ad_finish", 0, null);
    }

    /**
     * Skips only when skipTime is positive and both position and duration pass it: with skipTime 5
     * and duration 30000, a click at 6000 ms skips and a click at 4000 ms is ignored. It emits
     * ad_stop and then finishes without the 100% bucket.
     */
    private void click() {

        Log.i(TAG, "skipTime: " + skipTime * 1000 + " progress:" + prograss);
        if (skipTime > 0 && skipTime * 1000 < prograss && skipTime * 1000 < duration) {

            if (!isComplete) {
                doTrackerEvent("skip");
            }
            Log.i(TAG, "skip");
            action("ad_stop", 0, null);
            complete(true);

        }
    }

    /**
     * Does nothing until play() sets adInit. At 7500 of 30000 ms the percentage is 25, which fires
     * buckets 0 and 25; prg is (30000 - 7500) / 1000 = 22 whole seconds left.
     */
    private void progress() {
        if (!adInit) {
            return;
        }
        doTracker(duration == 0 ? 0 : Math.round(prograss * 100.0f / duration));
        long prg = (duration - prograss) / 1000;

        Log.i(TAG, "progress: " + prograss + " duration: " + duration);
        if (duration > 0 && prograss > 0 && prg > 0) {
            Log.i(TAG,
                    "skipTime:" + skipTime
                            + " skip progress:" + (skipTime - prograss / 1000)
                            + " duration:" + (duration - 1000)
            );
            // A skip countdown is shown only if the skip point falls at least a second before the
            // end (5000 < 29000 for skipTime 5 and duration 30000). At 2000 ms it emits
            // ad_till_skip with 5 - 2 = 3, after the skip point ad_skip with the seconds left, and
            // otherwise ad_till_end.
            if (skipTime > 0 && skipTime * 1000 < duration - 1000) {
                if (skipTime * 1000 > prograss) {
                    action("ad_till_skip", skipTime - prograss / 1000, null);

                } else {
                    action("ad_skip", prg, null);
                }
            } else {
                Log.i(TAG, "ad_till_end:" + prg);
                action("ad_till_end", prg, null);
            }
        }
    }

    /**
     * While the flag is set, the call is retried every 10 ms. The work runs on the UI thread of
     * the current activity, and nothing is sent when there is none. Each unused call under
     * eventName is marked used and its URL is requested through a posted Handler. Metrics get
     * eventName on every run, even if no URL matched.
     */
    private void doTrackerEvent(String eventName) {
        Log.i(TAG, "isDoTrackerEvent:" + isDoTrackerEvent);
        if (isDoTrackerEvent) {
            new Handler().postDelayed(() -> doTrackerEvent(eventName), 10);
            return;
        }
        isDoTrackerEvent = true;
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    for (Map.Entry<String, ArrayList<EventCall>> entry : aEvents.entrySet()) {
                        final String key = entry.getKey();
                        for (EventCall ec : entry.getValue()) {
                            if (!key.equals(eventName)) {
                                continue;
                            }
                            if (!ec.use) {
                                continue;
                            }
                            doEventsName(ec.name);
                            ec.use = false;
                            final String url = ec.url;
                            new Handler().postDelayed(
                                    () -> XMLTransport.getInstance().api(url, null),
                                    0
                            );
                            Log.i(TAG, "call: " + ec.name + "  url:" + url);
                        }
                    }
                    collMetrics(eventName);
                } catch (ConcurrentModificationException exception) {
                    exception.printStackTrace();
                }
            });
        }
        isDoTrackerEvent = false;
    }

    /**
     * The first call for a name records it and reports it to metrics; later calls do nothing.
     */
    private void doEventsName(String name) {
        if (aCallEvents != null && !aCallEvents.contains(name)) {
            aCallEvents.add(name);
            collMetrics(name);
            Log.i(TAG, "ads index: " + AdManager.getAdsIndex() + " call events: " + name);
        }
    }

    /**
     * Fires every non-empty bucket at or below prg, so 60 fires 0, 25 and 50. HashMap order means
     * buckets are not visited in key order, and calls already used are skipped in doTrackerExec.
     */
    private void doTracker(int prg) {
        Log.i(TAG, "prg:" + prg);
        for (Map.Entry<Integer, ArrayList<EventCall>> entry : aCounters.entrySet()) {
            Integer key = entry.getKey();
            if (entry.getValue().size() == 0) {
                continue;
            }
            if (key > prg) {
                continue;
            }
            int searchPos = key;
            Log.i(TAG, "propgressSearch:" + prg + " Value: " + key + " >searchPos: " + searchPos + " -OK");
            doTrackerExec(searchPos);
        }
    }

    /**
     * Requests each unused URL directly on the calling thread, unlike doTrackerEvent, which posts
     * its requests.
     */
    private void doTrackerExec(int pos) {
        if (aCounters.get(pos) == null) {
            return;
        }
        final ArrayList<EventCall> aEventsCurrent = aCounters.get(pos);
        if (aEventsCurrent != null) {
            for (EventCall ec : aEventsCurrent) {
                if (!ec.use) {
                    continue;
                }
                Log.i(TAG, "propgress Search call: " + pos + " aEventsCurrent: " + ec.name);
                ec.use = false;
                doEventsName(ec.name);
                XMLTransport.getInstance().api(ec.url, null);

                Log.i(TAG, " doTracker progress event: " + ec.name + " pos: " + pos);
            }
        }
    }

    /**
     * Receives true only when a media file is available to play.
     */
    public interface PreparePlayListener {
        void onComplete(boolean ready);
    }

    /**
     * A ready media file answers true at once. Otherwise the wrapper's tag URL is resolved through
     * banner.getUrl, passed to UniqueManager.updateUrl and loaded. The first returned ad replaces
     * ad, init runs again, and preparePlay recurses. A null or empty response, a load error, or no
     * tag answers false.
     */
    public void preparePlay(PreparePlayListener listener) {
        if (mediaFile == null) {
            if (inLine.VASTAdTagURI != null) {
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + inLine.VASTAdTagURI);
                final String url = UniqueManager.updateUrl(
                        banner.getUrl(inLine.VASTAdTagURI.trim())
                );
                Log.i(TAG, "AdPlayDialog VASTAdTagURI:" + url);

                VastLoader.getInstance().load(
                        url,
                        new VastLoader.LoadVast() {
                            @Override

                            public void onLoad(XmlData xmlData) {
                                if (xmlData == null) {
                                    Log.i(TAG, "AdPlayDialog  ads: 0");
                                } else {
                                    Log.i(TAG, "AdPlayDialog  ads: " + xmlData.getAds().length);
                                    //first
                                    XMLVastModels.Ad[] ads = xmlData.getAds();
                                    if (ads.length > 0) {
                                        AdPlay.this.ad = ads[0];
                                        AdPlay.this.init();
                                        preparePlay(listener);

                                        return;

                                    }
                                }
                                listener.onComplete(false);

                            }

                            @Override
                            public void onError(int    error_code
                                    , Message  answer
                            ) {
                                Log.i(TAG, "AdPlayDialog onError:" + error_code);
                                // Both branches answer false and emit adv_error_load with the
                                // status code; only the order differs, and status 500 notifies the
                                // listener first.
                                if (answer.status_code == 500) {
                                    listener.onComplete(false);
                                    action("adv_error_load", answer.status_code, null);
                                } else {
                                    action("adv_error_load", answer.status_code, null);
                                    listener.onComplete(false);
                                }
                            }
                        }
                );
            } else {
                listener.onComplete(false);
            }
        } else {
            listener.onComplete(true);
        }
    }

    /**
     * When ready, it reports the media type, enables progress tracking, emits ad_play with the
     * media file and increments playIndex. Otherwise it emits ad_empty.
     */
    public void play() {
        preparePlay(ready -> {
            if (ready) {
                collMetrics(mediaFile.getType());
                adInit = true;
                Log.i(TAG, "VastLoader AdPlayDialog:" + mediaFile.getValue() +
                        " type:" + mediaFile.getType());

                action("ad_play", 0, mediaFile);
                playIndex++;
            } else {
                Log.i(TAG, "AdPlayDialog:empty");
                action("ad_empty", 0, null);
                collMetrics("empty");
            }
        });
    }

    public void cancel() {

    }
}
