package com.dallenia.hashing;

import java.nio.ByteBuffer;

/**
 * Murmur3Native is a JNI version of the MurmurHash3 algorithm.
 *
 * Murmur3 - is a non-cryptographic hash function suitable for general hash-based lookup.
 */
public class Murmur3Native extends Hasher
{
    /**
     * Returns the full native digest. Callers take the first 8 bytes for a 64-bit value.
     */
    private static native byte[] hashDataNative(byte[] data, int length, int seed);
    public static final int DEFAULT_SEED_VALUE = 1314341922;
    private static boolean mLibLoaded = false;

    /**
     * A missing library is caught here, so the class still loads and isLibLoaded reports false.
     */
    static
    {
        try
        {
			System.loadLibrary("native-hashing");
			mLibLoaded = true;
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
			mLibLoaded = false;
		}
    }
    
    /**
 	 * Allocates a new native murmur3 hash object using given capacity.
 	 *
 	 * @param capacity buffer capacity if isCalculatedAsWeGo is false.
 	 */
    public Murmur3Native(int capacity)
    {
    	// Buffered mode: appends only collect bytes, and hashing happens on each toHashCode call.
    	// Repeated calls give the same result until more data is appended or clear is called.
    	super(false, capacity);
    }
    
    public static boolean isLibLoaded()
    {
    	return mLibLoaded;
    }
    
    /**
     * <p>A native Murmur3 implementation.
     * 
     * @param data which need to be calculate hash.
     * @return result Murmur3 value.
     */
    public static byte[] hashDataMurmur3(final byte[] data, int length, int seed)
    {
        return hashDataNative(data, length, seed);
    }
	
	/**
	 * <p>Calculates and returns 64-bit hash value. Should be called when you already filled buffer
	 * and can calculate hash at the same time.
	 *
	 * @return finite 64-bit hashValue.
	 */
	@Override
	public long toHashCode64bit()
	{ 
		//int seed should be int32 bit
		return hashData(dataToHashBuffer.array(), dataToHashBuffer.position(), DEFAULT_SEED_VALUE);
	}
	
    /**
     * <p>Calculates the hash of the buffered data with the native Murmur3 function.
     * 
     * @return 128-bit Murmur3 value.
     */
    @Override
	public byte[] toHashCode128bit()
	{
		//int seed should be int32 bit
		return hashDataMurmur3(dataToHashBuffer.array(), dataToHashBuffer.position(), DEFAULT_SEED_VALUE);
	}
	
	/*@see com.dallenia.hashing.Hasher#hashData*/
	@Override
	protected long hashData(byte[] data, int length, long seed)
	{
		// Only the low 32 bits of the seed reach the native function.
		byte[] resultData = hashDataMurmur3(data, length, (int) seed);
		// ByteBuffer reads big-endian, so the first 8 digest bytes become the long in that order.
		return ByteBuffer.wrap(resultData).getLong();
	}
	
	@Override
	protected long hashData(byte[] data, int offset, int length, long seed)
	{
		// The native call takes no offset, so a non-zero offset is copied into a new array first.
		if (offset != 0)
		{
			byte[] newBuff = new byte[length];
			System.arraycopy(data , offset, newBuff, 0, length);
			data = newBuff;
		}

		return hashData(data, length, seed);
	}
}
