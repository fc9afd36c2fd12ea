/*
 * Each instance registers itself with an EventsHandler as a frame under a unique key, and incoming
 * calls are routed to the overridable onEvent hook. Construction builds the key, then onCreate
 * registers it, and destroy removes the same key. Outgoing actions go to GlobalVar.runAction.
 */
package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;

//Class for handling functions of interface interaction
public class Events implements Common {
    /**
     * Shared by all instances and subclasses and incremented on every construction, so the third
     * instance gets the suffix _3.
     */
    static private int nKey = 0;
    protected EventsHandler eventsActivity;
    private String addKey = "";
    private final String key;

    public Events(EventsHandler obj) {
        nKey++;
        key = this.getClass().getCanonicalName() + "_" + nKey;
        onCreate(obj);
    }

    public EventsHandler getEventsActivity() {
        return eventsActivity;
    }

    public void onCreate(EventsHandler eventsHandler) {
        // Combines the simple name with key, which already holds the canonical name and counter;
        // destroy removes the frame under this same value.
        addKey = this.getClass().getSimpleName() + "_" + key;
        addCalls(eventsHandler);

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }

    public void addCalls(EventsHandler eventsActivity) {
        eventsActivity.addFrame(addKey, this);
        // destroy depends on this field being set here.
        this.eventsActivity = eventsActivity;
    }


    public void destroy() {
        eventsActivity.deleteFrame(addKey);

    }

    protected void action(String name, long Id) {
        action(name, Id, null);
    }

    protected void action(String name, long Id, JObject obj) {
        GlobalVar.GlobalVars().runAction(name, Id, obj);
    }

    protected void onEvent(String action, long Id, Intent intent) {
    }

    @Override
    public void call(String action, long Id, JObject obj) {
        Intent intent = new Intent("mainEvent");
        // The payload is attached only when it is non-null, so onEvent overrides must handle an
        // Intent without the obj extra.
        if (obj != null)
            intent.putExtra("obj", obj);
        onEvent(action, Id, intent);
    }
}
