/*
 * Tells the image loader whether a URI string counts as a session image. It returns true for null,
 * for mfdattachment: and data: URIs, for resource locations in an embedded folder, and for other
 * absolute URIs. It returns false for URIs that start with a configured cached scheme, for
 * unparseable strings, for relative URIs, and for resource locations outside embedded folders. The
 * cached schemes are read once, when the class loads.
 */
package de.dorrevia.mtext.format;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceLocation;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.xmlgraphics.image.loader.ImageManager;

public class DefaultImageUriCategorizer implements ImageManager.ImageUriCategorizer {

	private static final ArrayList<String> CACHED_URI_SCHEMES = new ArrayList<String>();

	static {
		// The setting is a comma-separated list, and each entry is trimmed and lower-cased. For
		// example, " HTTP , mtx:x" yields just "http", because entries starting with mfdattachment
		// or mtx are dropped and so are never treated as cached. If a ContextException is thrown,
		// the system property is not read and the list stays empty.
		String cachedSchemes = null;
		try {
			cachedSchemes = SerieMContext.getInstance().getString(new String[] { "MText", "Caching" }, "cachedExternalURLs", null);
			if (cachedSchemes == null || cachedSchemes.length() == 0) {
				cachedSchemes = System.getProperty("dorrevia.env.cachedExternalURLs");
			}
		} catch (ContextException e) {
		}
		if (cachedSchemes != null && cachedSchemes.length() > 0) {
			String[] schemes = cachedSchemes.split(",");
			for (String scheme : schemes) {
				scheme = scheme.trim().toLowerCase();
				if (!(scheme.startsWith("mfdattachment") || scheme.startsWith("mtx"))) {
					CACHED_URI_SCHEMES.add(scheme);
				}
			}
		}
	}

	private static final String MFD_PREFIX = "mfdattachment:";
	private static final String DATA_PREFIX = "data:";

	public boolean isSessionImage(String uriString) {
		if (uriString == null) {
			return true;
		}
		int start = 0; // skip leading digits
		while (start < uriString.length() && Character.isDigit(uriString.charAt(start))) {
			start++;
		}
		// These two prefixes are matched with case, right after any leading digits.
		if (uriString.startsWith(MFD_PREFIX, start) || uriString.startsWith(DATA_PREFIX, start)) {
			return true;
		}

		// The match ignores case against the lower-cased configured schemes.
		for (String cachedPrefix : CACHED_URI_SCHEMES) {
			if (uriString.regionMatches(true, start, cachedPrefix, 0, cachedPrefix.length())) {
				return false;
			}
		}

		if (start > 0) {
			uriString = uriString.substring(start);
		}
		
		ResourceLocation loc;
		try {
			loc = ResourceLocation.resolveResourceLocation(uriString, null);
		} catch (URISyntaxException | ParseException e) {
			return false;
		}

		// A string that resolves to a named resource location is decided only by whether its
		// folder is embedded.
		if (loc != null && loc.getName() != null) {
			DocumentName base = loc.getName();
			if (base != null && base.getFolderName() != null && base.getFolderName().isEmbeddedFolder()) {
				return true;
			}
			return false;
		}

		// Otherwise a URI with a scheme counts as a session image and a relative one does not.
		try {
			URI uri = new URI(uriString);
			if (uri.getScheme() == null) {
				return false;
			}

		} catch (URISyntaxException e) {
			return false;
		}

		return true;
	}

}
