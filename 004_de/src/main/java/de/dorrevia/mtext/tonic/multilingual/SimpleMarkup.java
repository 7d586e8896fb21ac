package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;

import java.util.List;

/**
 * Transforms a simplified markup to spans, markers, refs, parparts and text and vice versa.
 */
public class SimpleMarkup {

    static final String IDENTIFIER_ANONYMOUS_STYLE = "style";
    static final String IDENTIFIER_DYNAMIC_STYLE = "dynamic_style";
    static final String IDENTIFIER_HYPERLINK = "hyperlink";

    /**
     * Creates tokens out of marker, span, par-part, refs and text.
     * @param markupNodes paragraph nodes
     * @return encoded markup
     */
    public static String encode(List<SimpleMarkupNode> markupNodes) {
        // Nodes are written in list order into one writer, whose toString holds the result.
        var visitor = new SimpleMarkupWriter();
        markupNodes.forEach(cn -> cn.apply(visitor));
        return visitor.toString();
    }

    /**
     * Fails with DOMVisitorException when the markup leaves a part, span, marker or block field
     * open.
     */
    public static List<SimpleMarkupNode> decode(String markup) throws DOMVisitorException {
        var reader = new SimpleMarkupReader(markup);
        var domBuilder = new SimpleMarkupDOMBuilder();
        reader.read(domBuilder);
        return domBuilder.build();
    }

}
