package ag.a24h.common;

import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.common.wrapper.FirebaseWrapper;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static helpers that send analytics events. lastVideo and lastSchedule suppress repeated view
 * events for the same item.
 */
public class FireBaseWrapper {
    public static Schedule lastSchedule;
    public static Video lastVideo;
    public static FirebaseAnalytics getFireBaseAnalytics(){
        return FirebaseWrapper.getFireBaseAnalytics();
    }

    /**
     * The three commerce events share one bundle layout. Quantity is always 1, value equals price,
     * currency is RUB, and premium goes under "success". Example: price 299.0 is sent as both
     * PRICE and VALUE 299.0.
     */
    public static void AddToCart(long item_id, String item_name, float price, String category, boolean premium) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item_id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        bundle.putBoolean("success", premium);

        getFireBaseAnalytics().logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }

    public static void Purchase(long item_id, String item_name, float price, String category, boolean premium) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item_id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        bundle.putBoolean("success", premium);

        getFireBaseAnalytics().logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
    }

    public static void StartCheckout(long item_id, String item_name, float price, String category, boolean premium) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item_id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        bundle.putBoolean("success", premium);

        getFireBaseAnalytics().logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }

    public static void fabric(Video play) {
        // Only consecutive repeats are skipped. Another video in between makes the same id log
        // again.
        if (lastVideo != null && lastVideo.id == play.id)
            return;

        // Updated before logging, so a log that throws below is not retried for the same video.
        lastVideo = play;

        try {
            Bundle bundle = new Bundle();
            bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, lastVideo.name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "vod");
            // Example: id 42 is sent as "video-42".
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "video-" + lastVideo.id  );

            FirebaseWrapper.mFireBaseAnalytics.logEvent( FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fabric(Schedule _play) {
        // A previous schedule without a program never suppresses the next event.
        if (lastSchedule != null && lastSchedule.program != null && lastSchedule.id.equals(_play.id))
            return;

        lastSchedule = _play;

        try {
            Bundle bundle = new Bundle();
            bundle.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            // A schedule without a program throws here inside the try. The event is then dropped
            // and only the stack trace is printed.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, lastSchedule.program.name );
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live"  );
            // Example: program id 7 is sent as "prg-7".
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "prg-" + lastSchedule.program.id );
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, lastSchedule.program.name);

            FirebaseWrapper.mFireBaseAnalytics.logEvent( FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
