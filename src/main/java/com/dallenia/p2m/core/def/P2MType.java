/*
 * Names the value types a resource can hold and converts between them and boxed Java classes in
 * both directions. The two mappings are not exact inverses: Long and Float also map to INTEGER and
 * FLOAT, and NONE's Void.class has no reverse entry.
 */
package com.dallenia.p2m.core.def;

import java.util.Date;

public enum P2MType {
    NONE,
    STRING,
    INTEGER,
    FLOAT,
    BOOLEAN,
    OPAQUE,
    TIME;

    /**
     * OPAQUE maps to Byte.class and FLOAT to Double.class; a null argument fails in the switch
     * with NullPointerException.
     */
    public static Class<?> getTypeEnum(final P2MType type) {
        final Class<?> typeEnum;
        switch (type) {
            case NONE:
                typeEnum = Void.class;
                break;
            case STRING:
                typeEnum = String.class;
                break;
            case INTEGER:
                typeEnum = Integer.class;
                break;
            case FLOAT:
                typeEnum = Double.class;
                break;
            case BOOLEAN:
                typeEnum = Boolean.class;
                break;
            case OPAQUE:
                typeEnum = Byte.class;
                break;
            case TIME:
                typeEnum = Date.class;
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }

        return typeEnum;
    }

    /**
     * Only exact boxed classes match, so int.class or any other class, including Void.class,
     * throws IllegalArgumentException.
     */
    public static P2MType getType(final Class<?> type) {
        final P2MType typeEnum;

        if (type.equals(String.class)) {
            typeEnum = STRING;
        } else if (type.equals(Integer.class) || type.equals(Long.class)) {
            typeEnum = INTEGER;
        } else if (type.equals(Float.class) || type.equals(Double.class)) {
            typeEnum = FLOAT;
        } else if (type.equals(Boolean.class)) {
            typeEnum = BOOLEAN;
        } else if (type.equals(Byte.class)) {
            typeEnum = OPAQUE;
        } else if (type.equals(Date.class)) {
            typeEnum = TIME;
        } else {
            throw new IllegalArgumentException();
        }

        return typeEnum;
    }
}
