package com.dallenia.mnd;

//MND Enum for the different types of http proxies
public enum HttpProxyType
{
    /**
     * NONE and UNASSIGNED are separate values, and a check for one does not match the other.
     */
    NONE,
    STATIC,
    UNASSIGNED
}
