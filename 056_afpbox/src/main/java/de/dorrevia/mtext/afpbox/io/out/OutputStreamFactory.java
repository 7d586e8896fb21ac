/*
 * Opens a new output stream for each request, hiding where the data lands.
 */
package de.dorrevia.mtext.afpbox.io.out;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamFactory<R>
{
	public OutputStream newOutputStream(R request) throws IOException;
}
