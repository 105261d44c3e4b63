package com.dallenia.hashing;

/**
 * An implementation of Fowler-Noll-Vo hash function.
 * <p>
 * FNV is a fast, low collision hash that gives the same outputs regardless of the language you implement it in.
 * <p>
 * FNV-1 is the better known of the two, and is recommended for general hashing applications by their creators.
 *
 */
public class FNV1 extends Hasher
{
    /**
     * This is the standard 64-bit FNV offset basis written as a signed long.
     */
    public static final long DEFAULT_SEED_VALUE = -3750763034362895579L;
    private static final long FNV_prime = 0x100000001b3L;
    private static final long FNV_offset_basis = DEFAULT_SEED_VALUE;

    /**
     * Allocates a new 64-bit FNV-1 object initialized with the default seed.
     */
    public FNV1()
    {
        // Incremental mode, so no buffer is allocated and the capacity argument is unused.
        super(true, 0);
        currentHashValue = DEFAULT_SEED_VALUE;
    }

    /**
     * <p>A hashFunctionFNV-1 implementation.
     *
     * @param data which need to be hashed.
     * @param offset which indicates from where the data should be read
     * @param length which indicates how many byte should be read from offset
     * @param seed which is the original value, since hashFunctionFNV-1 is incremental hashFunctionFNV
     *
     * @return result hashFunctionFNV-1 value.
     */
    public static long hashDataFnv1(final byte[] data, final int offset, final int length, long seed)
    {
        long h = seed;
        // offset + length must not exceed data.length. A length of 0 returns the seed unchanged.
        final int endPos = length + offset;
        
        for (int i = offset; i < endPos; i++)
        {
            // Multiply before XOR is the FNV-1 order. The product wraps modulo 2^64 by design.
            h *= FNV_prime;
            // Each byte is sign-extended to a long. Bytes 0x80 to 0xFF also flip the upper 56
            // bits, and every stored hash depends on this.
            h ^= data[i];
        }

        return h;
    }

    /*@see com.dallenia.hashing.Hasher#toHashCode64bit*/
    @Override
    public long toHashCode64bit()
    {
        return currentHashValue;
    }

    /*@see com.dallenia.hashing.Hasher.hashData*/
    @Override
    protected long hashData(byte[] data, int offset, int length, long seed)
    {
    	return hashDataFnv1(data, offset, length, seed);
    }


	/* (non-Javadoc)
	* @see com.dallenia.hashing.Hasher#clear()
    */
	@Override
	public void clear()
	{
		// Restores the starting value. There is no buffer to reset in this mode.
		currentHashValue = DEFAULT_SEED_VALUE;
	}
}
