package com.dallenia.p2m.plugin.framework;

/**
 * DB Helper object to query and perform other plugin actions.
 */
public interface IDbHelper {

   /**
    * Gets SQL table name for given object ID.
    * 
    * @param id object id.
    * @return name of table for given object.
    */
   public String getObjTableName (int id);

   /**
    * Gets key-value table name for given object ID.
    * 
    * @param objectId object id.
    * @return name of key value table for given object.
    */
   public String getKeyValueTableName (int objectId);

   /**
    * Gets rTree table name for given object ID.
    * 
    * @param id object id.
    * @return name of rTree table for given object.
    */
   public String getRTreeTableName (int id);

   /**
    * Gets SQL name of the column in the table that represents given resource value.
    * 
    * @param id resource id.
    * @return SQL name of the column in the table.
    */
   public String getColumnName (int id);

   /**
    * Gets name of the rTree column that represents given resource value.
    * 
    * @param id object id
    * @param minimum true if min value is searched
    * @return name of the column in rTree to use.
    */
   public String getRTreeColumnName (int id, boolean minimum);
}
