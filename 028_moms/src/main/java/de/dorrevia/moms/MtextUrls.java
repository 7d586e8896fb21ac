/*
 * Recognises mtx: URLs and resource names that start with two backslashes or two forward slashes,
 * turns an mtx: URL into a backslash resource name, and strips query strings.
 */
package de.dorrevia.moms;

public class MtextUrls
{
	private static final String MTX_URL_PROTOCOL = "mtx:";
	private static final String MTX_RESOURCENAME_PREFIX = "\\\\";

	private MtextUrls()
	{
	}

	public static boolean isMtextResourceNameOrUrl(String urlOrResourceName)
	{
		// Only the protocol is matched case-insensitively; both slash prefixes must match exactly.
		return urlOrResourceName.toLowerCase().startsWith(MTX_URL_PROTOCOL) || urlOrResourceName.startsWith(MTX_RESOURCENAME_PREFIX) || urlOrResourceName.startsWith("//");
	}

	public static String convertUrlToResourceName(String urlOrResourceName)
	{
		if ( urlOrResourceName.toLowerCase().startsWith(MTX_URL_PROTOCOL) )
		{
			// Allways remove protocol prefix:
			urlOrResourceName = urlOrResourceName.substring(MTX_URL_PROTOCOL.length());
			// Convert forward slashes to backward ones:
			urlOrResourceName = urlOrResourceName.replace('/', '\\');
		}
		
		return urlOrResourceName;
	}

	public static String cutQuery(String url)
	{
		// Strip everything from the query separator on:
		int indexOfQueryPart = url.indexOf('?');
		if ( indexOfQueryPart > -1 )
		{
			// Only the first '?' counts, so "a?b?c" gives "a".
			return url.substring(0, indexOfQueryPart);
		}
		
		return url;
	}
}
