package com.dallenia.hashing;

/**
 * A Java implementation of the 64-bit MurmurHash2 function (MurmurHash64A), used where the native
 * Murmur3 library is not loaded and the platform is not Android.
 */
public class Murmur2 extends Hasher
{
    public static final long DEFAULT_SEED_VALUE = 0xe17a1465L;
    private static final long M = 0xc6a4a7935bd1e995L;
    private static final int R = 47;

    /**
     * Allocates a new Murmur2 object using given capacity.
     *
     * @param capacity buffer capacity if isCalculatedAsWeGo is false.
     */
    public Murmur2(int capacity)
    {
        // Buffered mode: appends only collect bytes, and hashing happens on each toHashCode call.
        super(false, capacity);
    }

    /**
     * <p>A MurmurHash64A implementation; 8-byte blocks are read little-endian.
     */
    public static long hashDataMurmur2(final byte[] data, final int offset, final int length, long seed)
    {
        long h = (seed & 0xffffffffL) ^ (length * M);
        final int blocks = length / 8;

        for (int i = 0; i < blocks; i++)
        {
            final int pos = offset + i * 8;
            long k = 0;
            for (int b = 7; b >= 0; b--)
            {
                k = (k << 8) | (data[pos + b] & 0xffL);
            }

            k *= M;
            k ^= k >>> R;
            k *= M;

            h ^= k;
            h *= M;
        }

        final int tail = offset + blocks * 8;
        final int rest = length & 7;
        if (rest > 0)
        {
            for (int b = rest - 1; b >= 0; b--)
            {
                h ^= (data[tail + b] & 0xffL) << (8 * b);
            }
            h *= M;
        }

        h ^= h >>> R;
        h *= M;
        h ^= h >>> R;
        return h;
    }

    /*@see com.dallenia.hashing.Hasher#toHashCode64bit*/
    @Override
    public long toHashCode64bit()
    {
        return hashData(dataToHashBuffer.array(), dataToHashBuffer.position(), DEFAULT_SEED_VALUE);
    }

    /*@see com.dallenia.hashing.Hasher.hashData*/
    @Override
    protected long hashData(byte[] data, int offset, int length, long seed)
    {
        return hashDataMurmur2(data, offset, length, seed);
    }
}
