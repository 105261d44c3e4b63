/*
 * Models a value that may be absent: of wraps a non-null value in a Some and turns null into the
 * shared empty instance, which none also returns. Callers check isEmpty or nonEmpty before calling
 * get, or use getOrElse to supply a fallback.
 */
package com.dallenia.p2m.sdk.util.option;

import java.util.NoSuchElementException;

public abstract class Option<T> {

    /**
     * A single stateless empty instance is reused, so of and none return it for any T through raw
     * types.
     */
    private static final None NONE = new None();

    public static <T> Option<T> of(T value) {
        return value == null ? NONE : new Some(value);
    }

    public static Option none() {
        return NONE;
    }

    public final boolean nonEmpty() {
        return !this.isEmpty();
    }

    public abstract T get();

    public abstract T getOrElse(T alernativeValue);

    public abstract boolean isEmpty();

    private static final class Some<T> extends Option<T> {
        private final T value;

        Some(T value) {
            this.value = value;
        }

        public T get() {
            return this.value;
        }

        public T getOrElse(T ifEmpty) {
            return this.value;
        }

        public boolean isEmpty() {
            return false;
        }

        public String toString() {
            return "Some{" +
                    "value=" + this.value +
                    '}';
        }
    }

    private static final class None<T> extends Option<T> {
        public T get() {
            // An empty option has no value, so callers must check isEmpty first or use getOrElse
            // instead.
            throw new NoSuchElementException("None.get");
        }

        public T getOrElse(T ifEmpty) {
            return ifEmpty;
        }

        public boolean isEmpty() {
            return true;
        }
    }
}
