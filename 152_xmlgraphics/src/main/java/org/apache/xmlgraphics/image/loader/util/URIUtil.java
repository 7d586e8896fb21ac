package org.apache.xmlgraphics.image.loader.util;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * URI utility class
 * 
 * Provides simple functions to handle special URI cases.
 */
public class URIUtil {

    /**
     * This matches "hash=" only where it starts a query parameter, right after '?' or '&'.
     */
    private static final Pattern PATTERN_CONTENT_HASH = Pattern.compile("[?&]hash=");

    private URIUtil() {
    }

    /**
     * Check if the given URI contains a &hash= parameter.
     * @param uri URI
     * @return true if &hash= or ?hash= found
     */
    public static boolean containsHash(String uri) {
        return PATTERN_CONTENT_HASH.matcher(uri).find();
    }

    /**
     * Checks whether the given URI is normalized. If not, normalize it.
     * @param uri URI
     * @return input URI if it is already normalized, or normalized URI otherwise
     */
    public static String normalizeURI(String uri) {
        // An already normalized URI is returned as the same string.
        if (isURINormalized(uri)) {
            return uri;
        }
        String query = ImageURIUtil.getQueryPart(uri);
        String hash = ImageURIUtil.getHashQueryParam(query);
        // validAtTS is removed only when a hash parameter is present, because isURINormalized
        // rejects only that pair.
        if (hash != null) {
            uri = ImageUtil.removeParameterFromURI(uri, "validAtTS");
        }
        ImageUtil.PageIndexResult pageIndexResult = ImageUtil.removePageIndexFromURI(uri);
        // Page indexes are 0-based and are written back as a 1-based "page" parameter, so index 2
        // becomes page=3. Index 0 is dropped entirely.
        if (pageIndexResult.getPageIndex() != null && pageIndexResult.getPageIndex() != 0) {
            // Normalize to 1-based page number
            uri = ImageUtil.removePageIndexFromURI(uri).getURI().toString();
            return ImageUtil.setURIPageNumber(uri, pageIndexResult.getPageIndex() + 1);
        } else {
            URI newURI = ImageUtil.removePageIndexFromURI(uri).getURI();
            if (newURI != null) {
                return newURI.toString();
            }
        }
        return uri;
    }

    /**
     * Check if the given URI is normalized.
     * @param uri
     *            URI to check
     * @return true if URI is normalized
     */
    public static boolean isURINormalized(String uri) {
        // Null counts as normalized, so normalizeURI returns null unchanged.
        if (uri == null) {
            return true;
        }

        // A page index other than the first must appear as a 1-based "page" parameter at the end
        Integer pageIndex = ImageUtil.getPageIndexFromURI(uri);
        if (pageIndex != null) {
            int pageNumber = pageIndex + 1;
            // The first page must not appear in the URI at all.
            if (pageNumber == 1) {
                return false;
            }
            // For example, index 2 must end the URI as "&page=3" or "?page=3".
            if (!(uri.endsWith("&page=" + pageNumber) || uri.endsWith("?page=" + pageNumber))) {
                return false;
            }
        }

        // Check for both validAtTS and hash URI parameters.
        String query = ImageURIUtil.getQueryPart(uri);

        if (query == null) {
            return true;
        }
        Map<String, String> params = ImageURIUtil.getQueryMap(query);
        if (params.containsKey("validAtTS") && params.containsKey("hash")) {
            return false;
        }
        return true;
    }
}
