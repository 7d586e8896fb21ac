/*
 * Gives a comparison's difference bitmap, either written into a given file stream or returned as
 * an input stream.
 */
package de.dorrevia.mtext.compare.api;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ComparisonResultDetails
{	
	public abstract void getDifferenceBitmap(FileOutputStream fos) throws CompareException;
	
	public abstract InputStream getDifferenceBitmap() throws CompareException, IOException, Exception;
}
