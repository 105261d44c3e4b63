package com.dallenia.p2m.plugin.selfupgrade;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Silent package install through the platform's hidden PackageManager.installPackage. It works
 * only where the app holds INSTALL_PACKAGES (a system app); elsewhere the call throws and the
 * caller falls back to the user-confirmed install.
 */
public class ApplicationManager {

    /** PackageManager.INSTALL_REPLACE_EXISTING */
    private static final int INSTALL_REPLACE_EXISTING = 0x00000002;

    private final PackageManager packageManager;

    public ApplicationManager(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public void installPackage(String apkFile) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Class<?> observerClass = Class.forName("android.content.pm.IPackageInstallObserver");
        Method install = packageManager.getClass().getMethod("installPackage",
                Uri.class, observerClass, int.class, String.class);
        install.invoke(packageManager, Uri.fromFile(new File(apkFile)), null, INSTALL_REPLACE_EXISTING, null);
    }
}
