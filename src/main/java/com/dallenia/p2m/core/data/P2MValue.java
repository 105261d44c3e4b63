package com.dallenia.p2m.core.data;

import com.dallenia.p2m.core.def.P2MType;
import com.dallenia.p2m.util.Objects;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

/**
  * This class is a union helper holding a single typed value or a list of values.
  *
  * Accepted types:
  *
  * * null (interpreted as NONE)
  * * boolean (interpreted as BOOLEAN)
  * * double (interpreted as FLOAT)
  * * int / long (interpreted as INTEGER)
  * * String (interpreted as STRING)
  * * Date (interpreted as TIME)
  * * byte[] (interpreted as OPAQUE)
  * * List of P2MValue (interpreted as multi type)
  *
  */
public final class P2MValue implements Externalizable {

    private static final long serialVersionUID = 5655241060309521806L;

    /**
      * A P2MValue holding an empty value, of type NONE.
      */
    public static final P2MValue EMPTY_VALUE = new P2MValue();

    /**
     * valueType and value always change together. INTEGER is held as Long, FLOAT as Double, and
     * any multi type as a List. A NONE value holds null.
     */
    private P2MValueType valueType;
    private Object value;

    /**
      * Default constructor.
      *
      * Creates an empty P2MValue.
      * @see     #EMPTY_VALUE.
      * @deprecated - Deprecated Made public for serialization.
      */
    @Deprecated
    public P2MValue() {
        // Public only because Externalizable needs a no-arg constructor. readExternal then
        // overwrites both fields.
        this.valueType = P2MValueType.forNone();
        this.value = null;
    }

    public P2MValue(String value) {
        Objects.requireNonNull(value);
        this.valueType = P2MValueType.forSingle(P2MType.STRING);
        this.value = value;
    }

    public P2MValue(boolean value) {
        this.valueType = P2MValueType.forSingle(P2MType.BOOLEAN);
        this.value = value;
    }

    public P2MValue(double value) {
        this.valueType = P2MValueType.forSingle(P2MType.FLOAT);
        this.value = value;
    }

    public P2MValue(int value) {
        this.valueType = P2MValueType.forSingle(P2MType.INTEGER);
        // Widened to long so asInteger and asLong both read one stored Long. P2MValue(5) equals
        // P2MValue(5L).
        this.value = (long) value;
    }

    public P2MValue(long value) {
        this.valueType = P2MValueType.forSingle(P2MType.INTEGER);
        this.value = value;
    }

    public P2MValue(Date value) {
        Objects.requireNonNull(value);
        this.valueType = P2MValueType.forSingle(P2MType.TIME);
        this.value = value;
    }

    public P2MValue(byte[] value) {
        Objects.requireNonNull(value);
        this.valueType = P2MValueType.forSingle(P2MType.OPAQUE);
        this.value = value;
    }

    public P2MValue(List<P2MValue> value, P2MType type) {
        Objects.requireNonNull(value);
        Objects.requireNonNull(type);

        // Null elements are skipped, not rejected, and stay in the stored list. A list of [5,
        // null] declared INTEGER is accepted.
        for (P2MValue aentry : value) {
            if (aentry == null) {
                continue;
            }

            if (aentry.isMulti()) {
                throw new IllegalArgumentException("Nested multi types not allowed");
            }

            // Declaring NONE accepts elements of type NONE. Every non-null element must match the
            // declared type exactly.
            if (aentry.getType().equals(type) == false) {
                throw new IllegalArgumentException("Element's type " + aentry.getType()
                        + " does not match declared type " + type);
            }
        }

        this.valueType = P2MValueType.forMulti(type);
        // The caller's list is kept by reference, so later changes to that list show through here.
        this.value = value;
    }

    /**
     * For multi values this is the element type. A single INTEGER and a list of INTEGER report the
     * same type; isMulti tells them apart.
     */
    public P2MType getType() {
        return this.valueType.getType();
    }

    /**
      * Returns the stored String value.
      * @return the stored String value.
      * @throws java.lang.IllegalArgumentException - If no String content has been set for this object.
      */
    public String asString() {
        if (this.valueType.isSingleType(P2MType.STRING) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.STRING");
        }
        return (String) this.value;
    }

    /**
      * Returns the stored Boolean value.
      * @return the stored Boolean value.
      * @throws java.lang.IllegalArgumentException - If no Boolean content has been set for this object.
      */
    public boolean asBoolean() {
        if (this.valueType.isSingleType(P2MType.BOOLEAN) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.BOOLEAN");
        }
        return (Boolean) this.value;
    }

    /**
      * Returns the stored Double value.
      * @return the stored Double value.
      * @throws java.lang.IllegalArgumentException - If no Float content has been set for this object.
      */
    public double asDouble() {
        if (this.valueType.isSingleType(P2MType.FLOAT) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.FLOAT");
        }
        return (Double) this.value;
    }

    /**
      * Returns the stored Integer value.
      * @return the stored Integer value.
      * @throws java.lang.IllegalArgumentException - If no Integer content has been set for this object.
      */
    public int asInteger() {
        if (this.valueType.isSingleType(P2MType.INTEGER) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.INTEGER");
        }

        long v = (Long) this.value;
        // Clamps to the int range instead of wrapping. For example, 3000000000L gives 2147483647
        // and -3000000000L gives -2147483648.
        return v > (long) Integer.MAX_VALUE ? Integer.MAX_VALUE : (v < (long) Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) v);
    }

    /**
      * Returns the stored Long value.
      * @return the stored Long value.
      * @throws java.lang.IllegalArgumentException - If no Integer content has been set for this object.
      */
    public long asLong() {
        if (this.valueType.isSingleType(P2MType.INTEGER) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.INTEGER");
        }
        return (Long) this.value;
    }

    /**
      * Returns the stored Date value.
      * @return the stored Date value.
      * @throws java.lang.IllegalArgumentException - If no Date content has been set for this object.
      */
    public Date asDate() {
        if (this.valueType.isSingleType(P2MType.TIME) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.TIME");
        }
        return (Date) this.value;
    }

    /**
      * Returns the stored Opaque value.
      * @return the stored Opaque value.
      * @throws java.lang.IllegalArgumentException - If no Opaque content has been set for this object.
      */
    public byte[] asOpaque() {
        if (this.valueType.isSingleType(P2MType.OPAQUE) == false) {
            throw new IllegalArgumentException("P2MValue is not P2MType.OPAQUE");
        }

        // Returns the stored array itself, so changes made by the caller alter this value.
        return (byte[]) this.value;
    }

    /**
      * Returns the stored List value.
      * @return the stored List value.
      * @throws java.lang.IllegalArgumentException - If no List content has been set for this object.
      */
    public List<P2MValue> asList() {
        if (this.valueType.isMultiType() == false) {
            throw new IllegalArgumentException("P2MValue is not multi type");
        }
        // Unchecked cast. The list may contain null elements.
        return (List<P2MValue>) this.value;
    }

    /**
      * Returns the stored String value if it has been initialized. If not, returns the given default value.
      * @param defValue the default String value.
      * @return the stored String if it has been initialized, else defValue.
      */
    public String getOrElse(String defValue) {
        // Falls back only for NONE. A value of another type still throws IllegalArgumentException
        // from asString. The same holds for every getOrElse overload.
        return (isEmpty() == false) ? asString() : defValue;
    }

    /**
      * Returns the stored Boolean value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Boolean value.
      * @return the stored Boolean if it has been initialized, else defValue.
      */
    public boolean getOrElse(boolean defValue) {
        return (isEmpty() == false) ? asBoolean() : defValue;
    }

    /**
      * Returns the stored Double value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Double value.
      * @return the stored Double if it has been initialized, else defValue.
      */
    public double getOrElse(double defValue) {
        return (isEmpty() == false) ? asDouble() : defValue;
    }
    
    /**
      * Returns the stored Integer value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Integer value.
      * @return the stored Integer if it has been initialized, else defValue.
      */
    public int getOrElse(int defValue) {
        return (isEmpty() == false) ? asInteger() : defValue;
    }
    
    /**
      * Returns the stored Long value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Long value.
      * @return the stored Long if it has been initialized, else defValue.
      */
    public long getOrElse(long defValue) {
        return (isEmpty() == false) ? asLong() : defValue;
    }
    
    /**
      * Returns the stored Date value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Date value.
      * @return the stored Date if it has been initialized, else defValue.
      */
    public Date getOrElse(Date defValue) {
        return (isEmpty() == false) ? asDate() : defValue;
    }
    
    /**
      * Returns the stored Opaque value if it has been initialized. If not, returns the given default value.
      * @param defValue the default Opaque value.
      * @return the stored Opaque if it has been initialized, else defValue.
      */
    public byte[] getOrElse(byte[] defValue) {
        return (isEmpty() == false) ? asOpaque() : defValue;
    }
    
    /**
      * Returns the stored List value if it has been initialized. If not, returns the given default value.
      * @param defValue the default List value.
      * @return the stored List if it has been initialized, else defValue.
      */
    public List<P2MValue> getOrElse(List <P2MValue> defValue) {
        // A multi value declared with NONE counts as empty here, so defValue is returned.
        return (isEmpty() == false) ? asList() : defValue;
    }

    
    /**
      * Tests whether the content type itself is NONE, and thus is empty.
      * @return true if the content is NONE, else false.
      */
    public boolean isEmpty() {
        // Looks only at the type and ignores the multi flag.
        return this.valueType.isNone();
    }

    /**
      * Tests whether the content is of type String.
      * @return true if the content is of type String, else false.
      */
    public boolean isString() {
        return this.valueType.isSingleType(P2MType.STRING);
    }

    /**
      * Tests whether the content is of type Boolean.
      * @return true if the content is of type Boolean, else false.
      */
    public boolean isBoolean() {
        return this.valueType.isSingleType(P2MType.BOOLEAN);
    }

    /**
      * Tests whether the content is of type Double.
      * @return true if the content is of type Double, else false.
      */
    public boolean isDouble() {
        return this.valueType.isSingleType(P2MType.FLOAT);
    }

    /**
      * Tests whether the content is of type Integer.
      * @return true if the content is of type Integer, else false.
      */
    public boolean isInteger() {
        return this.valueType.isSingleType(P2MType.INTEGER);
    }

    /**
      * Tests whether the content is of type Date.
      * @return true if the content is of type Date, else false.
      */
    public boolean isDate() {
        return this.valueType.isSingleType(P2MType.TIME);
    }

    /**
      * Tests whether the content is of type Opaque.
      * @return true if the content is of type Opaque, else false.
      */
    public boolean isOpaque() {
        return this.valueType.isSingleType(P2MType.OPAQUE);
    }

    /**
      * Tests whether the content is any multi type.
      * @return true if this value is multi type, else false.
      */
    public boolean isMulti() {
        return this.valueType.isMultiType();
    }

    /**
      * Loads the content from an ObjectInput
      * @param input - ObjectInput to load from
      * @exception IOException If an I/O error occurs, or RuntimeException if this instance is immutable
      */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Identity check. Only the shared constant is guarded; other instances may be reloaded.
        if (this == EMPTY_VALUE) {
            throw new RuntimeException("Don't modify immutable values please.");
        }

        // Reads value, then type, mirroring writeExternal. The multi flag is never written; it is
        // recovered from whether the value is a List. A null value reads back as a single value.
        this.value = input.readObject();
        P2MType type = (P2MType) input.readObject();
        boolean isMulti = this.value instanceof List;
        this.valueType = new P2MValueType(type, isMulti);
    }

    /**
      * Serializes this instance into an ObjectOutput
      * @param output  The stream to write data
      * @exception IOException If an I/O error occurs
      */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(this.value);
        output.writeObject(this.valueType.getType());
    }

    /**
      * Returns the hash code of the current content.
      * @return the hash code of the stored value.
      */
    @Override
    public int hashCode() {
        // Hashes only the value, matching equals, which also ignores the type.
        return Objects.hashCode(this.value);
    }

    /**
      * Tests if this object equals to another.
      * The current contents of the two objects are compared to determine equality.
      * @param o Object to be compared to this.
      * @return true if they are equal, else false.
      */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (!(o instanceof P2MValue)) {
            equal = false;
        } else {
            P2MValue other = (P2MValue) o;
            // Only the stored values are compared. The type and multi flag are not checked.
            equal = Objects.equals(this.value, other.value);
        }

        return equal;
    }

    /**
      * Returns the string form of the current content.
      * @return the string form of the stored value.
      */
    @Override
    public String toString() {
        // Shows only the value, without its type.
        return Objects.toString(this.value);
    }
}
