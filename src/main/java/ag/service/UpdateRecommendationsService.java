/*
 * Loads the user's recommended videos once for each start command and publishes them on a worker
 * thread, so the main thread never waits on the TV provider. One failing video is logged and
 * skipped. Either outcome ends with stopSelf for this start.
 */
package ag.service;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.common.wrapper.AndroidTVWrapper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Refreshes the app's recommendations on the TV home screen: loads the user's recommended videos
 * and publishes each to the preview channel through AndroidTVWrapper, off the main thread.
 */
public class UpdateRecommendationsService extends Service {
    private static final String TAG = UpdateRecommendationsService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Video.recommended(new Video.Loader() {
            @Override
            public void onLoad(Video[] videos) {
                new Thread(() -> {
                    // Channels are set up once, before any video is published to them.
                    AndroidTVWrapper.initChannels();
                    for (Video video : videos) {
                        try {
                            AndroidTVWrapper.AndroidTV(video, 0, 0);
                        } catch (RuntimeException e) {
                            Log.i(TAG, "video " + video.id + ": " + e.getMessage());
                        }
                    }
                    // stopSelf with this start's id stops the service only if no later start
                    // command has arrived, so a newer refresh keeps running.
                    stopSelf(startId);
                }).start();
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "recommended error:" + code);
                stopSelf(startId);
            }
        }, 0);
        // If the system kills the service, it is not restarted until the next explicit start.
        return START_NOT_STICKY;
    }
}
