/*
 * Records which optional activity callbacks a plugin implements as a bit mask with one
 * power-of-two flag per callback, plus optional request codes for activity results.
 */
package com.dallenia.p2m.plugin.framework;

public final class ActivityOverrides {

   public static final int ONSTART = 1;
   public static final int ONRESTART = 2;
   public static final int ONRESUME = 4;
   public static final int ONPAUSE = 8;
   public static final int ONSTOP = 16;
   public static final int ONDESTROY = 32;
   public static final int ONCREATEDIALOG = 64;
   public static final int ONBACKPRESSED = 128;

   private int[] resultRequestCodes = null;
   private int overrides = 0;

   public ActivityOverrides addOverride (int method) {
      // Flags combine, so addOverride(ONSTART | ONSTOP) sets 1 | 16 = 17.
      overrides |= method;
      return this;
   }

   public boolean isOverriden (int method) {
      // True if any requested bit is set: with mask 17, isOverriden(ONSTART | ONPAUSE) is true.
      return (overrides & method) > 0;
   }

   /**
    * @return the resultRequestCodes
    */
   public int[] getResultRequestCodes () {
      return resultRequestCodes;
   }

   /**
    * @param resultRequestCodes the resultRequestCodes to set
    */
   public ActivityOverrides setResultRequestCodes (int[] resultRequestCodes) {
      this.resultRequestCodes = resultRequestCodes;
      return this;
   }
}
