/*
 * Derives a file or entry name from a request object.
 */
package de.dorrevia.mtext.afpbox.io.out;

public interface FilenameFactory<R>
{
	public String newFilename(R request);
}
