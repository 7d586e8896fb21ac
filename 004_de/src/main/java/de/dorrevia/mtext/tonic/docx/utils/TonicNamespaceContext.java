/*
 * Supplies a single shared namespace context that binds no prefix to any namespace URI and throws
 * IllegalStateException on every reverse lookup from URI to prefix.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public enum TonicNamespaceContext implements NamespaceContext {
    INSTANCE;

    @Override
    public String getNamespaceURI(String prefix) {
        // Returns null for every prefix, the default one included, so prefixed names cannot be
        // resolved through this context.
        return null;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        throw new IllegalStateException("TonicNamespaceContext.getPrefix() should never be called.");
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        throw new IllegalStateException("TonicNamespaceContext.getPrefixes() should never be called.");
    }

}
