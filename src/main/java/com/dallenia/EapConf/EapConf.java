/*
 * Wraps a native EAP configuration context, kept as a handle in mEcc, from a shared library loaded
 * when the class initializes. Callers first call Create to get the handle. They then push settings
 * and user data into it through the SetSim and SetAka methods, and read the result back as byte
 * arrays through the Export methods. Destroy releases the handle. The setters and exports pass
 * mEcc to native code exactly as it stands, so calling them before Create or after Destroy sends a
 * zero handle.
 */
package com.dallenia.EapConf;

public class EapConf
{
    static
    {
        // Runs once at class initialization; if the library cannot be loaded, the class fails to
        // initialize and none of the native methods can be used.
        System.loadLibrary("eapconf_shared");
    }

    private native long NewEapConfContext();
    private native void DeleteEapConfContext(long eapconf_context);
    private native int SetEapAkaConfData(long eapconf_context, boolean fast_reauth_enabled, int max_reauth_count, boolean pseudonym_enabled, boolean use_result_indication, boolean use_checkcodes, boolean aka_prime_downgrade);
    private native int SetEapAkaUserData(long eapconf_context, String auth_realm, String chv_code);
    private native int SetEapSimConfData(long eapconf_context, boolean fast_reauth_enabled, int max_reauth_count, boolean pseudonym_enabled, boolean use_result_indication);
    private native int SetEapSimUserData(long eapconf_context, String auth_realm, String chv_code);
    private native byte[] ExportEapConfData(long eapconf_context);
    private native byte[] ExportEapUserData(long eapconf_context);

    /**
     * Native context handle; zero means no context is held, which Create tests and Destroy
     * restores.
     */
    private long mEcc = 0;

    /**
     * Returns true only when this call allocated a context; it returns false, keeping the existing
     * handle, if one is already held or if native code hands back zero.
     */
    public boolean Create()
    {
        boolean result = false;

        // check if context structure is not already initialized
        if (0 == mEcc)
        {
            // create new EapConf context
            mEcc = NewEapConfContext();

            if (0 != mEcc)
                result = true;
        }

        return result;
    }

    public void Destroy()
    {
        DeleteEapConfContext(mEcc);

        // Resetting to zero lets a later Create allocate a fresh context.
        mEcc = 0;
    }

    public boolean SetSimConf(boolean fast_reauth_enabled, int max_reauth_count, boolean use_pseudonym, boolean use_result_indication)
    {
        boolean     result = false;
        int         retValue = -1;

        retValue = SetEapSimConfData(mEcc, fast_reauth_enabled, max_reauth_count, use_pseudonym, use_result_indication);

        // Only a native return of zero counts as success; any other code, e.g. -1 or 3, yields
        // false, and the same mapping is used by the other three setters.
        if (0 == retValue)
            result = true;

        return result;
    }

    public boolean SetAkaConf(boolean fast_reauth_enabled, int max_reauth_count, boolean use_pseudonym, boolean use_result_indication, boolean use_checkcodes, boolean aka_prime_downgrade)
    {
        boolean     result = false;
        int         retValue = -1;

        retValue = SetEapAkaConfData(mEcc, fast_reauth_enabled, max_reauth_count, use_pseudonym, use_result_indication, use_checkcodes, aka_prime_downgrade);

        if (0 == retValue)
            result = true;

        return result;
    }

    public boolean SetSimData(String auth_realm, String chv_code)
    {
        boolean     result = false;
        int         retValue = -1;

        retValue = SetEapSimUserData(mEcc, auth_realm, chv_code);

        if (0 == retValue)
            result = true;

        return result;
    }

    public boolean SetAkaData(String auth_realm, String chv_code)
    {
        boolean     result = false;
        int         retValue = -1;

        retValue = SetEapAkaUserData(mEcc, auth_realm, chv_code);

        if (0 == retValue)
            result = true;

        return result;
    }

    /**
     * Returns the native result directly, with no check on the handle or on the array returned.
     */
    public byte[] ExportEapConf()
    {
        return ExportEapConfData(mEcc);
    }

    public byte[] ExportEapUser()
    {
        return ExportEapUserData(mEcc);
    }
}
