package com.dallenia.p2m.sdk.transport.json;

/**
 * Thrown to indicate that there's a problem with provided json.
 */
public final class MalformedJsonException extends RuntimeException
{
    private static final long serialVersionUID = 5131197580850768391L;

    public MalformedJsonException(String message)
    {
        super(message);
    }

    /**
     * Keeps the original JSON or lookup failure as the cause.
     */
    public MalformedJsonException(Throwable cause)
    {
        super(cause);
    }
}
