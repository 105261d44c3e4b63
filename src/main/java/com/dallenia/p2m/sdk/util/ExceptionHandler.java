package com.dallenia.p2m.sdk.util;

import android.os.Process;

import com.dallenia.p2m.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    
    private ExceptionHandler()
    {
    
    }

    public static void setDefaultUncaughtExceptionHandler()
    {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        // Only install the handler if it is not already installed
        if (defaultHandler == null || (defaultHandler.getClass() != ExceptionHandler.class)) {
            // Replace the default handler with the custom one
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }
    }

    // Logs the stack trace of any uncaught exception and kills the process
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        StringWriter stackTrace = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackTrace);
        e.printStackTrace(printWriter);
        String stacktrace = stackTrace.toString();
        printWriter.close();
        Logger.e(stacktrace);
        Process.killProcess(Process.myPid());
        
    }
}
