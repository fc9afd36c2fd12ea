package ag.service;

import ag.common.tools.GlobalVar;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the device's FCM token. Device sends the stored push_token with its next update, which
 * push_token_set forces once.
 */
public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        GlobalVar.GlobalVars().setPrefStr("push_token", token);
        GlobalVar.GlobalVars().setPrefBoolean("push_token_set", true);
    }
}
