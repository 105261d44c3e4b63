/*
 * Bit mask of optional service callbacks, where AbstractBackgroundService sets ONDESTROY (8).
 * isOverriden is true when any requested bit is set.
 */
package com.dallenia.p2m.plugin.framework;

public final class ServiceOverrides {

   public static final int ONBIND = 1;
   public static final int ONUNBIND = 2;
   public static final int ONREBIND = 4;
   public static final int ONDESTROY = 8;
   private int overrides = 0;

   public ServiceOverrides addOverride (int method) {
      overrides |= method;
      return this;
   }

   public boolean isOverriden (int method) {
      return (overrides & method) > 0;
   }

}
