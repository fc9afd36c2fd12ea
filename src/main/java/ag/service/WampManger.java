/*
 * Queues WAMP objects and drains them on the thread whose Looper created the Handler, running
 * again 10 ms after each pass. Ordinary objects are sent on as a wamp global action. A reconnect
 * object waits at the head of the queue until its event_time passes and then calls
 * WAMPClient.reconnectMain. The constructor starts the loop, so it must run on a thread that has a
 * Looper.
 */
package ag.service;

import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

public class WampManger {
    private final static String TAG = WampManger.class.getName();
    /**
     * Objects are handled in the order they were added.
     */
    private final ArrayList<WAMPClient.WAMPObject> arrayObject = new ArrayList<>();
    private ScheduledExecutorService executorService;

    public WampManger(){
        start();
    }

    protected void start(){
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            while (arrayObject.size() > 0) {
                WAMPClient.WAMPObject obj = arrayObject.get(0);
                // A reconnect marker at the head blocks every later object until its time comes;
                // an event_time of 0 or less means reconnect at once. Example: a marker due in 60
                // s stops each pass at this point for that minute.
                if (obj.type.equals("reconnect")) {
                    // время переподключения ещё не наступило - проверим при следующем запуске
                    if (obj.event_time <= 0) {
                    } else if (obj.event_time > System.currentTimeMillis()) break;
                    Log.i(TAG,
                            "wamp:" + TimeFunc.fullDate().format(obj.event_time).toString()
                                    + " - " + TimeFunc.fullDate().format(System.currentTimeMillis()).toString()
                                    + "different:" + (System.currentTimeMillis() - obj.event_time));
                    arrayObject.remove(obj);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        WAMPClient.reconnectMain();
                    }
                } else {
                    Log.i(TAG, "start:"+ obj.type);
                    // The action is posted as a separate message, so it runs after this drain pass
                    // finishes.
                    new Handler().post(() -> {
                        Log.i(TAG, "type:"+ obj.type);
                        GlobalVar.GlobalVars().action("wamp", 0L, obj);
                    });
                    arrayObject.remove(obj);
                }
            }
            // Schedules the next pass, so polling goes on for the life of the Looper; nothing in
            // this class stops it.
            start();
        }, 10);
    }

    public void add(WAMPClient.WAMPObject object){
        arrayObject.add(object);
        Log.i(TAG, "add:" + arrayObject.size());
    }
}
