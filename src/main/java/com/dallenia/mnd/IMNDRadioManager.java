/*
 * Contract for a radio controller set up with its owning service and an interface name, then
 * queried or switched.
 */
package com.dallenia.mnd;

public interface IMNDRadioManager {
    public Boolean Initialize(MNDService ownerService, String inInterface);
    public Boolean GetRadioState();
    public int GetExactRadioState();
    public Boolean SetRadioState(Boolean bEnable);
}
