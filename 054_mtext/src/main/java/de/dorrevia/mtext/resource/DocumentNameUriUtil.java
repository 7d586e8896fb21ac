package de.dorrevia.mtext.resource;

import de.dorrevia.mtext.util.escapers.Escaper;
import de.dorrevia.mtext.util.escapers.PercentEscaper;

import java.net.URISyntaxException;
import java.text.ParseException;

public class DocumentNameUriUtil {
	private DocumentNameUriUtil() {
	}

	public static DocumentName fromUri(final String uri) {
		return fromUri(uri, null);
	}

	/**
	 * Returns null instead of throwing when the URI is malformed, when its query cannot be parsed,
	 * or when it does not name an internal mtx resource.
	 */
	public static DocumentName fromUri(final String uri, final String base) {
		try {
			ResourceLocation loc = ResourceLocation.resolveResourceLocation(uri, base);
			if (loc == null) {
				// This is probably a resource reference to a website
				return null;
			}
			return loc.getName();
		} catch (URISyntaxException e) {
			return null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The listed characters, '/' among them, are left as they are so the path structure survives
	 * escaping.
	 */
	private static final Escaper PATH_URI_ESCAPER =
			new PercentEscaper("-_.!~*'()@:$&,;=/", false);

	/**
	 * Backslashes become slashes first, so they end up as path separators rather than escaped
	 * characters.
	 */
	private static String escapePath(final String path) {
		return PATH_URI_ESCAPER.escape(path.replace('\\', '/'));
	}

	/**
	 * @param name
	 *            the name to converted
	 * @return a percent escaped mtx: url
	 */
	public static String toNormalizedURI(final DocumentName name) {
		return DocumentNameUriUtil.toNormalizedURI(name, true);
	}

	/**
	 * @param name
	 * @return a percent escaped mtx: url
	 */
	public static String toNormalizedURI(final DocumentName name, final boolean doubleSlash) {
		return "mtx:" + escapePath(name.getFullName(doubleSlash));
	}

	/**
	 * @param name
	 * @return an non-percent escaped mtx: url
	 */
	public static String toUnescapedURI(final DocumentName name) {
		return "mtx:" + name.getFullName(true);
	}
}
