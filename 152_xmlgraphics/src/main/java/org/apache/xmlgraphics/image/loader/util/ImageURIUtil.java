package org.apache.xmlgraphics.image.loader.util;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the query part of image URIs. Query parameters are handled as written in the URI
 * ("name=value" pairs separated by '&'); nothing is decoded.
 */
public final class ImageURIUtil {

    private ImageURIUtil() {
    }

    /**
     * @param uri an image URI
     * @return the query of the URI without '?' and fragment, null if the URI has no query
     */
    public static String getQueryPart(String uri) {
        return splitURI(uri)[1];
    }

    /**
     * @param query a query as returned by {@link #getQueryPart(String)}, may be null
     * @return the value of the "hash" parameter, null if there is none
     */
    public static String getHashQueryParam(String query) {
        return query == null ? null : getQueryMap(query).get("hash");
    }

    /**
     * @param query a query as returned by {@link #getQueryPart(String)}
     * @return the parameters in their order; a parameter without '=' has the value ""
     */
    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String param : query.split("&")) {
            if (param.length() > 0) {
                int eq = param.indexOf('=');
                if (eq < 0) {
                    params.put(param, "");
                } else {
                    params.put(param.substring(0, eq), param.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /**
     * Tags the URI with a target size, so that each size of an image gets its own URI, e.g.
     * "a.png" with 20 x 10 gives "a.png?dimension=20x10". A size already in the URI is replaced.
     *
     * @param uri an image URI
     * @param dimension the size in pixels, null for none
     * @return the URI with the size, or uri unchanged if it or dimension is null (an image read
     *         from a source without a URI, such as a chart, has none)
     */
    public static String addDimension(String uri, Dimension dimension) {
        if (uri == null || dimension == null) {
            return uri;
        }
        return addParameter(ImageUtil.removeParameterFromURI(uri, "dimension"),
                "dimension=" + dimension.width + "x" + dimension.height);
    }

    /**
     * @return base (before '?' and '#'), query (or null) and fragment (or null) of the URI
     */
    static String[] splitURI(String uri) {
        String fragment = null;
        int hashPos = uri.indexOf('#');
        if (hashPos >= 0) {
            fragment = uri.substring(hashPos + 1);
            uri = uri.substring(0, hashPos);
        }
        String query = null;
        int queryPos = uri.indexOf('?');
        if (queryPos >= 0) {
            query = uri.substring(queryPos + 1);
            uri = uri.substring(0, queryPos);
        }
        return new String[] {uri, query, fragment};
    }

    /**
     * Inverse of {@link #splitURI(String)}; an empty query or fragment is left out.
     */
    static String joinURI(String base, String query, String fragment) {
        StringBuilder sb = new StringBuilder(base);
        if (query != null && query.length() > 0) {
            sb.append('?').append(query);
        }
        if (fragment != null && fragment.length() > 0) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    /**
     * Appends "name=value" as the last query parameter, before any fragment.
     */
    static String addParameter(String uri, String param) {
        String[] parts = splitURI(uri);
        String query = (parts[1] == null || parts[1].length() == 0) ? param : parts[1] + "&" + param;
        return joinURI(parts[0], query, parts[2]);
    }
}
