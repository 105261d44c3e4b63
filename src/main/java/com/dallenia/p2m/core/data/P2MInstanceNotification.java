/*
 * Carries one object instance's resource values with the time of the notification, serialized by
 * hand through Externalizable. writeExternal writes the long timestamp first and then the instance
 * as an object; readExternal must read them back in that same order.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class P2MInstanceNotification implements Externalizable {

    private static final long serialVersionUID = -1817741559077085523L;

    /**
      * instance payload
      */
    public P2MObjInstanceValue instance;

    /**
      * notification timestamp
      */
    public long timestamp;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(timestamp);
        out.writeObject(instance);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        timestamp = in.readLong();
        instance = (P2MObjInstanceValue) in.readObject();
    }

    @Override
    public String toString() {
        // Calls instance.toString() directly, so a null instance makes this throw
        // NullPointerException.
        return "P2MInstanceNotification[timestamp=" + timestamp
                + ", instance=" + instance.toString() + "]";
    }
}
