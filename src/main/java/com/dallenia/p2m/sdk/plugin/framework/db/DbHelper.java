/*
 * Builds table and column names from numeric ids with fixed prefixes: resource 5 gives column R5,
 * object 12 gives OBJ_12 and KV_12, and R-tree index 3 gives MIN_3 or MAX_3, while the R-tree
 * table name comes from ClientApiDbImpl.
 */
package com.dallenia.p2m.sdk.plugin.framework.db;

import com.dallenia.p2m.plugin.framework.IDbHelper;

public class DbHelper implements IDbHelper
{

    public static DbHelper getInstance()
    {
        return new DbHelper();
    }

    @Override
    public String getColumnName(int resourceId)
    {
        return "R" + resourceId;
    }

    @Override
    public String getObjTableName(int objectId)
    {
        return "OBJ_" + objectId;
    }

    @Override
    public String getKeyValueTableName(int objectId)
    {
        return "KV_" + objectId;
    }

    @Override
    public String getRTreeTableName(int objectId)
    {
        return ClientApiDbImpl.rtreeTableName(objectId);
    }
    
    @Override
    public String getRTreeColumnName(int resourceIndex, boolean isMin)
    {
        return isMin ? "MIN_" + resourceIndex : "MAX_" + resourceIndex;
    }

}
