/*
 * Extends IP2MObject with a method returning this object's list of DbTableIndex descriptors.
 */
package com.dallenia.p2m.sdk.plugin.framework.db;

import com.dallenia.p2m.core.IP2MObject;

import java.util.List;

public interface IP2MDbObject extends IP2MObject
{
    public List<DbTableIndex> getTableIndexes();
}
