/*
 * Builds a commons-fileupload `JakartaServletFileUpload` whose total request size, per-file size
 * and file count limits come from the [TONIC|FileUpload] section of the SerieM context. `create`
 * reads each limit through `readContextValue`, which accepts a plain number or a number followed
 * by k or m in either case. When an entry is empty or cannot be parsed, that limit falls back to
 * 64 MB for sizes and five for the count.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

public class ServletFileUploadFactory
{
	private static final int DEFAULT_COUNT = 5;
	
	private static final long MB = 1024 * 1024;
	/**
	 * 64 * 1024 * 1024 = 67108864 bytes, used for both the request and the per-file limit.
	 */
	private static final long DEFAULT_SIZE = 64 * MB;
	
	private static final String[] INI_SECTION = { "TONIC", "FileUpload" };
	
    public static JakartaServletFileUpload create()
    {
        JakartaServletFileUpload result = new JakartaServletFileUpload(
			DiskFileItemFactory.builder().get());
        
		// Each of the three limits is assigned in both the try and the catch branch, so all are
		// definitely set before the setters below.
		long maxRequestSize, maxFileSize, maxFileCount;
		try
		{
			final Context context = SerieMContext.getInstance();
			maxRequestSize = readContextValue(context, "maxRequestSize", DEFAULT_SIZE);
			maxFileSize = readContextValue(context, "maxFileSize", DEFAULT_SIZE);
			maxFileCount = readContextValue(context, "maxFileCount", DEFAULT_COUNT);
		}
		catch (ContextException e)
		{
			// A `ContextException` resets all three limits to defaults, including any that were
			// already read successfully.
			Debug.reportException("Error reading context in ServletFileUploadFactory", e);
			maxRequestSize = DEFAULT_SIZE;
			maxFileSize = DEFAULT_SIZE;
			maxFileCount = DEFAULT_COUNT;
		}
		
        result.setSizeMax(maxRequestSize);
        result.setFileSizeMax(maxFileSize);
        result.setFileCountMax(maxFileCount);
        return result;
    }

    private static long readContextValue(Context context, String entry, long defaultValue)
    {
		// With "" as the fallback and trimming, a blank entry comes back empty and returns the
		// default below without a parse attempt.
		final String value = context.getString(INI_SECTION, entry, "").trim();
		try
		{
			// Lowercasing lets "M" and "K" match the suffix checks; for example "10 M" becomes "10
			// m", then "10", times MB gives 10485760.
			String number = value.toLowerCase();
			if (value.isEmpty())
				return defaultValue;
			long multiplier = 1;
			if (number.endsWith("m"))
			{
				multiplier = MB;
				number = number.substring(0, number.length() - 1).trim();
			}
			else if (number.endsWith("k"))
			{
				multiplier = 1024;
				number = number.substring(0, number.length() - 1).trim();
			}
			// For example "512k" becomes 512 * 1024 = 524288; text such as "12x" or "1.5m" throws
			// and takes the default path.
			return Long.parseLong(number) * multiplier;
		}
		catch (NumberFormatException numberFormatException)
		{
			Debug.message("Error reading configuration entry " + toIniSectionName(INI_SECTION) + " " + entry
				+ ". Cannot parse " + value + ", should be a number optionally followed by M or k. "
				+ "Using a default value instead. ", 3);
			return defaultValue;
		}
    }

	/**
	 * Joins the section parts with "|" inside brackets, so {"TONIC", "FileUpload"} becomes
	 * "[TONIC|FileUpload]".
	 */
	private static String toIniSectionName(String[] section)
	{
		final StringBuilder result = new StringBuilder();
		result.append("[");
		for(int i = 0; i < section.length; i++)
		{
			final String s = section[i];
			if (i > 0)
				result.append("|");
			result.append(s);
		}
		result.append("]");
		return result.toString();
	}
}
