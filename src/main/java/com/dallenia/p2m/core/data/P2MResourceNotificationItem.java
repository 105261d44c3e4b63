/*
 * Pairs one P2MValue with a long timestamp. writeExternal writes the timestamp as a primitive long
 * and then the value as an object.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class P2MResourceNotificationItem implements Externalizable {

    private static final long serialVersionUID = -3482202463850847721L;

    /**
      * notification value
      */
    public P2MValue value;

    /**
      * notification timestamp
      */
    public long timestamp;

    @Override
    public String toString() {
        // A null value makes this throw NullPointerException.
        return "P2MResourceNotificationItem[timestamp=" + timestamp + ", value=" + value.toString() + "]";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // write timestamp
        out.writeLong(timestamp);
        // write content
        out.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The reads must follow the write order, timestamp then value, or the stream is misread.
        timestamp = in.readLong();
        value = (P2MValue) in.readObject();
    }
}
