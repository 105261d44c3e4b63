/*
 * Read-only descriptor of a resource: its name, numeric id, value type, multiplicity and permitted
 * access kinds.
 */
package com.dallenia.p2m.core.def;

public interface IP2MResourceDesc {

    String getName();

    int getId();

    P2MType getType();

    boolean isMulti();

    boolean isReadable();

    boolean isWritable();

    boolean isExecutable();

    boolean supportsAtomic();
}
