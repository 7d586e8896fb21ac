/*
 * Supplies a new input stream on each call, so a source can be read repeatedly.
 */
package de.dorrevia.mtext.afpbox.io.in;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamFactory
{
	public InputStream newInputStream() throws IOException;
}
