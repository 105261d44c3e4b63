/*
 * Sets the contract for notifications waiting per transport: count them, move them into caller
 * lists within instance and resource limits, peek at them, confirm them with one error code after
 * the server is informed, and clear a server's state. The two packet classes each pair a URI and
 * observe token with instance-level or resource-level notification data.
 */
package com.dallenia.p2m.sdk.core;

import com.dallenia.p2m.core.data.P2MInstanceNotification;
import com.dallenia.p2m.core.data.P2MResourceNotification;
import com.dallenia.p2m.core.def.P2MError;
import com.dallenia.p2m.core.def.P2MUri;

import java.util.List;

public interface P2MNotificationManager {

    void notificationAlarm();

    /**
     * @return the number of waiting notifications for the given transport
     */
    int getNotificationCount(int transport);

    /**
     * Moves stored notifications for the given transport into the provided lists,
     * limited by the given instance and resource counts.
     * @return the resulting taking state
     */
    P2MObserveService.NotificationTakingState takeNotifications(int transport, List<InstanceNotificationPacket> instData, List<ResourceNotificationPacket> resData, int instLimit, int resLimit);

    boolean peekNotifications(int transport, List<InstanceNotificationPacket> instData, List<ResourceNotificationPacket> resData);

    /**
     * Confirm notifications after the server was informed
     * @param cmd Response error code for all notifications
     */
    void confirmNotifications(int transport, P2MError cmd);

    void clearServerState(int serverTransport);

    /**
     * Immutable once built: the fields are final and set only in the constructor.
     */
    final class InstanceNotificationPacket {
        public final P2MUri uri;
        public final String token;
        public final P2MInstanceNotification data;

        public InstanceNotificationPacket(P2MUri uri, String token, P2MInstanceNotification data) {
            this.uri = uri;
            this.token = token;
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("InstanceNotificationPacket[uri=");
            // uri.toString() and data.toString() are called directly, so both must be non-null
            // before a packet is logged; a null token prints as "null".
            sb.append(this.uri.toString());
            sb.append(", token=");
            sb.append(this.token);
            sb.append(", data=");
            sb.append(this.data.toString());
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Resource-level twin of InstanceNotificationPacket, with the same immutability and the same
     * non-null needs in toString.
     */
    final class ResourceNotificationPacket {
        public final P2MUri uri;
        public final String token;
        public final P2MResourceNotification data;

        public ResourceNotificationPacket(P2MUri uri, String token, P2MResourceNotification data) {
            this.uri = uri;
            this.token = token;
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ResourceNotificationPacket[uri=");
            sb.append(this.uri.toString());
            sb.append(", token=");
            sb.append(this.token);
            sb.append(", data=");
            sb.append(this.data.toString());
            sb.append("]");
            return sb.toString();
        }
    }
}
