/*
 * Static entry point that returns a Context from SerieMContextImpl; the private constructor
 * prevents instances.
 */
package de.dorrevia.util.seriem;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.impl.SerieMContextImpl;

public final class SerieMContext
{
	private SerieMContext() {}

	
	public static Context getInstance() throws ContextException
	{
		return (SerieMContextImpl.getInstance());
	}
}
