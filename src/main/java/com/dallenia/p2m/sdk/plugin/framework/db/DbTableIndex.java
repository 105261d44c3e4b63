/*
 * Index descriptor built from an id and a uniqueness flag; the constructor stores neither value.
 */
package com.dallenia.p2m.sdk.plugin.framework.db;

public class DbTableIndex
{

    public DbTableIndex(int id, boolean unique)
    {
    }
    
}
