/*
 * Supplies one new output stream per request, such as a file.
 */
package de.dorrevia.mtext.pclbox.io.out;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamFactory<R> {

	OutputStream newOutputStream(R request) throws IOException;
}
