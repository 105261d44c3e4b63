/*
 * Holds a list of timestamped resource items and serializes the whole list as one object. Because
 * the list field is final, readExternal cannot swap in the deserialized list; it empties the
 * existing one and copies the read elements into it.
 */
package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class P2MResourceNotification implements Externalizable {

    private static final long serialVersionUID = 4785446304780644651L;

    /**
      * notification payload
      */
    public final ArrayList<P2MResourceNotificationItem> items;

    /**
     * Externalizable needs this public no-arg constructor to create the object before readExternal
     * fills it.
     */
    public P2MResourceNotification() {
        this.items = new ArrayList<P2MResourceNotificationItem>();
    }

    @Override
    public String toString() {
        return "P2MResourceNotification[items=" + items.toString() + "]";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(items);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        List<P2MResourceNotificationItem> tmpList = (List<P2MResourceNotificationItem>) in.readObject();
        // Clearing first keeps earlier items from staying in front of the newly read ones.
        items.clear();
        items.addAll(tmpList);
    }
}
