/*
 * Runs plugin service work off the calling thread. onCreate starts a dedicated HandlerThread, and
 * onHandleWork wraps each intent in a Message posted to it. ServiceHandler then passes the intents
 * to the subclass's onHandleIntent one at a time, in arrival order. The looper and handler fields
 * are shared between the calling threads and the worker.
 */
package com.dallenia.p2m.plugin.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Plugin service class that implements work queue.
 * 
 * @param <T> Type of the enclosing plugin class
 */
public abstract class AbstractBackgroundService<T extends AbstractPlugin> extends AbstractGenericService<T> {

   private static final String LOG_TAG = "AbstractBackgroundService";
   private String serviceName;

   private volatile Looper looper;
   /**
    * Volatile so that a handler created on one thread is visible to whichever thread calls
    * onHandleWork.
    */
   private volatile ServiceHandler handler;

   private final class ServiceHandler extends Handler {

      public ServiceHandler (Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage (Message msg) {
         try {
            onHandleIntent((Intent)msg.obj);
         }
         catch (Throwable ex) {
            // Logging and swallowing the exception keeps the worker thread alive for later
            // intents.
            pluginLog().w(LOG_TAG, "Plugin threw exception", ex);
         }
      }
   }

   public AbstractBackgroundService (T pluginManager, String name) {
      super(pluginManager);
      serviceName = name;
   }

   @Override
   public ServiceOverrides onCreate (Context context) {
      // A thread left by an earlier creation ends once it has handled the intents already queued.
      if (looper != null) {
         looper.quitSafely();
      }
      startHandlerThread();
      return new ServiceOverrides().addOverride(ServiceOverrides.ONDESTROY);
   }

   protected Handler getHandler () {
      return handler;
   }

   private void startHandlerThread () {
      // The service name in the thread name tells the workers of different services apart.
      HandlerThread thread = new HandlerThread("AbstractBackgroundService[" + serviceName + "]");
      thread.start();

      looper = thread.getLooper();
      handler = new ServiceHandler(looper);
   }

   @Override
   public int onHandleWork (Context context, Intent intent) {
      // Starts the thread on demand if work arrives before onCreate has run.
      if (handler == null) {
         startHandlerThread();
      }

      Message msg = handler.obtainMessage();
      msg.obj = intent;
      handler.sendMessage(msg);

      // Returns at once, before the intent is handled.
      return 0;
   }

   @Override
   public boolean onStopCurrentWork (Context context) {
      // Unlike the quitSafely() used in onCreate, quit() drops intents that are still queued.
      looper.quit();
      return true;
   }

   @Override
   public void sendResult (Context context) {
   }

   protected abstract void onHandleIntent (Intent intent);
}
