/*
 * Holds a query and its result as byte arrays under a hash string, handing out the arrays
 * themselves or a stream over either one.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CachedQueryResult
{
	// --------------------------- INSTANCE VARIABLES ----------------------------

	private final byte[] mQuery;
	private final byte[] mResult;
	private final String mHash;
	
	// ----------------------------- CONSTRUCTORS --------------------------------
	
	public CachedQueryResult(String hash, byte[] query, byte[] result)
	{
		mHash = hash;
		// The arrays are kept by reference, so later changes by the caller show through every
		// getter.
		mQuery = query;
		mResult = result;
	}
	
	// ------------------------------- ACCESSORS ---------------------------------
	
	public String getHash()
	{
		return mHash;
	}
	
	public byte[] getQuery()
	{
		return mQuery;
	}
	
	public InputStream getQueryStream()
	{
		// Each call makes a new stream starting at the first byte, so separate readers never share
		// a position.
		return new ByteArrayInputStream(mQuery);
	}
	
	public byte[] getResult()
	{
		return mResult;
	}
	
	public InputStream getResultStream()
	{
		return new ByteArrayInputStream(mResult);
	}
	
}
