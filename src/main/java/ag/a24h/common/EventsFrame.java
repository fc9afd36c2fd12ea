/*
 * The navigation and playback operations a fragment offers: opening filters, programs, content and
 * videos, and playing channels or content, plus the context and activity launching they need.
 */
package ag.a24h.common;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Schedule;

import android.content.Context;
import android.content.Intent;

public interface EventsFrame {
    void showFilter(long filterId);

    void showProgram(long id);

    void showContent(String id);

    void playContent(Content content, Schedule[] schedules);

    void playChannel(Channel channel, long start);

    void startActivityForResult(Intent intent, int requestCode);

    Context getContext();

    public void showVideo(long id);
}
