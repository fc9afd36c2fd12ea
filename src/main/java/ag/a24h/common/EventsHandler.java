/*
 * Contract for a host activity: a keyed registry of fragments, relaying actions to its main
 * handler, storing a playback Destination, and reporting whether it is a player.
 */
package ag.a24h.common;

import ag.a24h.api.models.system.Destination;
import ag.common.models.JObject;

import android.app.Activity;

public interface EventsHandler<T> { // Активити общающиеся с фрагментами
    void addFrame(String key, Common frame);

    void deleteFrame(String key);

    void callMain(String action, long type, JObject obj);

    Activity getActivity();

    void setDestination( Destination dest );

    void freeMemory();

    boolean isPlayActivity();
}
