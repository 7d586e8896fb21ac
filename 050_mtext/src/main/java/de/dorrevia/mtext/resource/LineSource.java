package de.dorrevia.mtext.resource;

import java.io.IOException;

/**
 * Source of text lines that can be read one by one.
 *
 */
public interface LineSource
{
	public String readLine() throws IOException;
	
	/**
	 * Declares no IOException, so callers can close without a handler.
	 */
	public void close();
}
