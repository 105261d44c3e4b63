package com.dallenia.p2m.sdk.util;

public class SQLExceptionWrapper extends RuntimeException
{

    /**
     * Creates a SQLExceptionWrapper without a detail message.
     */
    public SQLExceptionWrapper()
    {
    }

    /**
     * Creates a SQLExceptionWrapper with the given error message.
     * 
     * @param error
     *            error string
     */
    public SQLExceptionWrapper(String error)
    {
        super(error);
    }

    /**
     * Creates a new SQLExceptionWrapper instance with the specified detail message and cause.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public SQLExceptionWrapper(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }
}
