package de.dorrevia.mtext.afpbox.io.temp;

import java.io.IOException;

/**
 * Generates a value lazily-only when it is accessed <code>get()</code>.
 * 
 *
 * @param <O>
 *            Output type to be generate.
 */
public interface Expensive<O>
{
	/**
	 * Gets the name for debug and display purposes.
	 * 
	 * @return The name for debug and display purposes.
	 */
	public String getDebugName();

	/**
	 * Generates the output.
	 * 
	 * @return The output.
	 * @throws IOException
	 *             If the output cannot be generated.
	 */
	public O get() throws IOException;
}
