package com.dallenia.hashing;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Base class of the hash implementations, which either hash the data incrementally as it is appended
 * or collect it in a buffer and hash it on request.
 *
 */
public abstract class Hasher
{
    /**
     * Fixed at construction. When true, every append folds into currentHashValue. When false,
     * appends only fill dataToHashBuffer.
     */
    protected final boolean isIncrementalHash;
	/**
	 * Stays null in incremental mode.
	 */
	protected ByteBuffer dataToHashBuffer;
    protected long currentHashValue;
    
    /**
     * Allocates a new hasher with buffer capacity.
     * @param isCalculatedAsWeGo if true hasher calculates the hash as the data is given through the
     * {@link #append} functions and returns the result over {@link #toHashCode64bit()}.
     * Otherwise, the hash data is put into the buffer through the append functions. When it's filled
     * the result hash should be obtained through the toHashCode functions which call the inherited hash function.
     * @param capacity buffer capacity if isCalculatedAsWeGo is false.
     */
    protected Hasher(boolean isCalculatedAsWeGo,  int capacity)
    {
        isIncrementalHash = isCalculatedAsWeGo;
        
        if (!isCalculatedAsWeGo)
        {
            int bufferSize = capacity;
            // Falling back to 64 bytes also keeps capacity at least 1, so the doubling in
            // assureCapacity always terminates.
            if (bufferSize < 1)
            {
                bufferSize = (64);
            }
            
			dataToHashBuffer = ByteBuffer.allocate(bufferSize);        
        }
    }
    
    /**
     * <p> If hasher is a 64-bit version, will append this hash value to 128 bit array
     * 
     * @return 128-bit hash value.
     */
    public byte[] toHashCode128bit()
    {
        final long res64 = toHashCode64bit();
        // The 64-bit value is written twice, big-endian, filling all 16 bytes.
        return ByteBuffer.allocate(16).putLong(res64).putLong(res64).array();
    }
    
    /**
     * <p>The getHash function that should be implemented by actual hashing
     * algorithm.
     * 
     * @param data which need to be calculate hash.
     * @param offset where from the data should be read
     * @param length how many bytes should be read from offset
     * @param seed which is the original value, since this may be an incremental hash
     * @return 64-bit hash value.
     */
    @SuppressWarnings("WeakerAccess")
    protected abstract long hashData(byte[] data, int offset, int length, long seed);

    /**
     * <p>Calculates and returns 64-bit hash value. Should be called when you already filled buffer
     * and can calculate hash at the same time.
     * 
     * @return finite 64-bit hashValue.
     */
    public abstract long toHashCode64bit();
    
    /**
     * <p>Hashes the data from its start, using the implementation's hash function.
     * 
     * @param data which need to be calculate hash.
     * @param length how many bytes should be read
     * @param seed which is the original value, since this may be an incremental hash
     * @return 64-bit hash value.
     */
    @SuppressWarnings("all")
    protected long hashData(byte[] data, int length, long seed)
    {
    	return hashData(data, 0, length, seed);
    }
    
    /**
     * Determines the best hashing library for the current platform. Uses the Murmur3 Native library if it is
     * loaded, otherwise the FNV1 Java implementation on Android and the Murmur2 Java implementation elsewhere.
     *
     * @return An implementation of the class Hasher that uses the best hashing library for the current
     * platform.
     */
    public static Hasher getDefaultHasher(int bufferCapacity)
    {
		// Calling isLibLoaded triggers Murmur3Native's static loader before the check.
		if (Murmur3Native.isLibLoaded())
		{
			return new Murmur3Native(bufferCapacity);
		}
		else if (System.getProperty("java.vm.vendor").toLowerCase(Locale.US).contains("android"))
		{
			// FNV1 hashes as it goes, so bufferCapacity is ignored here.
			return new FNV1();
		}
		
		return new Murmur2(bufferCapacity);
    }
	
	/**
	 * Checks for buff capacity. Grows the buffer if it's needed.
	 *
	 * @param size The data capacity.
	 */
	private void assureCapacity(final int size)
	{
		if (!isIncrementalHash)
		{
			int remaining = dataToHashBuffer.remaining();

			while (remaining < size)
			{
				// Capacity doubles until the data fits. Example: capacity 64 at position 60 with
				// an 8-byte append grows to 128, leaving 68 bytes free.
				ByteBuffer newBuff = ByteBuffer.allocate(dataToHashBuffer.capacity() * 2);
				// Only bytes up to the old position are copied, so the new buffer's position
				// equals the old one.
				newBuff.put(dataToHashBuffer.array(), 0, dataToHashBuffer.position());
				dataToHashBuffer = newBuff;
				remaining = dataToHashBuffer.remaining();
			}
		}
	}
	
	/**
	 * Add int value to hashing process
	 *
	 * @param val signed int value that should be appended to input values set
	 *
	 * @return hasher.
	 */
	public Hasher append(final int val)
	{
		if (isIncrementalHash)
		{
			// The int is hashed as 4 big-endian bytes, and the running value serves as the seed.
			// For FNV1 this matches hashing all appended bytes in one pass.
			currentHashValue = hashData(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(val).array(), Integer.SIZE / Byte.SIZE, currentHashValue);
		}
		else
		{
			assureCapacity(Integer.SIZE / Byte.SIZE);
			dataToHashBuffer.putInt(val);
		}
		
		return this;
	}
	
	/**
	 * Add single byte to hashing process
	 *
	 * @param val byte value that should be appended to input values set
	 *
	 * @return hasher.
	 */
	@SuppressWarnings("WeakerAccess")
    public Hasher append(final byte val)
	{
		if (isIncrementalHash)
		{
			currentHashValue = hashData(ByteBuffer.allocate(1).put(val).array(), 1, currentHashValue);
		}
		else
		{
			assureCapacity(1);
			dataToHashBuffer.put(val);
		}
		
		return this;
	}
	
	/**
	 * Add long value to hashing process
	 *
	 * @param val long value that should be appended to input values set
	 *
	 * @return hasher.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public Hasher append(final long val)
	{
		if (isIncrementalHash)
		{
			currentHashValue = hashData(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(val).array(), Long.SIZE / Byte.SIZE, currentHashValue);
		}
		else
		{
			assureCapacity(Long.SIZE / Byte.SIZE);
			dataToHashBuffer.putLong(val);
		}
		
		return this;
	}
		
	/**
	 * Add string bytes to hashing process
	 *
	 * @param val String that should be appended to input values set
	 *
	 * @return hasher.
	 */
	@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public Hasher append(final String val)
	{
		// The bytes come from the platform default charset, so non-ASCII text can hash differently
		// where that default differs.
		byte[] stringData = val.getBytes();

		if (isIncrementalHash)
		{
			currentHashValue = hashData(stringData, stringData.length, currentHashValue); 
		}
		else
		{
			assureCapacity(stringData.length);
			dataToHashBuffer.put(stringData);
		}
		
		return this;
	}
	
	/**
	 * Add byte array to hashing process
	 *
	 * @param val byte array whose values should be added to input values set
	 *
	 * @return hasher.
	 */
	@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public Hasher append(final byte[] val)
	{
		if (isIncrementalHash)
		{
			currentHashValue = hashData(val, val.length, currentHashValue);
		}
		else
		{
			assureCapacity(val.length);
			dataToHashBuffer.put(val);
		}
		
		return this;
	}
	
	/**
	 * Add byte buffer part to hashing process
	 *
	 * @param val    byte array whose values should be added to input values set
	 * @param offset where from the data should be read
	 * @param length how many bytes should be read from offset
	 *
	 * @return hasher.
	 */
	@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    public Hasher append(final byte[] val, final int offset, final int length)
	{
		if (isIncrementalHash)
		{
			currentHashValue = hashData(val, offset, length, currentHashValue);
		}
		else
		{
			assureCapacity(val.length);
			dataToHashBuffer.put(val, offset, length);
		}
		
		return this;
	}

	public void clear()
	{
		// This only rewinds the buffer. Incremental subclasses must reset currentHashValue
		// themselves, as FNV1 does.
		if (dataToHashBuffer != null)
			((Buffer) dataToHashBuffer).clear();
	}
}
