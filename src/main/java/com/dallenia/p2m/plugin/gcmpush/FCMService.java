/*
 * Receives Firebase Cloud Messaging messages and hands the text under the "message" data key to
 * the SDK's push handler. A message is passed on only when the plugin instance exists and the
 * message's sender equals the stored sender ID. Messages from any other sender are logged and
 * dropped.
 */
package com.dallenia.p2m.plugin.gcmpush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallenia.p2m.util.Logger;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "P2M_FCMService";

    private static final String MESSAGE_KEY = "message";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        GcmPushPlugin plugin = GcmPushPlugin.getInstance();
        if (plugin != null) {
            // With no sender ID stored, getSenderId returns null and every message is ignored.
            if (message.getFrom().equals(plugin.getSenderId())) {
                // A message without a "message" key yields null, which is still logged and passed
                // on.
                String msg = message.getData().get(MESSAGE_KEY);
                Logger.i(TAG, "Message received: " + msg);
                plugin.getApi().getUtils().onPushReceived(getApplicationContext(), msg);
            } else {
                Logger.d(TAG, "Ignoring message from unknown senderID: " + message.getFrom());
            }
        } else {
            Logger.e(TAG, "P2MSDK isn't initialized");
        }
    }

    @Override
    public void onDeletedMessages() {
        Logger.w("TODO: onDeletedMessages ...");
    }
}
