package org.apache.xmlgraphics.image.loader.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.stream.ImageInputStream;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.ImageSource;

/**
 * Helper methods for image loading: the streams of JAXP Sources and the page of multi-page
 * images in their URIs.
 * <p>
 * This fork's version of the class also reads the page from the "page" query parameter, which
 * {@link #setURIPageNumber(String, int)} writes as the last parameter (e.g. "a.tif?page=3"),
 * besides the fragment form "a.tif#page=3". Page numbers in URIs are 1-based, page indexes
 * 0-based.
 */
public final class ImageUtil {

    private static final String PAGE = "page";

    private ImageUtil() {
    }

    /**
     * @param src a Source
     * @return the InputStream of the Source, null if it has none
     */
    public static InputStream getInputStream(Source src) {
        if (src instanceof StreamSource) {
            return ((StreamSource) src).getInputStream();
        } else if (src instanceof ImageSource) {
            return ((ImageSource) src).getInputStream();
        } else if (src instanceof SAXSource) {
            InputSource is = ((SAXSource) src).getInputSource();
            return is == null ? null : is.getByteStream();
        }
        return null;
    }

    /**
     * @param src a Source
     * @return the ImageInputStream of an ImageSource, otherwise null
     */
    public static ImageInputStream getImageInputStream(Source src) {
        return src instanceof ImageSource ? ((ImageSource) src).getImageInputStream() : null;
    }

    /**
     * @param src a Source
     * @return the InputStream of the Source
     * @throws IllegalArgumentException if the Source has no InputStream
     */
    public static InputStream needInputStream(Source src) {
        InputStream in = getInputStream(src);
        if (in == null) {
            throw new IllegalArgumentException("Source must be a StreamSource with an InputStream"
                    + " or an ImageSource");
        }
        return in;
    }

    /**
     * @param src a Source
     * @return the ImageInputStream of the Source
     * @throws IllegalArgumentException if the Source is no ImageSource with an ImageInputStream
     */
    public static ImageInputStream needImageInputStream(Source src) {
        ImageInputStream in = getImageInputStream(src);
        if (in == null) {
            throw new IllegalArgumentException("Source must be an ImageSource with an ImageInputStream");
        }
        return in;
    }

    /**
     * @param src a Source
     * @return true if the Source has an InputStream (an ImageSource: an ImageInputStream)
     */
    public static boolean hasInputStream(Source src) {
        if (src instanceof ImageSource) {
            return hasImageInputStream(src);
        }
        return getInputStream(src) != null;
    }

    /**
     * @param src a Source
     * @return true if the Source has a Reader
     */
    public static boolean hasReader(Source src) {
        if (src instanceof StreamSource) {
            return ((StreamSource) src).getReader() != null;
        } else if (src instanceof SAXSource) {
            InputSource is = ((SAXSource) src).getInputSource();
            return is != null && is.getCharacterStream() != null;
        }
        return false;
    }

    /**
     * @param src a Source
     * @return true if the Source is an ImageSource with an ImageInputStream
     */
    public static boolean hasImageInputStream(Source src) {
        return getImageInputStream(src) != null;
    }

    /**
     * Detaches the streams from the Source without closing them.
     *
     * @param src a Source
     */
    public static void removeStreams(Source src) {
        if (src instanceof ImageSource) {
            ((ImageSource) src).setImageInputStream(null);
        } else if (src instanceof StreamSource) {
            ((StreamSource) src).setInputStream(null);
            ((StreamSource) src).setReader(null);
        } else if (src instanceof SAXSource) {
            InputSource is = ((SAXSource) src).getInputSource();
            if (is != null) {
                is.setByteStream(null);
                is.setCharacterStream(null);
            }
        }
    }

    /**
     * Closes the streams of the Source, ignoring errors, and detaches them.
     *
     * @param src a Source, may be null
     */
    public static void closeQuietly(Source src) {
        if (src instanceof ImageSource) {
            closeQuietly(((ImageSource) src).getImageInputStream());
        } else if (src instanceof StreamSource) {
            closeQuietly(((StreamSource) src).getInputStream());
            closeQuietly(((StreamSource) src).getReader());
        } else if (src instanceof SAXSource) {
            InputSource is = ((SAXSource) src).getInputSource();
            if (is != null) {
                closeQuietly(is.getByteStream());
                closeQuietly(is.getCharacterStream());
            }
        }
        removeStreams(src);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * @param in an ImageInputStream
     * @return a view of the stream whose flush() and flushBefore() do nothing, so that earlier
     *         positions stay readable
     */
    public static ImageInputStream ignoreFlushing(final ImageInputStream in) {
        return (ImageInputStream) Proxy.newProxyInstance(ImageUtil.class.getClassLoader(),
                new Class[] {ImageInputStream.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String name = method.getName();
                        if ((name.equals("flush") || name.equals("flushBefore"))
                                && method.getReturnType() == Void.TYPE) {
                            return null;
                        }
                        try {
                            return method.invoke(in, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * @param in a stream that supports mark()
     * @return true if the stream starts with the GZIP magic number; the stream is reset
     * @throws IOException if reading fails
     */
    public static boolean isGZIPCompressed(InputStream in) throws IOException {
        if (!in.markSupported()) {
            throw new IllegalArgumentException("InputStream must support mark()!");
        }
        in.mark(2);
        int byte1 = in.read();
        int byte2 = in.read();
        in.reset();
        return byte1 == 0x1f && byte2 == 0x8b;
    }

    /**
     * @param in a stream
     * @return in if it supports mark(), otherwise a buffered stream over it
     */
    public static InputStream decorateMarkSupported(InputStream in) {
        return in.markSupported() ? in : new BufferedInputStream(in);
    }

    /**
     * @param in a stream
     * @return a stream that supports mark(), decompressing GZIP data
     * @throws IOException if reading fails
     */
    public static InputStream autoDecorateInputStream(InputStream in) throws IOException {
        in = decorateMarkSupported(in);
        if (isGZIPCompressed(in)) {
            return new GZIPInputStream(in);
        }
        return in;
    }

    /**
     * @param session the session context
     * @return a modifiable map with the source and target resolution and the session context
     */
    public static Map getDefaultHints(ImageSessionContext session) {
        Map<Object, Object> hints = new HashMap<Object, Object>();
        hints.put(ImageProcessingHints.SOURCE_RESOLUTION, session.getParentContext().getSourceResolution());
        hints.put(ImageProcessingHints.TARGET_RESOLUTION, session.getTargetResolution());
        hints.put(ImageProcessingHints.IMAGE_SESSION_CONTEXT, session);
        return hints;
    }

    /**
     * Reads the page index from "#...page=N" in the fragment or, without one, from the "page"
     * query parameter.
     *
     * @param uri an image URI
     * @return the 0-based page index, null if the URI names no page
     * @throws IllegalArgumentException if the URI has a fragment and is invalid
     */
    public static Integer getPageIndexFromURI(String uri) {
        String[] parts = ImageURIUtil.splitURI(uri);
        if (parts[2] != null) {
            try {
                new URI(uri);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("URI is invalid: " + e.getMessage());
            }
            int pos = parts[2].indexOf(PAGE + "=");
            if (pos >= 0) {
                Integer index = toPageIndex(parts[2].substring(pos + PAGE.length() + 1));
                if (index != null) {
                    return index;
                }
            }
        }
        String page = parts[1] == null ? null : ImageURIUtil.getQueryMap(parts[1]).get(PAGE);
        return page == null ? null : toPageIndex(page);
    }

    /**
     * @param number the text after "page=", leading digits are used
     * @return the 0-based index, null without leading digits
     */
    private static Integer toPageIndex(String number) {
        int end = 0;
        while (end < number.length() && Character.isDigit(number.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return null;
        }
        return Math.max(0, Integer.parseInt(number.substring(0, end)) - 1);
    }

    /**
     * @param uri an image URI
     * @return the 0-based page index, 0 if the URI names no page
     */
    public static int needPageIndexFromURI(String uri) {
        Integer index = getPageIndexFromURI(uri);
        return index == null ? 0 : index;
    }

    /**
     * Sets the page of a multi-page image as the last query parameter; a page already in the
     * URI is replaced. For example "a.tif#page=2" with 3 gives "a.tif?page=3".
     *
     * @param uri an image URI
     * @param pageNumber the 1-based page number
     * @return the URI of that page
     */
    public static String setURIPageNumber(String uri, int pageNumber) {
        return ImageURIUtil.addParameter(removePageFromURIString(uri), PAGE + "=" + pageNumber);
    }

    /**
     * Removes every query parameter of the given name; the fragment stays.
     *
     * @param uri a URI
     * @param name the parameter name
     * @return the URI without the parameter
     */
    public static String removeParameterFromURI(String uri, String name) {
        String[] parts = ImageURIUtil.splitURI(uri);
        if (parts[1] == null) {
            return uri;
        }
        StringBuilder query = new StringBuilder();
        for (String param : parts[1].split("&")) {
            if (param.length() > 0 && !param.equals(name) && !param.startsWith(name + "=")) {
                query.append(query.length() > 0 ? "&" : "").append(param);
            }
        }
        return ImageURIUtil.joinURI(parts[0], query.toString(), parts[2]);
    }

    /**
     * Reads the page index as {@link #getPageIndexFromURI(String)} does and removes the page
     * from the fragment and the query.
     *
     * @param uri an image URI
     * @return the page index (null if none) and the URI without page (null if it is no valid URI)
     */
    public static PageIndexResult removePageIndexFromURI(String uri) {
        Integer pageIndex;
        try {
            pageIndex = getPageIndexFromURI(uri);
        } catch (IllegalArgumentException e) {
            return new PageIndexResult(null, null);
        }
        URI result;
        try {
            result = new URI(removePageFromURIString(uri));
        } catch (URISyntaxException e) {
            result = null;
        }
        return new PageIndexResult(pageIndex, result);
    }

    private static String removePageFromURIString(String uri) {
        String[] parts = ImageURIUtil.splitURI(removeParameterFromURI(uri, PAGE));
        String fragment = parts[2];
        if (fragment != null) {
            StringBuilder sb = new StringBuilder();
            for (String param : fragment.split("(?=[,&])")) {
                String sep = param.length() > 0 && ",&".indexOf(param.charAt(0)) >= 0
                        ? param.substring(0, 1) : "";
                String value = param.substring(sep.length());
                if (value.length() > 0 && !value.startsWith(PAGE + "=")) {
                    sb.append(sb.length() > 0 ? sep : "").append(value);
                }
            }
            fragment = sb.toString();
        }
        return ImageURIUtil.joinURI(parts[0], parts[1], fragment);
    }

    /**
     * Encodes form data (e.g. "name=value&amp;other=value") so that it can stand as the value of
     * a URI query parameter.
     *
     * @param formData the form data
     * @return the URL-encoded form data (UTF-8)
     */
    public static String encodeFormDataForURI(String formData) {
        try {
            return URLEncoder.encode(formData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Page index found in a URI, and the URI without it.
     */
    public static final class PageIndexResult {
        private final Integer pageIndex;
        private final URI uri;

        PageIndexResult(Integer pageIndex, URI uri) {
            this.pageIndex = pageIndex;
            this.uri = uri;
        }

        /**
         * @return the 0-based page index, null if the URI named no page
         */
        public Integer getPageIndex() {
            return pageIndex;
        }

        /**
         * @return the URI without page, null if the URI was invalid
         */
        public URI getURI() {
            return uri;
        }
    }
}
