package ag.a24h.common;

import ag.common.models.JObject;

import android.view.KeyEvent;

/**
 * Contract for frames that the hosting activity registers and sends events to.
 */
public interface Common {
    // вызывыается из родителем для любых событий
    void call(String event, long type, JObject data);

    // получает все события обработчик может быть прерван перезаписью (return true)
    boolean dispatchKeyEvent(KeyEvent event);

    // вызывыается из родителем для фокуса
    boolean focus();
}
