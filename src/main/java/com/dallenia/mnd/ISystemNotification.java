/*
 * Callback for handling system notifications delivered as Android Message objects.
 */
package com.dallenia.mnd;

import android.os.Message;

public interface ISystemNotification {
    public void HandleSystemNotifications(Message msg);
}
