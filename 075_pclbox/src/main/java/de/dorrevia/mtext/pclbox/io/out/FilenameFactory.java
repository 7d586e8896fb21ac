/*
 * Turns a request into the name of a file or zip entry.
 */
package de.dorrevia.mtext.pclbox.io.out;

public interface FilenameFactory<R> {

	String newFilename(R request);
}
