/*
 * Runs the pre-roll chain for a stream: play resets the counters and walks stream.adLinks.pre_roll
 * one banner at a time. Each banner URL is rewritten by UniqueManager, loaded as VAST and its
 * first ad prepared; success launches AdPlayActivity for a result with the ad kept in static
 * fields, while an empty response, failed preparation or load error moves on to the next banner.
 * When the list runs out, or the activity returns with ad_return or ad_return_empty, playbackVideo
 * starts the channel stream. One instance is kept per events activity.
 */
package ag.advertising;

import ag.a24h.api.Message;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AdStarter extends Events {
    protected static final String TAG = AdStarter.class.getSimpleName();
    /**
     * Single instance, replaced whenever a different events activity asks for it.
     */
    private static AdStarter adStarter;
    /**
     * Left here by Start just before launching the ad activity; the AdPlay is read back through
     * getPreoladsAdPlay.
     */
    protected static AdPlay preoladsAdPlay;
    protected static XMLVastModels.Ad[] preoladsAds;
    private ArrayList<AdLinks.Banner> adsList;
    /**
     * Index of the next banner to try; static, so all instances share it, and it is copied into
     * AdManager whenever it changes.
     */
    private static int adsIndex = 0;

    private long position, program_id;
    private Channel.Stream stream;
    private Channel channel;

    private String currentPlace;
    private AdPlay adPlayCurrent;
    private AdLinks.Banner currentBanner;

    /**
     * Starts true; play and every return clear it and Start sets it, so hide_dialog and
     * cancel_payment show the EPG only after an ad activity was launched.
     */
    private static boolean realStart = true;

    public AdStarter(EventsHandler events) {
        super(events);
    }

    /**
     * The same activity reuses the instance and runs its onCreate again; a different one destroys
     * the old instance first.
     */
    public static AdStarter instance(EventsHandler eventsActivity) {
        if (adStarter == null || eventsActivity != adStarter.getEventsActivity()) {
            if (adStarter !=null)
                adStarter.destroy();
            adStarter = new AdStarter(eventsActivity);
        } else
            adStarter.onCreate(eventsActivity);
        return adStarter;
    }

    /**
     * Position 0 marks the live placement and any other value the archive; the counters are reset
     * before the chain starts at the first banner, and pre_roll must not be null.
     */
    public void play(Channel curent, Channel.Stream stream, long position, long program_id){
        for (AdLinks.Banner ad : stream.adLinks.pre_roll) {
            Log.i(TAG, "ADLoadNumber: >banner " + ad.url);
        }
        AdPlay.setPlayIndex(0);
        Log.i(TAG, "play position: " + position);
        channel = curent;
        this.stream = stream;
        currentPlace = (position == 0) ? "live" : "archive";
        AdManager.setCurrentPlace(currentPlace);
        this.position = position;
        this.program_id = program_id;
        adsIndex = 0;
        AdManager.setAdsIndex(adsIndex);
        realStart = false;
        checkExist(this.stream.adLinks.pre_roll);
    }

    private String getCurrentPlace() {
        return currentPlace;
    }

    protected void checkExist(final AdLinks.Banner[] adLinks) {
        adsList = new ArrayList<>(Arrays.asList(adLinks));
        checkNext();
    }

    private void checkNext() {
        Log.i(TAG, "checkExist: adsIndex = " + adsIndex + " size: " + adsList.size());
        // Example: with three banners, indices 0, 1 and 2 are tried in turn and adsIndex ends at
        // 3, after which the next call starts the stream.
        if (adsIndex < adsList.size()) {
            currentBanner = adsList.get(adsIndex++);
            AdManager.setAdsIndex(adsIndex);
            checkPlay(currentBanner);
        } else {
            playbackVideo();
        }
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    /**
     * Loads one banner's VAST; the empty, failed-preparation and load-error paths call checkNext,
     * so the chain moves on until an ad starts or the list ends.
     */
    private void checkPlay(AdLinks.Banner ads) {
        final String url = UniqueManager.updateUrl(ads.url);
        adPlayCurrent = null;
        Log.i(TAG, "AdPlayDialog  play  : " + url);
        // adsIndex was already advanced in checkNext, so the first banner reports index 1.
        Metrics.advertisement("0", "request", getCurrentPlace(), getAdsIndex(), channel.id);
        VastLoader.getInstance().load(url, new VastLoader.LoadVast() {

            @Override
            public void onLoad(XmlData xmlData) {
                if (xmlData == null){
                    Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url
                            + " system: null");
                    Log.i(TAG, "AdPlayDialog  ads: 0");
                    checkNext();
                } else {
                    Log.i(TAG, "AdPlayDialog  ads: " + xmlData.getAds().length);
                    if (xmlData.getAds().length > 0){
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url
                                + " system: " + xmlData.getAds()[0].id);
                        XMLVastModels.Ad[] ads = xmlData.getAds();
                        // полученный отдельный обьект из рекламного потока
                        adPlayCurrent = new AdPlay(ads[0], currentBanner, eventsActivity,
                                channel == null ? 0 : channel.id);
                        // подготовка к воспроизведению
                        adPlayCurrent.preparePlay(result -> {
                            // если подготовились
                            if (result) {
                                Log.i(TAG, "AdPlayDialog  ads: " + result);
                                // remaining ads of the response are passed on to the player
                                if (ads.length > 1) {
                                    // Example: a response of 3 ads plays ads[0] and passes ads[1]
                                    // and ads[2] on as a 2-element array.
                                    XMLVastModels.Ad[] adsNext = new XMLVastModels.Ad[ads.length - 1];
                                    System.arraycopy(ads, 1, adsNext, 0, ads.length - 1);
                                    adPlayCurrent.play();
                                    Start(adPlayCurrent, adsNext);
                                } else {
                                    Log.i(TAG, "AdPlayDialog  Start ");
                                    Start(adPlayCurrent, new XMLVastModels.Ad[] {});
                                }

                            } else {
                                // Preparation failed: the empty metric is recorded and the next
                                // banner is tried.
                                adPlayCurrent.collMetrics("empty");
                                checkNext();
                            }
                        });
                    } else {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url
                                + " system: null");
                        if (adPlayCurrent != null)
                            adPlayCurrent.collMetrics("empty");
                        checkNext();
                    }
                }
            }

            @Override
            public void onError(int code, Message result) {
                Log.i(TAG, "error: " + code);
                Log.i(TAG, "ADLoadNumber: error:" + code + " url:" + url);
                // Codes 300 to 399 skip this branch, so they record no metric and do not advance
                // the chain here.
                if (code < 300 || code >= 400){
                    if (adPlayCurrent != null)
                        adPlayCurrent.collMetrics("error_load_"+code);
                    checkNext();
                }
            }
        });
    }

    public static AdPlay getPreoladsAdPlay() {
        return preoladsAdPlay;
    }

    /**
     * Shows loading, keeps the ad in the static fields and clears Channel.current before launching
     * AdPlayActivity with request code 1.
     */
    protected void Start(AdPlay adPlay, XMLVastModels.Ad[] ads) {
        realStart = true;
        action("pbLoading", 1);
        AdLinks.Banner[] streams = new AdLinks.Banner[adsList.size() - adsIndex];
        for (int i = adsIndex; i < adsList.size(); i++)
            streams[i-adsIndex] = adsList.get(i-adsIndex);
        preoladsAdPlay = adPlay;
        preoladsAds = ads;
        Channel.current = null;
        Log.i(TAG, "AdPlayActivity start");
        Intent intent = new Intent((Activity)eventsActivity, AdPlayActivity.class);
        AdManager.setAdsIndex(adsIndex);
        // Extras carry the stream, channel id, start position and live or archive placement.
        intent.putExtra("stream", stream);
        intent.putExtra("channel_id", (long) channel.id);
        intent.putExtra("position", position);
        intent.putExtra("placement", currentPlace);
        ((Activity)eventsActivity).startActivityForResult(intent, 1);
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        switch (event) {
            case "on_activity_result":
                Log.i(TAG, "on_activity_result:" + id);
                switch (ActivityResult.getValue((int) id)) {
                    // No break: ad_return records the time of the last advertising and then runs
                    // the ad_return_empty branch, so both start the stream.
                    case ad_return:
                        realStart = false;
                        Log.i(TAG, "ad_return");
                        AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                    case ad_return_empty:
                        realStart = false;
                        Log.i(TAG, "ad_return_empty");
                        playbackVideo();
                        break;
                    case start_payment:
                        Channel.current = null;
                        break;
                    case ad_start_payment:
                        Channel.current = null;
                        break;
                    // A skip shows the EPG instead of starting the stream.
                    case ad_return_skip:
                        realStart = false;
                        Log.i(TAG, "ad_return_skip");
                        Channel.current = null;
                        action("showEPG", 0);
                        break;
                    case hide_dialog:
                        Log.i(TAG, "return payment");
                        Metrics.event("return_payment", 0);
                        if (realStart) action("showEPG", 0);
                        break;
                }
                break;
            case "cancel_payment":
                if (realStart) action("showEPG", 0);
                break;
        }
    }

    /**
     * Starts the channel stream at the saved position and program with advertising status none,
     * ending the chain.
     */
    private void playbackVideo() {
        channel.playbackStream(stream, position, program_id, true, AdManager.AdvertisingStatus.none);
        realStart = false;
    }
}
