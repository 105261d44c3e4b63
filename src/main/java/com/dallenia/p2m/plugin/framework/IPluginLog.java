/*
 * Logging interface that plugins reach through pluginLog(). Its short-named methods take a tag and
 * a message, some also take a Throwable, and each returns an int.
 */
package com.dallenia.p2m.plugin.framework;

public interface IPluginLog {
   public void setLogEnabled (boolean enabled);
   
   public void setLogEnabled (boolean enabled, boolean logUIEnabled, int logLevel);

   public int d (String tag, String msg);

   public int e (String tag, String msg);

   public int e (String tag, String msg, Throwable tr);

   public int i (String tag, String msg);

   public int w (String tag, String msg, Throwable tr);

   public int w (String tag, String msg);

   public int println (int priority, String tag, String msg);
}
