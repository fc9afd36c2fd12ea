/*
 * Coordinates pre-roll advertising for a channel. It takes the stream's banner list and any
 * preloaded VAST ads, plays the queued ads one at a time, and fetches more VAST ads banner by
 * banner until the banners run out or the play limit is reached. It then reports an
 * AdvertisingStatus to the caller's listener. Control moves through named events: the public play
 * methods fill the queues, "ad_finish" calls playNext again, and load errors, skips and cancels
 * end in complete, which notifies the listener on the UI thread. One shared instance is kept, and
 * static fields carry the banner index, placement and last ad time across sessions.
 */
package ag.advertising;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.advertising.models.XmlData;
import ag.advertising.unique.UniqueManager;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AdManager extends Events {
    protected static final String TAG = "AdManager";
    private static AdManager manager;

    /**
     * Static index of the next banner in adsList. The play methods here never reset it, so it
     * carries over between sessions unless setAdsIndex changes it.
     */
    private static int adsIndex = 0;
    /**
     * Position in adsListLoad of the next VAST ad to play, reset to 0 whenever a new ad list is
     * loaded.
     */
    private static int adsIndexLoad = 0;
    private static String currentPlace;
    /**
     * Epoch milliseconds used by advertisingTime. skip sets it to 0 so the next check reports that
     * ad time has come.
     */
    private static long lastTimeAdvertising = 0;
    private ArrayList<AdLinks.Banner> adsList;
    /**
     * Queue of VAST ads to play. It starts with the preloaded ads and grows as each banner's VAST
     * response is appended.
     */
    private ArrayList<XMLVastModels.Ad> adsListLoad = new ArrayList<>();
    /**
     * Banner whose VAST response is currently being played; it is handed to each new AdPlay.
     */
    private AdLinks.Banner currentBanner;
    /**
     * Set while a payment or guest dialog is open so a second "ad_payment" is ignored. It is
     * cleared when the dialog is dismissed or declined, or when a packet is chosen.
     */
    protected boolean isSkip = false;
    private Channel channel;
    /**
     * Purchase packets for the channel. They stay null until play(MediaFile) loads them and are
     * cleared by every public play call.
     */
    private Channel.QuickPackets[] quickPackets;
    private AdvertisingEventsListener advertisingEventsListener;
    private AdPlayDialog adPlayDialog;
    private AdvertisingStatus advertisingStatus;
    private AdLinks adLinks;
    /**
     * AdPlay now running; it is cancelled on "adv_cancel" and destroyed on "ad_finish".
     */
    private AdPlay adPlayCurrent;

    public AdManager(EventsActivity activity) {
        super(activity);
    }

    @Override
    protected void onEvent(String event, long data, Intent intent) {
        switch (event) {
            case "ad_payment":
                payment();
                break;
            case "ad_skip_coll":
                skip();
                break;
            case "adv_cancel":
                if (adPlayCurrent != null) {
                    adPlayCurrent.cancel();
                } else {
                    complete();
                }
                break;
            case "adv_complete":
                // Sets the activity result to ad_return so the caller sees the ads ran to the end.
                WinTools.CurrentActivity().setResult(ActivityResult.ad_return.index());
                Log.i(TAG, "adv_complete: " + ActivityResult.ad_return.index());
                complete();
                break;
            case "adv_error_load":
                // A VAST load error ends the whole session with status field instead of trying the
                // next banner.
                advertisingStatus = AdvertisingStatus.field;
                complete();
                break;
            case "ad_finish":
                advertisingStatus = AdvertisingStatus.ok;
                if (adPlayCurrent != null) {
                    adPlayCurrent.destroy();
                    adPlayCurrent = null;
                }
                playNext();
                break;
            case "on_activity_result":
                // When a hidden dialog is reported, live playback of the channel restarts from
                // position 0.
                if (data == ActivityResult.hide_dialog.index()) {
                    if (channel != null) channel.playBack(0, Channel.bPlaybackLive, true, true, null);
                }
                break;
            case "ad_play":
                // The "obj" extra must hold a MediaFile; play loads the packets first if needed.
                play((XMLVastModels.MediaFile) intent.getSerializableExtra("obj"));
                break;
            default:
                break;
        }
    }

    /**
     * Ends the session with status skip: it cancels the current ad, resets the last ad time to 0
     * so advertisingTime reports true at the next check, then completes after 10 ms.
     */
    protected void skip() {
        advertisingStatus = AdvertisingStatus.skip;
        action("adv_cancel", 0);
        setLastTimeAdvertising(0);
        new Handler().postDelayed(this::complete, 10);
    }

    /**
     * Opens the purchase flow at most once at a time. The ad is paused first, and the dialog that
     * follows either resumes it or cancels it.
     */
    protected void payment() {
        if (isSkip) return;
        isSkip = true;
        action("ad_pause", 0, null);
        if (Users.isGuest()) {
            startGuest();
        } else {
            startPayment();
        }
    }

    /**
     * Asks a guest to sign in and needs channel set by a play call. Choosing to sign in opens the
     * login activity with request code 100; declining or cancelling resumes the ad.
     */
    private void startGuest() {
        Metrics.event("guest_advertising_register", channel.id);
        Metrics.page("guest_advertising_register", channel.id);
        DialogTools.confirm(WinTools.getString(R.string.enter_title),
                WinTools.getString(R.string.enter_message),
                WinTools.getString(R.string.enter_message_no_ad),
                WinTools.getString(R.string.enter_message_ok_ad),
                View.TEXT_ALIGNMENT_TEXT_START, (dialog, which) -> {
                    Activity activity = DialogTools.getActivity();
                    if (activity instanceof EventsActivity) {
                        ((EventsActivity) activity).restoreView();
                    }
                    // which 0 sends the guest to login with this channel's content URI. Any other
                    // choice resumes the ad.
                    if (which == 0) {
                        Metrics.event("guest_advertising_start", channel.id);
                        Class<?> cls = Login2Activity.self != null ? Login2Activity.self.getClass() : Login2Activity.class;
                        Intent intent = new Intent(DialogTools.getActivity(), cls);
                        intent.putExtra("quickPay", true);
                        intent.putExtra("enter_phone", true);
                        intent.setAction("CHANNEL");
                        intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + channel.id));
                        DialogTools.getActivity().startActivityForResult(intent, 100);
                    } else {
                        Metrics.event("guest_advertising_register_no", channel.id);
                        action("ad_resume", 0, null);
                    }
                });
        // Listeners are attached only if the activity holds an alertDialog. Dismissing it clears
        // isSkip so payment can be opened again.
        if (((EventsActivity) DialogTools.getActivity()).alertDialog != null) {
            ((EventsActivity) DialogTools.getActivity()).alertDialog.setOnDismissListener(dialogInterface -> isSkip = false);
            ((EventsActivity) DialogTools.getActivity()).alertDialog.setOnCancelListener(dialogInterface -> {
                Metrics.backPage(channel.id);
                Metrics.event("guest_advertising_register_no", channel.id);
                action("ad_resume", 0, null);
            });
        }
    }


    /**
     * Shows the packet list. A selection goes through the parental code check when both
     * "settings_restrictions_parent_controls" and "settingsAccess" are true, and straight to
     * startPayment(packet) otherwise. The negative button and cancel both clear isSkip and resume
     * the ad.
     */
    private void startPayment() {
        String title = WinTools.getContext().getResources().getString(R.string.new_packets, channel.name);
        DialogTools.selectPacket(channel, title,
                WinTools.getContext().getResources().getString(R.string.new_packets_description),
                quickPackets, (dialog, which) -> {
                    if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
                        NumbersDialog.run(WinTools.getActivity(), WinTools.getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                            @Override
                            public boolean onSubmit(String passwThey) {
                                // With no signed-in user the code is refused.
                                if (Users.user == null) return false;
                                // The entered digits must equal the user's parental_code exactly.
                                // A mismatch shows an error and a toast and returns false.
                                boolean ok = passwThey.equals(Users.user.parental_code);
                                if (!ok) {
                                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                    Toasty.error(WinTools.getContext(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                }
                                return ok;
                            }

                            @Override
                            public void onHide() {
                                dialog.dismiss();
                                startPayment(quickPackets[which]);
                            }
                        });
                    } else {
                        dialog.dismiss();
                        startPayment(quickPackets[which]);
                    }
                }, (dialog, which) -> {
                    isSkip = false;
                    action("ad_resume", 0, null);
                });
        DialogTools.getAlertDialog().setOnCancelListener(dialogInterface -> {
            isSkip = false;
            action("ad_resume", 0, null);
        });
    }

    /**
     * Ends the ad session for the chosen packet. It cancels the ads, marks the result
     * ad_start_payment, clears Channel.current and notifies the listener. After 100 ms it opens
     * the settings activity on quick-pay page 202 with the packet.
     */
    private void startPayment(final Channel.QuickPackets packets) {
        isSkip = false;
        action("ad_cancel", 0);
        if (DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().dismiss();
        Activity activity = WinTools.CurrentActivity();
        if (activity != null)
            activity.setResult(ActivityResult.ad_start_payment.index());
        Channel.current = null;
        complete();
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(DialogTools.getActivity(), Settings2Activity.class);
            intent.putExtra("prefix", "quick");
            intent.putExtra("quickPay", true);
            intent.putExtra("page", 202);
            intent.putExtra("obj", packets);
            DialogTools.getActivity().startActivityForResult(intent, 100);
        }, 100);
    }

    /**
     * Plays a media file once the channel's packets are known. The first call loads them,
     * announces the first packet and calls itself again; a load error retries after 1 s.
     */
    protected void play(XMLVastModels.MediaFile mediaFile) {
        if (quickPackets == null) {
            channel.quickPackets(0, new Channel.QuickPackets.Loader() {
                @Override
                public void onLoad(Channel.QuickPackets[] packets) {
                    quickPackets = packets;
                    // Runtime errors from announcing the packet are printed so the play call below
                    // still runs.
                    try {
                        if (packets.length > 0)
                            action("play_quick_packets", 0, quickPackets[0]);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    AdManager.this.play(mediaFile);
                }

                @Override
                public void onError(int error, Message message) {
                    new Handler().postDelayed(() -> AdManager.this.play(mediaFile), 1000);
                }
            });
        } else {
            // With the packets loaded, the file plays only if the current activity is an
            // AdPlayActivity; otherwise nothing happens.
            if (WinTools.getActivity() instanceof AdPlayActivity)
                inner_play(mediaFile);
        }
    }

    protected void inner_play(XMLVastModels.MediaFile mediaFile) {
        // Sends the file to the player as an event, followed by the first packet if there is one.
        action("play_file", 0, mediaFile);
        if (quickPackets != null && quickPackets.length > 0)
            action("play_quick_packets", 0, quickPackets[0]);
    }

    /**
     * Creates and configures the dialog on first use. Later calls reuse the same dialog, updating
     * the packets and playing the new file.
     */
    protected void inner_play_dialog(XMLVastModels.MediaFile mediaFile) {
        if (adPlayDialog == null) {
            adPlayDialog = new AdPlayDialog(eventsActivity);
            adPlayDialog.setMediaFile(mediaFile);
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.setAllowDisable(adLinks.allow_disable);
            adPlayDialog.show();
        } else {
            adPlayDialog.setPackets(quickPackets);
            adPlayDialog.play(mediaFile);
        }
    }

    /**
     * Returns the shared manager. Later calls rebind it to the given activity through onCreate
     * while keeping the queue and listener state.
     */
    public static AdManager instance(EventsActivity eventsActivity) {
        if (manager == null) {
            manager = new AdManager(eventsActivity);
        } else {
            manager.onCreate(eventsActivity);
        }
        return manager;
    }

    /**
     * Result passed to onComplete: empty is set at start, ok after an ad finishes, field on a load
     * error and skip on skip.
     */
    public enum AdvertisingStatus {
        ok, empty, none, field, skip
    }

    /**
     * Starts a session with no preloaded ads, so the first ad comes from the first banner's VAST
     * response.
     */
    public void play(Channel channel, Channel.Stream stream, String place, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        play(stream.adLinks, new XMLVastModels.Ad[0]);
    }

    /**
     * Starts a session whose first ad is played by the given AdPlay, with the given ads queued
     * behind it.
     */
    public void play(Channel channel, Channel.Stream stream, String place, XMLVastModels.Ad[] ads, AdPlay adPlay, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        play(stream.adLinks, ads, adPlay);
    }

    /**
     * Uses an AdPlay preloaded by AdStarter when one exists and attaches it to this activity.
     * Otherwise it falls back to the given ads, or to an empty list when they are null.
     */
    public void play(Channel channel, Channel.Stream stream, String place, XMLVastModels.Ad[] ads, AdvertisingEventsListener advertisingEventsListener) {
        Log.i(TAG, "play");
        this.channel = channel;
        this.quickPackets = null;
        this.advertisingEventsListener = advertisingEventsListener;
        this.advertisingStatus = AdvertisingStatus.empty;
        currentPlace = place;
        adPlayCurrent = AdStarter.getPreoladsAdPlay();
        if (adPlayCurrent != null) {
            adPlayCurrent.addCalls(eventsActivity);
            play(stream.adLinks, ads, adPlayCurrent);
        } else {
            if (ads != null)
                play(stream.adLinks, ads);
            else
                play(stream.adLinks, new XMLVastModels.Ad[0]);
        }
    }

    /**
     * Ends the session: hides the loading indicator, notifies the listener and closes the ad
     * dialog if one is shown.
     */
    private void complete() {
        action("pbLoading", 0);
        Log.i(TAG, "complete");
        setLastTimeAdvertising(lastTimeAdvertising);
        collBack();
        if (adPlayDialog != null) {
            adPlayDialog.dismiss();
            adPlayDialog = null;
        } else {
            boolean isAdActivity = WinTools.getActivity() instanceof AdPlayActivity;
        }
    }

    /**
     * Calls the listener on the current activity's UI thread with the latest status. When there is
     * no current activity, the listener is not called.
     */
    private void collBack() {
        Activity activity = WinTools.CurrentActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                if (advertisingEventsListener != null)
                    advertisingEventsListener.onComplete(advertisingStatus);
            });
    }

    /**
     * Loads the banners and preloaded ads into the queues and starts with playNext, which plays a
     * preloaded ad or fetches the first banner.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] ads) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);
        // The arrays are copied into growable lists because playBanner appends to adsListLoad.
        adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        adsListLoad = new ArrayList<>(Arrays.asList(ads));
        adsIndexLoad = 0;
        Log.i(TAG, " ADLoadNumber: size:" + adsList.size());
        playNext();
    }

    /**
     * Same setup as above, but playback is handed to the given AdPlay instead of calling playNext.
     * The queue advances when an "ad_finish" event arrives.
     */
    private void play(AdLinks adLinks, XMLVastModels.Ad[] ads, AdPlay adPlay) {
        this.adLinks = adLinks;
        Log.i(TAG, "allowDisable:" + (adLinks.allow_disable ? 1 : 0));
        action("allow_disable", adLinks.allow_disable ? 1 : 0);
        action("pbLoading", 1);
        adsList = new ArrayList<>(Arrays.asList(adLinks.pre_roll));
        Log.i(TAG, " ADLoadNumber: size2:" + adLinks.pre_roll.length);
        adsListLoad = new ArrayList<>(Arrays.asList(ads));
        adsIndexLoad = 0;
        adPlay.play();
    }

    public static int getAdsIndex() {
        return adsIndex;
    }

    public static void setAdsIndex(int adsIndex) {
        AdManager.adsIndex = adsIndex;
        Log.i(TAG, "ADLoadNumber: adsIndex " + adsIndex);
    }

    public static void setCurrentPlace(String place) {
        currentPlace = place;
    }

    public static String getCurrentPlace() {
        return currentPlace;
    }

    public static void setLastTimeAdvertising(long lastTimeAdvertising) {
        Log.i(TAG, "pariod: lastTimeAdvertising = " + lastTimeAdvertising);
        AdManager.lastTimeAdvertising = lastTimeAdvertising;
    }

    /**
     * Takes time in seconds and returns true when more than that has passed since
     * lastTimeAdvertising. Example: last 1,000,000 ms, now 1,300,000 ms and time 240 give 300,000
     * > 240,000, so true; time 300 gives false because the test is strict.
     */
    public static boolean advertisingTime(long time) {
        Log.i(TAG, "period: diff " + ((System.currentTimeMillis() - lastTimeAdvertising) / 1000) + " lastTimeAdvertising:" + lastTimeAdvertising + " result:" + (System.currentTimeMillis() - lastTimeAdvertising > (time * 1000)));
        return (System.currentTimeMillis() - lastTimeAdvertising > (time * 1000));
    }

    public static long getLastTimeAdvertising() {
        return lastTimeAdvertising;
    }

    /**
     * Requests the banner's VAST document through VastLoader after UniqueManager rewrites its URL.
     * Any ads returned are appended to the queue before playNext runs. A null response is logged
     * as load_0 and still calls playNext, which moves on to the next banner.
     */
    private void playBanner(AdLinks.Banner banner) {
        try {
            Metrics.advertisement("0", "request", AdManager.getCurrentPlace(), AdManager.getAdsIndex(), channel == null ? 0 : channel.id);
            final String url = UniqueManager.updateUrl(banner.url);
            Log.i(TAG, "AdPlayDialog  play: " + url);
            VastLoader.getInstance().load(url, new VastLoader.LoadVast() {
                @Override
                public void onLoad(XmlData xmlData) {
                    if (xmlData == null) {
                        Log.i(TAG, "AdPlayDialog  ads: 0");
                        Metrics.advertisement("0", "load_0", AdManager.getCurrentPlace(), AdManager.getAdsIndex(), channel == null ? 0 : channel.id);
                    }else {
                        Metrics.advertisement("0", "load_" + xmlData.getAds().length, AdManager.getCurrentPlace(), AdManager.getAdsIndex(), channel == null ? 0 : channel.id);
                        Log.i(TAG, "AdPlayDialog  ads: " + xmlData.getAds().length);
                        Collections.addAll(adsListLoad, xmlData.getAds());
                    }
                    if (xmlData != null && xmlData.getAds().length > 0) {
                        Log.i(TAG, "ADLoadNumber: " + AdManager.getAdsIndex() + " url:" + url + " system: " + xmlData.getAds()[0].id);
                    }
                    playNext();
                }

                @Override
                public void onError(int error, Message message) {
                    Log.i(TAG, "AdPlayDialog:  error: " + error);
                    // A failed request ends the session through the "adv_error_load" event.
                    GlobalVar.GlobalVars().action("adv_error_load", 1);
                }
            });
        } catch (NullPointerException e) {
            GlobalVar.GlobalVars().action("adv_error_load", 1);
            e.printStackTrace();
        }
    }

    /**
     * Plays the next queued VAST ad if there is one. Otherwise it fetches the next banner while
     * banners remain and AdPlay.getPlayIndex() is below maxAdvertising, and failing that it fires
     * "adv_complete" and completes. Example: with 3 banners, maxAdvertising 2 and one ad per
     * banner, the third banner is never fetched once getPlayIndex() reaches 2.
     */
    private void playNext() {
        if (adsIndexLoad < adsListLoad.size()) {
            AdPlay adPlay = new AdPlay(adsListLoad.get(adsIndexLoad++), currentBanner, eventsActivity, channel != null ? channel.id : 0);
            adPlayCurrent = adPlay;
            adPlay.play();
        } else {
            if ((adsIndex < adsList.size() && AdPlay.getPlayIndex() < adLinks.maxAdvertising)) {
                currentBanner = adsList.get(adsIndex++);
                // The fetch is posted 10 ms later, so it runs from the message queue rather than
                // inside the current call.
                new Handler().postDelayed(() -> playBanner(currentBanner), 10);
            } else {
                Log.i(TAG, "ADLoadNumber: " + "adv_complete: " + adsIndex + " of " + adsList.size());
                Log.i(TAG, "ADLoadNumber: " + "getPlayIndex: " + AdPlay.getPlayIndex() + " of " + adLinks.maxAdvertising);
                Log.i(TAG, "adv_complete:" + adsIndex + " of " + adsList.size());
                action("adv_complete", 0, null);
                new Handler().postDelayed(this::complete, 10);
            }
        }
    }

    /**
     * Receives the final status once a session ends.
     */
    public interface AdvertisingEventsListener {
        void onComplete(AdvertisingStatus status);
    }

}
