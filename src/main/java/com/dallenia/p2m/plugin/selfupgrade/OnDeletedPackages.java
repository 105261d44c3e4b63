package com.dallenia.p2m.plugin.selfupgrade;

import com.dallenia.p2m.ObfuscationAnnotiations;

@ObfuscationAnnotiations.KeepEntireClass
public interface OnDeletedPackages {

    /**
     * Is called when a single package was deleted from the device
     *
     * @param pPackageName The package which was deleted
     * @param pReturnCode How deleting the package returned
     */
    public void packageDeleted(String pPackageName, int pReturnCode);

    /**
     * Is called when all packages are deleted from the device
     *
     * @param pResult
     */
    public void packageDeleted(boolean pResult);
}
