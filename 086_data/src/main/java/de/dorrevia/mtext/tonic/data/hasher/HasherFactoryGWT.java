/*
 * Supplies hashers for the GWT client platform as the registered HasherFactory service. Fast and
 * slow requests both get the same kind of hasher, which feeds strings into a Sha256 instance and
 * returns its hex digest.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import de.dorrevia.mtext.tonic.resource.Sha256;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Hasher factory for the client code.
 */
@Service(value=HasherFactory.class, platform=Service.Platform.GWT)
public class HasherFactoryGWT implements HasherFactory
{
	private static final class GWTHasher extends Hasher
	{
		/**
		 * Each GWTHasher owns its own Sha256 instance, so strings added to one hasher never affect
		 * another.
		 */
		final Sha256 sha = Sha256.create();
		
		@Override
		public String computeHash() {
			return sha.hex();
		}

		/**
		 * Only string input is supported here: every typed-value and byte add method throws
		 * UnsupportedOperationException, so callers on this platform must go through addString.
		 */
		@Override public void    addBoolean (boolean b)     { throw new UnsupportedOperationException(); }
		@Override public void    addLong    (long    i)     { throw new UnsupportedOperationException(); }
		@Override public void    addInt     (int     i)     { throw new UnsupportedOperationException(); }
		@Override public void    addDouble  (double  i)     { throw new UnsupportedOperationException(); }
		@Override public void    add        (byte  [] buffer,
				                             int     offset,
				                             int     length) { throw new UnsupportedOperationException(); }
		@Override public void    add        (byte    b  ) { 
			throw new UnsupportedOperationException(); 
		}

		@Override
		public void addString(String str) {
			sha.update(str);
		} 
	}

	@Override
	public Hasher createFastHasher() {
		return new GWTHasher();
	}

	@Override
	public Hasher createSlowHasher() {
		return new GWTHasher();
	}
}
