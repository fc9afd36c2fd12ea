// Stands in for the platform's WAMP router, the remote-control server that the network answer names: a router of
// ws.wamp.jawampa:jawampa-netty with the realm of data.json on ws://127.0.0.1:18081/ws, the address of R.string.wamp_router.
// ApiServer.start() starts it once; a test may stop it and start it again, as when the server goes away and comes back.
package ag.stub;

import java.net.URI;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public final class WampServer {
    public static final String ADDRESS = "ws://127.0.0.1:18081/ws", REALM = "realm1";
    private static WampRouter router;
    private static SimpleWampWebsocketListener listener;

    private WampServer() {
    }

    /** Starts the router unless it runs. */
    public static synchronized void start() {
        if (listener != null) return;
        try {
            router = new WampRouterBuilder().addRealm(REALM).build();
            listener = new SimpleWampWebsocketListener(router, URI.create(ADDRESS), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        listener.start();
        ApiServer.log("WAMP router on " + ADDRESS);
    }

    /** Stops the router; its sessions are closed. */
    public static synchronized void stop() {
        listener.stop();
        router.close().toBlocking().lastOrDefault(null);
        listener = null;
    }
}
