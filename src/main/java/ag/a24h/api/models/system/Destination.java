/*
 * Turns a server-sent destination, an id with a type string, into an app action such as playing a
 * channel, opening a screen or redeeming a promo key. run first makes sure metadata is loaded and
 * then calls start, which switches on type; some branches load the target object asynchronously
 * before acting. Screens are launched from the current activity and receive this object or its id
 * as extras. getDeepLink maps the same types back to a content-scheme intent string.
 */
package ag.a24h.api.models.system;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.dialog.DialogTools;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PromoActivity;
import ag.common.data.DataLongObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Destination extends DataLongObject {
    private static final String TAG = "Destination";
    public static EventsFrame baseFragment;

    @SerializedName("type") public String type;
    @SerializedName("src") public String src;
    @SerializedName("title") public String title;
    @SerializedName("description") public String description;
    @SerializedName("timestamp") public long timestamp;

    public Destination(){
    }
    public Destination(long id, String type, long timestamp){
        // The id is stored in string form, so getId and getStringId both work on it later.
        this.setId(String.valueOf(id));
        this.type = type;
        this.timestamp = timestamp;
    }

    public void run(EventsFrame baseFragment){
        // start needs metadata such as the channel cache that DataMain serves, so it only runs
        // once that data is loaded.
        if (DataMain.instance().getLoadMetaData()){
            start(baseFragment);
        } else {
            DataMain.instance().load(new DataMain.Loader(){
                @Override
                public void onLoad() {
                    // Re-enters run after loading, so the check above passes and start is reached
                    // with the same fragment.
                    Destination.this.run(baseFragment);
                }

                @Override
                public void onInfo(String info) {
                    // Both load-failure paths report through the global error channel with code 4
                    // and do not retry.
                    GlobalVar.GlobalVars().error(new Message( new Message.Error(info)), 4L);
                }

                @Override
                public void onError(int errorNo, Message message) {
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            });
        }
    }

    protected void reload(){
        // Refreshes payment data after a promo-key attempt; results are not used here.
        DataMain.instance().loadPaymentData(new DataMain.Loader() {
            @Override
            public void onLoad() {
            }
            @Override
            public void onInfo(String info) {
            }
            @Override
            public void onError(int errorNo, Message message) {
            }
        });
    }

    private void start(Class<?> cl, String action, EventsFrame baseFragment){
        // The fragment's context is preferred and the global context is the fallback; it only
        // builds the intent, while the launch always goes through the current activity with
        // request code 100.
        Context context = null;
        if (baseFragment != null)
            context = baseFragment.getContext();
        if (context == null)
            context = WinTools.getContext();
        Intent intent = new Intent(context, cl);
        if (action != null){
            intent.setAction(action);
        }
        WinTools.CurrentActivity().startActivityForResult(intent, 100);
    }

    private void startRowSets(){
        if ( WinTools.getContext() != null){
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.rowSetActivity);
            // The whole destination is passed as an extra, so the row-set screen can read its
            // type, id and texts.
            intent.putExtra("destination", this);
            WinTools.CurrentActivity().startActivityForResult(intent, 100);
        }
    }

    private void startRow(){
        // Does nothing when no global context is set.
        if ( WinTools.getContext() != null){
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.gridActivity);
            intent.putExtra("destination", this);
            WinTools.CurrentActivity().startActivityForResult(intent, 100);
        }
    }

    /**
     * Uses the string id, so content ids need not be numeric.
     */
    private void startContent(String content_id){
        if ( WinTools.getContext() != null){
            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.contentCardActivity);
            intent.putExtra("content_id", content_id);
            WinTools.CurrentActivity().startActivityForResult(intent, 100);
        }
    }

    protected void promoKey(String promo_key){
        // Logs the attempt first, so metrics count it even if activation fails.
        Metrics.event("deeplink_promo_key", promo_key);
        // The key is sent with a fixed prefix added in front.
        PromoKeys.active("pubW7B3a_"+ promo_key, new PromoKeys.PromoKeysResult.Result(){
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                String description = result.description;
                Metrics.event("promo_key_ok", promo_key);
                reload();
                // A second payment refresh follows 300000 ms (five minutes) later; the no-argument
                // Handler posts on the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                }, 300000);
                DialogTools.alert(WinTools.CurrentActivity().getString(R.string.ok_promo_code), description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Both success and error paths call backPage(0) after handling.
                Metrics.backPage(0);
            }

            @Override
            public void onError(int errorNo, Message message) {
                Metrics.event("promo_key_error", promo_key);
                Metrics.backPage(0);
                // Falls back to an empty description when the message or any nested part is null.
                String description = (message != null && message.error != null && message.error.message != null)?
                        message.error.message: "";

                // This error code alone leads to a login offer; every other error reloads and
                // shows a plain alert.
                if (message != null && message.error_code != null && message.error_code.equals("Promo_key_for_guest_not_allowed")){
                    Metrics.event("guest_promo_key_register", promo_key);
                    DialogTools.confirm(
                            WinTools.getString(R.string.enter_title),
                            description,
                            WinTools.getString(R.string.enter_message_no),
                            WinTools.getString(R.string.enter_message_ok),
                            (dialog, which) -> {
                                Activity activity = DialogTools.getActivity();
                                // The activity's view is restored before either choice is handled,
                                // so the screen behind the dialog comes back.
                                if (activity instanceof EventsActivity){
                                    ((EventsActivity)activity).restoreView();
                                }
                                // Button index 0 is the choice that starts login.
                                if (which == 0){
                                    Metrics.event("guest_promo_key_register_start", promo_key);
                                    Class<?> login;
                                    // Uses the class of the live login activity when one exists,
                                    // otherwise the base login class.
                                    if (Login2Activity.self != null){
                                        login = Login2Activity.self.getClass();
                                    } else {
                                        login = Login2Activity.class;
                                    }
                                    Intent intent = new Intent(DialogTools.getActivity(), login);
                                    intent.putExtra("enter_phone", true);
                                    intent.setAction("PROMO_KEY");
                                    // The promo key travels in the data URI path under promo_key,
                                    // next to the PROMO_KEY action and the enter_phone flag.
                                    intent.setData(Uri.parse("content://"+GlobalVar.GlobalVars().app().getPackageName()+"/promo_key/"+promo_key));
                                    DialogTools.getActivity().startActivityForResult(intent, 100);
                                } else {
                                    Metrics.event("guest_promo_key_register_no", promo_key);
                                }
                            }
                    );
                } else {
                    reload();
                    DialogTools.alert(WinTools.CurrentActivity().getString(R.string.error_promo_code), description, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
        });
    }

    protected void setting(int page){
        // The id serves as the settings page number.
        Intent intent = new Intent(WinTools.CurrentActivity(), Settings2Activity.class);
        intent.putExtra("page", page);
        WinTools.CurrentActivity().startActivityForResult(intent, 100);
    }

    protected void update(){
        // Skipped when no current activity exists; update uses request code 1, not 100.
        if ( WinTools.CurrentActivity() != null){
            Intent intent = new Intent(WinTools.CurrentActivity(), SelfUpdateActivity.class);
            intent.putExtra("auto_start", true);
            WinTools.CurrentActivity().startActivityForResult(intent, 1);
        }

    }
    public void start(EventsFrame baseFragment){
        // A null type does nothing; an unknown type falls to default and also does nothing.
        if (type == null ) return;
        switch (type){
            case "channel-last-aired":
                // Opens the play screen with the CATALOG action.
                start( ActivityManager.playActivity, "CATALOG", baseFragment);
                break;
            case "program":
                // Here and in the video case the fragment is used without a null check, so these
                // types need a non-null baseFragment.
                baseFragment.showProgram( getId());
                break;
            case "channel":
                // Looks in the local channel cache first and fetches the channel only on a miss;
                // timestamp is forwarded as the playback position.
                Channel channel = DataMain.instance().get( getId());
                if (channel == null ){
                    Channel.one((int) getId(), new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel channel) {
                            if (baseFragment != null)
                                baseFragment.playChannel(channel, timestamp);
                        }

                        @Override
                        public void onError(int errorNo, Message message) {
                            GlobalVar.GlobalVars().error(message, 2L);
                        }
                    });
                } else {
                    if (baseFragment != null)
                        baseFragment.playChannel(channel, timestamp);
                }
                break;
            case "filter":
                if (baseFragment != null)
                    baseFragment.showFilter( getId());
                break;
            case "promo_key":
                // Promo keys and content use the string id.
                promoKey(getStringId());
                break;
            case "packet":
                Packet.packetsOne( getId(), new Packet.LoaderOne() {
                    @Override
                    public void onError(int errorNo, Message message) {
                        Log.i(TAG, "error:" + message);
                    }
                    @Override
                    public void onLoad(Packet obj) {
                        Intent intent = new Intent(WinTools.CurrentActivity(), Settings2Activity.class);
                        // Page 202 of settings is opened with the loaded packet as extra obj.
                        intent.putExtra("page", 202);
                        intent.putExtra("obj", obj);
                        WinTools.CurrentActivity().startActivityForResult(intent, 100);
                    }
                });
                break;
            case "update":
                update();
                break;
            case "setting":
                setting((int) getId());
                break;
            case "rowset" :
                startRowSets();
                break;
            case "video" :
                baseFragment.showVideo(getId());
                break;
            case "row" :
                startRow();
                break;
            case "image":
            case "text":
                // Requires a fragment with a context, because the promo screen is launched from
                // that fragment with request code 2.
                if (baseFragment != null && baseFragment.getContext() !=null ) {
                    Intent intent = new Intent(baseFragment.getContext(), PromoActivity.class);
                    intent.putExtra("promo", this);
                    baseFragment.startActivityForResult(intent, 2);
                }
                break;
            case "content" :
                startContent(getStringId());
                break;
            case "playVideo" :
                Video.one((int)getId(), new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video video) {
                        Intent intent = new Intent(WinTools.CurrentActivity(), VodActivity.class);
                        intent.putExtra("video", video);
                        // For playVideo, the timestamp field carries the episode id.
                        intent.putExtra("episode_id", timestamp);
                        WinTools.CurrentActivity().startActivityForResult(intent, 1);
                    }
                    @Override
                    public void onError(int errorNo, Message message) {
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
                break;
            case "playChannel":
                // Same cache-then-fetch order as the channel case, but playback goes through
                // channelPlayback instead of the fragment.
                channel = DataMain.instance().get( getId());
                if (channel == null ){
                    Channel.one(getId(), new Channel.LoaderOne() {
                        @Override
                        public void onLoad(Channel channel) {
                            channelPlayback(channel, timestamp);
                        }

                        @Override
                        public void onError(int errorNo, Message message) {
                            GlobalVar.GlobalVars().error(message, 2L);
                        }
                    });
                } else {
                    channelPlayback(channel, timestamp);
                }
                break;
            default:
                break;
        }
    }

    private void channelPlayback(Channel channel, long timestamp){
        // The second argument is true only when timestamp is 0.
        channel.playBack(timestamp, timestamp == 0L, true, true, () -> {
            // The completion callback hides the catalog, shows the player and clears the active
            // adapter; the controls appear 100 ms later.
            GlobalVar.GlobalVars().action("hideCatalog", 0L);
            GlobalVar.GlobalVars().action("showPlayer", 0L);
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(() ->{
                GlobalVar.GlobalVars().action("showPlayerControls", 0L);
            }, 100);
        });
    }

    public String getDeepLink( String package_name){
        String action;
        String prefix;
        // Switching on a null type throws NullPointerException, so type must be set.
        switch (type){
            case "promo_key":
                action = "PROMO_KEY";
                prefix = type;
                break;
            case "filter":
                action = "FILTER";
                prefix = type;
                break;
            case "program":
                action = "PREVIEW";
                prefix = type;
                break;
            case "channel":
                action = "CHANNEL";
                // Channels and videos get a plural path prefix; for example, type channel with id
                // 5 gives the path channels/5 and action CHANNEL.
                prefix = type+"s";
                break;
            case "video":
                action = "VIDEO";
                prefix = type+"s";
                break;
            case "image":
                action = "IMAGE";
                prefix = type;
                break;
            case "text":
                action = "text";
                prefix = type;
                break;
            case "content":
                action = "CONTENT";
                prefix = type;
                break;
            case "packet":
                action = "PACKET";
                prefix = type;
                break;
            default :
                // Unknown types give an empty action and prefix, leaving an empty path segment
                // before the id.
                action = "";
                prefix = "";
                break;
        }
        // The intent string targets TvLoginActivity in the given package, with the launcher
        // category and the path built from prefix and string id.
        return "content://"+package_name+"/"+prefix+"/"+getStringId()+"#Intent;action="+action+";category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package="+package_name+";component="+package_name+"/.TvLoginActivity;end";
    }

}
