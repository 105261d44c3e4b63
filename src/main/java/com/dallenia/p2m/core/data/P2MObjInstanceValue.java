package com.dallenia.p2m.core.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
  * Resources and their values for a single instance of an object
  *
  * That is, each instance contains the data for each of its resources.
  */
public final class P2MObjInstanceValue implements Externalizable {

    private static final long serialVersionUID = 5827717804427313972L;

    /**
      * Map of resource ID to P2MValue holding the payload for each resource in this instance.
      */
    public final HashMap<Integer, P2MValue> resources;

    /**
     * Externalizable deserialization requires a public no-arg constructor.
     */
    public P2MObjInstanceValue() {
        this.resources = new HashMap<Integer, P2MValue>();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(resources);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The whole map travels as one serialized object. Its entries are copied into the existing
        // final map rather than replacing it. A null map makes putAll throw.
        Map<Integer, P2MValue> tmpMap = (Map<Integer, P2MValue>) in.readObject();
        resources.clear();
        resources.putAll(tmpMap);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("P2MObjInstanceValue[");
        boolean firstVal = true;
        // HashMap iteration order is unspecified, so entries may print in any order. Each entry
        // prints as "id=value".
        for (Map.Entry<Integer, P2MValue> entry : resources.entrySet()) {
            if (firstVal) {
                firstVal = false;
            } else {
                str.append(", ");
            }
            str.append(entry.toString());
        }
        str.append(']');
        return str.toString();
    }
}
