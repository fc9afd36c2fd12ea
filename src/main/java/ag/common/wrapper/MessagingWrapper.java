/*
 * Manages cloud-messaging topic subscriptions for the device and picks the authorization topic
 * from the current login state. initTopics joins one of two auth topics plus three shared topics,
 * and removeNewUser drops the unauthorized topic once the user is logged in. Subscription results
 * arrive asynchronously and are only logged.
 */
package ag.common.wrapper;

import ag.a24h.api.Auth;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingWrapper extends Wrapper {
    private final static String TAG = MessagingWrapper.class.getName();
    private static final String allUsers = "all_users";
    private static final String allUsersCondition = "all_users_condition";
    private static final String Authorized = "authorized_";
    private static final String newUser = "unauthorized_";
    private static final String system = "system";


    /**
     * Exactly one of the two prefixed topics is joined. Calling this again after login adds the
     * authorized topic but does not leave the unauthorized one; removeNewUser handles that.
     */
    public static void initTopics() {
        if(Auth.isAuth()) {
            initTopic(Authorized);
        } else {
            initTopic(newUser);
        }
        initTopic(allUsers);
        initTopic(allUsersCondition);
        initTopic(system);
    }



    /**
     * Delivery-metrics export is switched on both before and after the subscribe request. Runtime
     * exceptions and linkage errors from the messaging library are printed and do not reach the
     * caller.
     */
    public static void initTopic(final String name) {
        try {
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
            FirebaseMessaging.getInstance().subscribeToTopic(name)
                    .addOnSuccessListener(t -> Log.i(TAG, "subscribeToTopic:" + name))
                    .addOnCanceledListener(() -> Log.i(TAG, "subscribeToTopic:"))
                    .addOnFailureListener(e -> Log.i(TAG, "Failure subscribeToTopic:" + name));
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (RuntimeException | NoSuchMethodError | AbstractMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only success and cancellation are logged, so a failed unsubscribe stays silent; runtime
     * exceptions are printed.
     */
    public static void removeTopic(String topicString) {
        try{
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicString)
                    .addOnSuccessListener(t -> Log.i(TAG, "unsubscribeFromTopic:" + topicString))
                    .addOnCanceledListener(() -> Log.i(TAG, "unsubscribeFromTopic:"));
        } catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Пользователь был неверифицированным и стал верифицированными, удаляем его из категории
     */
    public static void removeNewUser() {
        // Does nothing while unauthenticated, so the unauthorized topic stays subscribed until
        // login.
        if(Auth.isAuth())
            removeTopic((newUser));
    }
}
