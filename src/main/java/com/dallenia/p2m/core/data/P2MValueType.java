/*
 * Describes the kind of a P2MValue as a P2MType plus a flag telling whether it holds one value or
 * a list of elements of that type. The static factories cover the single, multi and NONE cases and
 * all go through the constructor. Both fields are final, and equals and hashCode use both of them.
 */
package com.dallenia.p2m.core.data;

import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.util.Objects;

/**
  * Extended class for a P2m type, which is either a single type or
  * a multi type list.
  */
public class P2MValueType {

    private final P2MType type;
    private final boolean multi;

    public static P2MValueType forNone() {
        return forSingle(P2MType.NONE);
    }


    public static P2MValueType forSingle(P2MType singleType) {
        return new P2MValueType(singleType, false);
    }

    public static P2MValueType forMulti(P2MType singleType) {
        return new P2MValueType(singleType, true);
    }

    public P2MValueType(P2MType singleType, boolean isMulti) {
        Objects.requireNonNull(singleType);
        this.type = singleType;
        this.multi = isMulti;
    }

    /**
     * Only the type is checked, so a multi value of type NONE also reports true here.
     */
    public boolean isNone() {
        return type == P2MType.NONE;
    }

    public boolean isSingleType() {
        return !multi;
    }

    /**
     * Needs both a single value and the same type, so a multi STRING gives false for STRING.
     */
    public boolean isSingleType(P2MType singleType) {
        return !multi && this.type == singleType;
    }

    public boolean isMultiType() {
        return multi;
    }

    public P2MType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing with getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        P2MValueType that = (P2MValueType) o;

        if (multi != that.multi) {
            return false;
        }

        return (type == that.type);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Adding 1 for multi makes the single and multi forms of the same type hash exactly one
        // apart.
        result = 31 * result + (multi ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "P2MValueType{" +
                "singleType=" + type +
                ", isMulti=" + multi +
                '}';
    }
}
