package ag.service;

import ag.common.tools.GlobalVar;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the device's FCM token and its push messages. Device sends the stored push_token with
 * its next update, which push_token_set forces once. A message's notification data takes the path
 * of the NOTIFICATION broadcast.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        GlobalVar.GlobalVars().setPrefStr("push_token", token);
        GlobalVar.GlobalVars().setPrefBoolean("push_token_set", true);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        sendBroadcast(new Intent(this, AutoStartReceiver.class).setAction("NOTIFICATION").putExtra("notification", message.getData().get("notification")));
    }
}
