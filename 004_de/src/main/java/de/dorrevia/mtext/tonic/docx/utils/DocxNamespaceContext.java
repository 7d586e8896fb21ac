/*
 * Supplies XPath evaluation with the namespace prefixes used when querying WordprocessingML,
 * DrawingML, VML and related Office XML parts, such as 'w' for the main document namespace. It is
 * a single enum constant, passed as DocxNamespaceContext.INSTANCE to XPathHelper, and supports
 * resolving a prefix to its URI only.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public enum DocxNamespaceContext implements NamespaceContext {
    INSTANCE;

    /**
     * Prefixes 've' and 'mc' resolve to the same markup-compatibility URI, so either can be used
     * in expressions.
     */
    private static final Map<String, String> MAP_PREFIX_TO_URI;

    static {
        MAP_PREFIX_TO_URI = new LinkedHashMap<>();
        MAP_PREFIX_TO_URI.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        MAP_PREFIX_TO_URI.put("pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
        MAP_PREFIX_TO_URI.put("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
        MAP_PREFIX_TO_URI.put("o", "urn:schemas-microsoft-com:office:office");
        MAP_PREFIX_TO_URI.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        MAP_PREFIX_TO_URI.put("m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
        MAP_PREFIX_TO_URI.put("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
        MAP_PREFIX_TO_URI.put("v", "urn:schemas-microsoft-com:vml");
        MAP_PREFIX_TO_URI.put("v", "urn:schemas-microsoft-com:vml");
        MAP_PREFIX_TO_URI.put("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
        MAP_PREFIX_TO_URI.put("w10", "urn:schemas-microsoft-com:office:word");
        MAP_PREFIX_TO_URI.put("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        MAP_PREFIX_TO_URI.put("wne", "http://schemas.microsoft.com/office/word/2006/wordml");
    }

    @Override
    public String getNamespaceURI(final String prefix) {
        // A prefix not in the map yields null.
        return MAP_PREFIX_TO_URI.get(prefix);
    }

    @Override
    public String getPrefix(final String namespaceURI) {
        // Reverse lookup from URI to prefix is not supported; both reverse methods throw
        // IllegalStateException.
        throw new IllegalStateException("DocxNamespaceContext.getPrefix() should never be called.");
    }

    @Override
    public Iterator getPrefixes(final String namespaceURI) {
        throw new IllegalStateException("DocxNamespaceContext.getPrefixes() should never be called.");
    }
}
