package de.dorrevia.mtext.tonic.data.hasher;

import java.nio.charset.StandardCharsets;

/**
 * Hasher extension that adds a seed (string or bytes, a default seed
 * if none is given) at the start of each hash.
 */
public class SeedHasher extends Hasher
{
    private final Hasher mHasher;

    /**
     * The caller's array is kept, not copied, so later changes to it alter later seeds.
     */
    private final byte[] mSeed;

    /** Default seed text for hasher */
    private static final byte[] S = getBytes("SEED_PLACEHOLDER");

    /**
     * Uses the default seed S.
     */
    public SeedHasher(Hasher hasher)
    {
        this(hasher, (String)null);
    }

    public SeedHasher(Hasher hasher, String seed)
    {
        this(hasher, getBytes(seed));
    }

    public SeedHasher(Hasher hasher, byte[] seed)
    {
        mHasher = hasher;
        mSeed = seed;
        // The seed is fed once at construction, so the first hash already starts with it.
        addSeed();
    }

    private void addSeed()
    {
        mHasher.add(mSeed);
    }

    private static byte[] getBytes(String string)
    {
        // A null string selects the default seed.
        return (string == null) ? S : string.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void addLong(long i)
    {
        mHasher.addLong(i);
    }

    @Override
    public void addDouble(double i)
    {
        mHasher.addDouble(i);
    }

    @Override
    public void addInt(int i)
    {
        mHasher.addInt(i);
    }

    @Override
    public void add(byte b)
    {
        mHasher.add(b);
    }

    @Override
    public void add(byte[] buffer, int offset, int length)
    {
        mHasher.add(buffer, offset, length);
    }

    @Override
    public String computeHash()
    {
        String result = mHasher.computeHash();
        // Must follow computeHash so the seed opens the next hash and not this one.
        addSeed();  // seed mHasher for next hash
        return result;
    }
}
