/*
 * Keeps one WAMP session to a router, authenticated by ticket with the user id and device id, and
 * uses it both to receive events and to make calls. On join it stores the session, sets initWamp,
 * subscribes to four topics and registers a procedure under each subscribed topic. Incoming events
 * and reconnect markers go to the shared WampManger queue. call sends a JSON object to a topic and
 * turns volume replies into global actions, or asks for a reconnect when the session is down. On
 * disconnect it drops subscriptions and registrations and queues a reconnect for one minute later.
 * Below API level 24 connect does nothing.
 */
package ag.service;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import io.crossbar.autobahn.wamp.Client;
import io.crossbar.autobahn.wamp.Session;
import io.crossbar.autobahn.wamp.auth.TicketAuth;
import io.crossbar.autobahn.wamp.types.CloseDetails;
import io.crossbar.autobahn.wamp.types.ExitInfo;
import io.crossbar.autobahn.wamp.types.InvocationDetails;
import io.crossbar.autobahn.wamp.types.Registration;
import io.crossbar.autobahn.wamp.types.SessionDetails;
import io.crossbar.autobahn.wamp.types.Subscription;
import io.crossbar.autobahn.websocket.WebSocketConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class WAMPClient {

    private final static String TAG = WAMPClient.class.getName();

    /*
     * Клиент подключения WAMP
     */
    private static Client wampClient;

    /**
     * Set on join and read by the static call method; null until the first join.
     */
    private static Session currentSession;

    protected static WebSocketConnection webSocketConnection = new WebSocketConnection();

    /**
     * Set only on join; reconnectMain and onDisconnectCallback do nothing until it is true.
     */
    protected static boolean initWamp = false; // флаг подключния

    /**
     * Only reconnectMain sets this, and while it is true further reconnectMain calls return at
     * once.
     */
    protected static boolean isReconected = false;

    /**
     * The single thread the Session runs on; main makes a new one on each call and
     * onDisconnectCallback shuts it down.
     */
    ExecutorService executor;

    /**
     * The instance the static methods use; each connect replaces it.
     */
    private static WAMPClient client;

    /**
     * Created once, on the first connect, and kept across reconnects, so queued objects outlive
     * any one client.
     */
    private static WampManger wampManger;

    /**
     * Filled as subscribe and register calls complete, so onDisconnectCallback can undo them.
     */
    protected final ArrayList<Registration> listRegistration = new ArrayList<Registration>();
    protected final ArrayList<Subscription> listSubscription = new ArrayList<Subscription>();

    public static void connect(Users.Network.WAMP WAMP) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        // The router in the argument is overwritten with the resource value, so only the realm is
        // taken from the argument.
        WAMP.router = WinTools.getString(R.string.wamp_router);
        Log.i(TAG, "wamp router: " + WAMP.router);
        Log.i(TAG, "wamp realm: " + WAMP.realm);

        if (wampManger == null) wampManger = new WampManger();
        // A new client is built on every call and replaces the one used by call and isConnected.
        client = new WAMPClient();
        client.main(WAMP.router, WAMP.realm);

    }

    public CompletableFuture<ExitInfo> main(String router, String realm) {
        executor = Executors.newSingleThreadExecutor();

        final Session session = new Session(executor); // создание сессии
        // Two join listeners: one registers the authenticate procedure, the other stores the
        // session and subscribes.
        session.addOnJoinListener((s, details) -> onConnectCallback(s)); // registering is allowed only once joined
        session.addOnJoinListener(this::onJoinCallback);
        session.addOnLeaveListener(this::onLeaveCallback);
        session.addOnDisconnectListener(this::onDisconnectCallback);

        // Device.device and Users.user must be set before connecting, because their ids are the
        // ticket credentials.
        final String deviceId = Device.device.id;
        Log.i(TAG, "DeviceId:" + deviceId);
        final String userID = String.valueOf(Users.user.id);
        Log.i(TAG, "UserID:" + userID);
        final TicketAuth auth = new TicketAuth(userID, deviceId);


        wampClient = new Client(session, router, realm, auth);
        // Returns the future that completes when the client exits; connect ignores it.
        return wampClient.connect();
    }

    public static boolean isConnected() {
        if (wampClient != null) {
            // main sets wampClient only after connect has set client, so a non-null wampClient
            // means client is usable here.
            return client.isConnectedSession();
        }
        return false;
    }

    public static void reconnectMain(){
        // Reconnects only after a first successful join, and only while the network WAMP settings
        // exist.
        if (isReconected) return;
        if (!initWamp || Users.network == null || Users.network.wamp == null) return;

        isReconected = true;
        connect(Users.network.wamp);
    }

    private void reconnectSession() {
        if (currentSession != null) {
            if (!currentSession.isConnected()) {
                // Connects the stored Client again; nothing happens if no session has joined yet
                // or if it is still connected.
                wampClient.connect();
            }
        }
    }

    private boolean isConnectedSession() {
        if (currentSession != null) {
            return currentSession.isConnected();
        }
        return false;
    }

    /**
     * Handler for the authenticate procedure; it only logs and returns an empty result list.
     */
    private List<Object> test(List<String> values, InvocationDetails details) {
        Log.i(TAG, "test");
        return new ArrayList<Object>();
    }


    public static void callUser(WAMPObject Object) {

        // Requires Users.user; the topic is the users topic followed by the user id.
        final String topic = "tv.platform24.users." + Users.user.id;
        call(topic, Object);
    }

    public static void callDevice(String deviceId, WAMPObject Object) {
        if (deviceId == null) return;

        final String topic = "tv.platform24.devices." + deviceId;
        call(topic, Object);
    }

    protected static void call(String topic, WAMPObject Object) {
        // The object is serialized and logged before the client check, so calls made before
        // connect are logged and then dropped.
        final String value = new Gson().toJson(Object);
        Log.i(TAG, "call:  " + topic + ":" + value);
        if (client == null) {
            return;
        }
        // A call made while the session is down is neither queued nor retried; reconnectSession
        // only restarts the connection.
        if ((currentSession != null) && currentSession.isConnected()) {

            currentSession.call(topic, value).whenComplete((result, ex) -> {
                if (ex == null) {
                    WAMPVideoPlaybackEventObject object = null;
                    try {
                        // Only the first result is read. Only volume-max and volume-value
                        // replies are forwarded as actions, with value parsed as an integer.
                        Log.i(TAG, String.format("callDevice Got result topic %s, count: %d | %s ", topic, result.results.size(), result.results.get(0).toString()));

                        String text = result.results.get(0).toString();

                        Log.i(TAG, String.format("Result %s", text));

                        object = new Gson().fromJson(text, WAMPVideoPlaybackEventObject.class);
                    } catch (JsonSyntaxException | IndexOutOfBoundsException er) {
                        Log.i(TAG, "error:" + er.getMessage());
                    }

                    if (object != null && object.type != null){
                        try {
                            if (object.type.equals("volume-max")) {
                                // A value that is missing or not an integer throws
                                // NumberFormatException, which is only logged. Example: type
                                // volume-max with value "15" sends volumeMax with 15.
                                GlobalVar.GlobalVars().action("volumeMax", Integer.parseInt(object.value));
                            }
                            if (object.type.equals("volume-value")) {
                                GlobalVar.GlobalVars().action("valueVolume", Integer.parseInt(object.value));
                            }
                        } catch (NumberFormatException er) {
                            Log.i(TAG, "error:" + er.getMessage());
                        }
                    }

                } else {
                    Log.e(TAG, String.format("callDevice ERROR %s - call failed: %s ", topic, ex.getMessage()));
                    ex.printStackTrace();

                    StackTraceElement[] element = ex.getStackTrace();

                    for (StackTraceElement el : element) {
                        Log.i(TAG, String.format("file:%s, m %s", el.getFileName(), el.getMethodName()));
                    }

                    ex.printStackTrace();

                }
            });

        }else {
           // Reached only when a client exists but the session is missing or disconnected.
           client.reconnectSession();
        }

    }

    private void onConnectCallback(Session session) {
        Log.i(TAG, "Session connected, ID=" + session.getID());
        session.register("tv.platform24.authenticate", this::test).thenAccept(registration -> {
            Log.i(TAG, "Registered procedure: " + registration.procedure);
        });
    }

    private void onJoinCallback(Session session, SessionDetails details) {
        // Stored before subscribing so call can use the session as soon as it has joined.
        currentSession = session;
        Log.i(TAG, "onJoinCallback getID:" + currentSession.getID());
        Log.i(TAG, "onJoinCallback details:" + details.authid);

        initWamp = true;

        final Consumer<String> cSlist = cString -> {
            Log.i(TAG, String.format("cString  %s ", cString));
            // Every event on any of the four topics is parsed as a playback event object and
            // queued for WampManger to send on.
            wampManger.add(new Gson().fromJson(cString, WAMPVideoPlaybackEventObject.class));
        };
        final String topic[] = new String[4];
        topic[0] = "tv.platform24.users";
        topic[1] = "tv.platform24.users." + Users.user.id;
        topic[2] = "tv.platform24.devices." + Device.device.id;
        // Requires Users.user, its provider and Device.device. The topics cover all users, this
        // user, this device and this provider.
        topic[3] = "tv.platform24.providers." + Users.user.provider.id;


        // subscribe and register run asynchronously, so the lists fill in order of completion, not
        // in topic order.
        for (int topicIndex = 0; topicIndex < topic.length; topicIndex++) {
            String successTopic = topic[topicIndex];
            Log.i(TAG, "topick:" + successTopic);
            // Events go to the WampManger queue. A procedure with the same name is registered only after the
            // subscription succeeds, and both are kept for cleanup on disconnect.
            session.subscribe(successTopic, cSlist, String.class).thenAccept(subscription -> {
                listSubscription.add(subscription);
                Log.i(TAG, String.format("Subscribed to topic: %s", subscription.topic));
                String topicCallDef = subscription.topic;
                Log.i(TAG, "register start:" + topicCallDef);
                session.register(topicCallDef, this::add2).thenAccept(registration -> {
                    Log.i(TAG, "Registered procedure: " + registration.procedure);
                    listRegistration.add(registration);
                });
            });
        }
    }

    private void onLeaveCallback(Session session, CloseDetails details) {
        Log.i(TAG, String.format("Left reason=%s, message=%s", details.reason, details.message));
    }

    private void onDisconnectCallback(Session session, boolean wasClean) {
        // A disconnect before the first join is ignored, so a failed first connection queues no
        // reconnect.
        if (!initWamp) return;

        Log.i(TAG, String.format("Session with ID=%s, disconnected.", session.getID()));
        final WAMPObject Object = new WAMPObject(
                "reconnect"
        );
        // Unsubscribe and unregister requests go to the session that has just disconnected.
        for (Subscription Subscription : listSubscription) {
            session.unsubscribe(Subscription);
        }
        for (Registration RegistrationCaller : listRegistration) {
            session.unregister(RegistrationCaller);

        }

        // Example: a disconnect at time T queues a reconnect marker with event_time T + 60000 ms,
        // which WampManger holds until that moment.
        Object.event_time = System.currentTimeMillis() + (60 *1000);
        wampManger.add(Object);

        // Waits up to 5 seconds for pending session tasks, then drops the reference so the next
        // main call builds a fresh executor.
        if (executor != null){
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor = null;
        }

    }

    /**
     * The JSON payload for calls and events. type names the event and source is always this
     * device, so Device.device must be set before one is built.
     */
    public static class WAMPObject extends DataObject {
        @SerializedName("type")
        public final String type;
        @SerializedName("source")
        public final WAMPObject.WAMPTarget source;
        @SerializedName("value")
        public String value;
        @SerializedName("event_time")
        public long event_time; // время События

        public WAMPObject(final String type) {
            this.type = type;
            this.source = new WAMPObject.WAMPTarget(
                    "device",
                    Device.device.id
            );

        }

        public static class WAMPTarget extends DataObject {
            @SerializedName("type")
            public final String type;
            @SerializedName("id")
            public final String id;

            WAMPTarget(final String type, final String id) {
                this.type = type;
                this.id = id;
            }
        }
    }



    /**
     * Procedure handler for every subscribed topic. It reads only the first argument as JSON and
     * answers the two volume queries with an object of the matching reply type whose value is
     * unset. Every other type gets an empty JSON object.
     */
    private List<Object> add2(List<String> values, InvocationDetails details) {
        Log.i(TAG, "add2");
        Log.i(TAG, "add size:" + values.size());
        Log.i(TAG, "add value:" + values.get(0));
        Log.i(TAG, "session: " + details.session.getID());

        WAMPVideoPlaybackEventObject resultSend = null;

        // Needs at least one argument whose type is not null, since a switch on a null String
        // throws NullPointerException.
        WAMPVideoPlaybackEventObject Object = new Gson().fromJson(values.get(0), WAMPVideoPlaybackEventObject.class);
        Log.i(TAG, "call type:" + Object.type);
        switch (Object.type) {
            case "get-playback-position": {
                break;
            }
            case "get-vod-playback-position": {
                break;
            }
            case "playback-vod-position": {
                // объект создаётся, но в ответ не отправляется
                WAMPVideoPlaybackEventObject positionObject = new WAMPVideoPlaybackEventObject("volume-value");
                positionObject.value = Object.value;
                break;
            }
            case "get-volume-max": {
                resultSend = new WAMPVideoPlaybackEventObject("volume-max");
                break;
            }
            case "get-volume-value": {
                resultSend = new WAMPVideoPlaybackEventObject("volume-value");
                break;
            }
            case "volume": {
                break;
            }

        }

        // Example: get-volume-max returns one JSON string holding a volume-max object with this
        // device as its source.
        if (resultSend != null)
            return Collections.singletonList(new Gson().toJson(resultSend));


        return Collections.singletonList("{}");

    }

    /**
     * The payload classes build on each other: position adds a position to WAMPObject, this class
     * adds an episode, and the event class adds a duration, so one class can parse every incoming
     * message.
     */
    public static class WAMPVideoPlaybackObject extends WAMPPlaybackPositionObject {
        @SerializedName("episode")
        public long episode;

        public WAMPVideoPlaybackObject(final String type) {
            super(type);
        }
    }

    public static class WAMPPlaybackPositionObject extends WAMPObject {
        @SerializedName("position")
        public long position;

        public WAMPPlaybackPositionObject(final String type) {
            super(type);
        }
    }

    public static class WAMPVideoPlaybackEventObject extends WAMPVideoPlaybackObject {
        @SerializedName("duration")
        public long duration;

        public WAMPVideoPlaybackEventObject(final String type) {
            super(type);
        }
    }

}
