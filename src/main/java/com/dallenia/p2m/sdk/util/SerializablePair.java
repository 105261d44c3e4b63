/*
 * Mutable holder of two values that can go through Java serialization, for example through
 * AesWrapper's file methods; writing succeeds only if both values are serializable too.
 */
package com.dallenia.p2m.sdk.util;

import java.io.Serializable;

public class SerializablePair<S, T> implements Serializable
{
    /**
     * A fixed serialVersionUID keeps stored pairs readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1268530612527670465L;

    private S first;
    private T second;

    public SerializablePair()
    {
    }

    public SerializablePair(S first, T second)
    {
        this.first = first;
        this.second = second;
    }

    public S getFirst()
    {
        return first;
    }

    public void setFirst(S first)
    {
        this.first = first;
    }

    public T getSecond()
    {
        return second;
    }

    public void setSecond(T second)
    {
        this.second = second;
    }

}
