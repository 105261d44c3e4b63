/*
 * Holds alert settings read from an ISEvent command or given directly as text, flag and two
 * counts.
 */
package com.dallenia.mnd;

import com.dallenia.smevent.ISEvent;

public class GLSAlertData {
    public boolean alertEnabled;
    public String alertText;
    public int alertRemainderDays;
    public int alertRemainderTries;

    private static final String strGLSAlertEnabled = "GLSAlertEnabled";
    private static final String strGLSAlertText = "GLSAlertText";
    private static final String strGLSRemainderDays = "GLSRemainderDays";
    private static final String strGLSRemainderTries = "GLSRemainderTries";

    public GLSAlertData(ISEvent command){
        // These defaults are each reassigned from the command below, so the stored values always
        // come from the event's getters.
        alertEnabled = false;
        alertText = "";
        alertRemainderDays = 7;
        alertRemainderTries = 3;

        alertEnabled = command.GetBool(strGLSAlertEnabled);
        alertText = command.GetString(strGLSAlertText);
        alertRemainderDays = command.GetInt(strGLSRemainderDays);
        alertRemainderTries = command.GetInt(strGLSRemainderTries);
    }

    /**
     * Stores the arguments as given, with no range check on days or tries.
     */
    public GLSAlertData(boolean enabled, String text, int days, int tries) {
        alertEnabled = enabled;
        alertText = text;
        alertRemainderDays = days;
        alertRemainderTries = tries;
    }
}
