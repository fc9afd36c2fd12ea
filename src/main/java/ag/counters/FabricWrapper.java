/*
 * Turns program, channel and video views into calls to one private rating method, and reports
 * sign-up and login attempts to Firebase Analytics as sign_up and login events that carry the
 * method and a success flag. A program rated with duration 1 is not passed on at once. Instead,
 * four delayed checks are posted, and each passes the program on with a larger value only if the
 * guide still shows the same schedule record.
 */
package ag.counters;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.tools.DataMain;
import ag.common.wrapper.FirebaseWrapper;

import android.os.Bundle;
import android.os.Handler;

public class FabricWrapper {

    /**
     * The channel and video paths give no duration, so they get 5.
     */
    private static void rating(String name, String content, String id){
        rating(name, content, id, 5);
    }

    public static void ratingProgram(Schedule record, int duration){
        if (record.program == null)
            return;
        // Duration 1 schedules follow-ups at fractions of the record length. For a duration of
        // 600, the checks run after 300, 200, 150 and 120 seconds with values 10, 5, 3 and 2. Each
        // re-entry uses a value other than 1, so it never schedules again.
        if (duration == 1){
            float total = record.duration;
            mark(record, Math.round(total / 2), 10);
            mark(record, Math.round(total / 3), 5);
            mark(record, Math.round(total / 4), 3);
            mark(record, Math.round(total / 5), 2);
            return;
        }

        rating(record.program.name, "program", String.valueOf(record.program.id), duration);
    }

    private static void mark(Schedule record, long seconds, int duration){
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        new Handler().postDelayed(() -> {
            Schedule data = DataMain.instance().getGuide();
            // A record that is no longer the current guide entry is dropped silently.
            if (data != null && data.id.equals(record.id))
                ratingProgram(record, duration);
        }, seconds * 1000);
    }

    public static void ratingChannel(Channel channel){
        rating(channel.name, "channel", String.valueOf(channel.id));
    }

    public static void ratingVideo(Video video){
        rating(video.name, "video", String.valueOf(video.id));
    }

    private static void rating(String name, String content, String id, int duration){
    }

    public static void auth(boolean signUp, boolean success, String method) {
        if (signUp)
            signUpEvent(success, method);
        else
            logLogin(success, method);
    }

    private static void signUpEvent(boolean success, String method) {

        // Any failure while logging is printed and not rethrown, so a login or sign-up flow never
        // fails because of analytics.
        try {
            Bundle params = new Bundle();
            params.putString("method", method);
            params.putBoolean("success", success);

            FirebaseWrapper.getFireBaseAnalytics().logEvent("sign_up", params);
        }catch (Exception e){ e.printStackTrace();}
    }

    private static void logLogin(boolean success, String method) {

        try {
            Bundle params = new Bundle();
            params.putString("method", method);
            params.putBoolean("success", success);

            FirebaseWrapper.getFireBaseAnalytics().logEvent("login", params);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
