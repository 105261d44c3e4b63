package com.dallenia.p2m.sdk.util;

public interface DatabaseErrorHandlerWrapper
{

    /**
     * The method invoked when database corruption is detected.
     * 
     * @param wrapper
     *            the {@link SQLiteWrapper} object representing the database on which corruption is detected.
     */
    public void onCorruption(SQLiteWrapper wrapper);

}
