package com.dallenia.p2m.plugin.selfupgrade;

import com.dallenia.p2m.ObfuscationAnnotiations;

@ObfuscationAnnotiations.KeepEntireClass
public interface OnInstalledPackaged {

    /**
     * Is called when a single package was installed on the device
     *
     * @param pPackageName The package which was installed
     * @param pReturnCode How installing the package returned
     */
    public void packageInstalled(String pPackageName, int pReturnCode);
}
