/*
 * Supplies the JVM hashers: the fast one is based on CRC-32 and the slow one on SHA-1 through
 * SHAHasher.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.security.NoSuchAlgorithmException;

@Service(platform = Service.Platform.JVM)
public class HasherFactoryJVM implements HasherFactory
{
    @Override
    public Hasher createFastHasher()
    {
        return new CRC32Hasher();
    }

    @Override
    public Hasher createSlowHasher()
    {
        // A missing SHA provider becomes an unchecked IllegalStateException, so callers need not
        // handle NoSuchAlgorithmException.
        try
        {
            return new SHAHasher();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
