package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
  * Instances and their values for a single object the client has created.
  */
public final class P2MObjectValue implements Externalizable {

    /**
      * Map of instance ID to P2MObjInstanceValue holding all the data for each of the instances.
      */
    public final HashMap<Long, P2MObjInstanceValue> instances;

    /**
     * Externalizable deserialization requires a public no-arg constructor.
     */
    public P2MObjectValue() {
        this.instances = new HashMap<Long, P2MObjInstanceValue>();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(instances);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The map is read as one object and its entries copied into the final field. A null map
        // makes putAll throw.
        Map<Long, P2MObjInstanceValue> tmpMap = (Map<Long, P2MObjInstanceValue>) in.readObject();
        instances.clear();
        instances.putAll(tmpMap);
    }
}
