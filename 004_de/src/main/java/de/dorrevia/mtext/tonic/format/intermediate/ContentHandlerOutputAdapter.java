package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A TONIC serialization {@link Output} writing SAX document events to a {@link ContentHandler}.
 */
public class ContentHandlerOutputAdapter implements Output {

    /**
     * Element information.
     */
    private static final class ElementInfo {

        /**
         * The element's name.
         */
        private final String mElement;

        /**
         * The element's namespace.
         */
        private final String mNamespace;

        /**
         * Create new {@link ElementInfo}.
         * 
         * @param element
         *            name of the element.
         * @param namespace
         *            namespace of the element.
         */
        public ElementInfo(String element, String namespace) {
            // Holds the namespace that was current when the element was started, so its end event
            // uses the same namespace even if setNamespace was called in between.
            mElement = element;
            mNamespace = namespace;
        }

        /**
         * Get element.
         * 
         * @return element.
         */
        public String getElement() {
            return mElement;
        }

        /**
         * Get namespace.
         * 
         * @return namespace.
         */
        public String getNamespace() {
            return mNamespace;
        }
    }

    /**
     * A prefix registration in the context of a {@link ContentHandler}.
     */
    private static class NamespaceRegistration {

        /**
         * The prefix.
         */
        private final String mPrefix;
        /**
         * Depth of the registration.
         */
        private int mDepth;

        /**
         * Create new {@link NamespaceRegistration}.
         * 
         * @param prefix
         *            prefix to register.
         */
        public NamespaceRegistration(String prefix) {
            // Depth starts at 0. Each element start in this namespace raises it by one, each
            // element end lowers it by one.
            mPrefix = prefix;
        }

        /**
         * Increase the depth.
         */
        public void increaseDepth() {
            mDepth++;
        }

        /**
         * Decrease the depth.
         * 
         * @return {@code true} in case of complete unregister (no use in the current xml stack).
         */
        public boolean decreaseDepth() {
            // Returns true only when the count reaches exactly 0, that is when the last open
            // element in this namespace closes.
            mDepth--;
            if (mDepth == 0) {
                return true;
            }
            return false;
        }

        /**
         * Get prefix.
         * 
         * @return prefix.
         */
        public String getPrefix() {
            return mPrefix;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Example: prefix "fo" with two open elements gives "fo:2".
            return mPrefix + ":" + mDepth;
        }
    }

    /**
     * The {@link ContentHandler} to write to.
     */
    private final ContentHandler mHandler;

    /**
     * The "current" namespace to be applied to element names or attributes.
     */
    private String mNamespace;

    /**
     * Stack of open elements and their namespaces.
     */
    private Stack<ElementInfo> mElement = new Stack<>();

    /**
     * Is an element starting event pending.
     */
    private boolean mElementStartPending;

    /**
     * Attributes to pass with the next element start.
     */
    private AttributesImpl mAttributes;

    /**
     * Registered namespaces and depth.
     */
    private final Map<String, NamespaceRegistration> mRegisteredNameSpaces = new HashMap<>();

    /**
     * Create new {@link ContentHandlerOutputAdapter}.
     * 
     * @param handler
     *            {@link ContentHandler} to write to.
     */
    public ContentHandlerOutputAdapter(ContentHandler handler) {
        mHandler = handler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#setNamespace(java.lang.String)
     */
    @Override
    public void setNamespace(String namespace) throws SerializationException {
        // Applies to elements started and attributes written from now on. writeEndElement resets
        // it to the enclosing element's namespace.
        mNamespace = namespace;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeStartDocument()
     */
    @Override
    public void writeStartDocument() throws SerializationException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeEndDocument()
     */
    @Override
    public void writeEndDocument() throws SerializationException {
    }

    /**
     * Flush a pending start element event.
     * 
     * @exception SerializationException
     *                error calling {@link #mHandler}.
     */
    private void flushStartElement() throws SerializationException {
        // The start event is held back so attributes written after writeStartElement can still be
        // collected. Every other event flushes it first.
        if (mElementStartPending) {
            // Cleared before the handler calls, so a failing call does not emit the same start
            // event again.
            mElementStartPending = false;
            try {
                ElementInfo element;
                String namespace;
                NamespaceRegistration ns = null;

                element = mElement.peek();
                namespace = element.getNamespace();
                // A prefix mapping is started only when the namespace has no open element yet.
                // Nested elements reuse the registration and only raise its depth.
                if (!Utils.isEmpty(namespace)) {
                    ns = mRegisteredNameSpaces.get(namespace);
                    if (ns == null) {
                        ns = new NamespaceRegistration(Utils.getNamespacePrefix(namespace));
                        mRegisteredNameSpaces.put(namespace, ns);
                        try {
                            mHandler.startPrefixMapping(ns.getPrefix(), namespace);
                        } catch (SAXException e) {
                            throw new SerializationException(e);
                        }
                    }
                }
                // Without a namespace, the qualified name is the bare element name.
                if (ns == null) {
                    mHandler.startElement(namespace, element.getElement(), element.getElement(), mAttributes);
                } else {
                    ns.increaseDepth();
                    mHandler.startElement(namespace, element.getElement(), ns.getPrefix() + ":" + element.getElement(),
                            mAttributes);
                }
            } catch (SAXException e) {
                throw new SerializationException(e);
            } finally {
                // Attributes are dropped even on failure. writeAttribute is only valid between
                // writeStartElement and the next event, since otherwise mAttributes is null.
                mAttributes = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeStartElement(java.lang.String)
     */
    @Override
    public void writeStartElement(String name) throws SerializationException {
        flushStartElement();

        mElementStartPending = true;
        if (name == null) {
            throw new SerializationException(new NullPointerException("Null element name"));
        }
        // The element captures the namespace current at its start.
        mElement.push(new ElementInfo(name, mNamespace));
        mAttributes = new AttributesImpl();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public void writeAttribute(String name, String value) throws SerializationException {
        // Attributes take the current namespace, but their qualified name carries no prefix.
        mAttributes.addAttribute(mNamespace, name, name, "CDATA", value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeCharacters(java.lang.String)
     */
    @Override
    public void writeCharacters(String text) throws SerializationException {
        flushStartElement();
        writeText(text);
    }

    /**
     * Write characters. No flush of start element needed or wanted.
     * 
     * @param text
     *            text to write.
     * @exception SerializationException
     *                error writing characters.
     */
    private void writeText(String text) throws SerializationException {
        // Does not flush, because writeCData calls it after flushing itself.
        try {
            mHandler.characters(text.toCharArray(), 0, text.length());
        } catch (SAXException e) {
            throw new SerializationException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#writeEndElement()
     */
    @Override
    public void writeEndElement() throws SerializationException {
        // Flushing first means an empty element still gets its start event before its end.
        flushStartElement();
        try {
            ElementInfo element;
            String namespace;
            NamespaceRegistration ns;
            String prefix;

            element = mElement.pop();
            namespace = element.getNamespace();
            // The prefix is read before the depth is decreased, so the end event and
            // endPrefixMapping use the same prefix.
            ns = Utils.isEmpty(namespace) ? null : mRegisteredNameSpaces.get(namespace);
            prefix = ns == null ? null : ns.getPrefix();
            mHandler.endElement(namespace, element.getElement(),
                    prefix == null ? element.getElement() : prefix + ":" + element.getElement());
            if (ns != null) {
                // The prefix mapping ends after the element's end event, matching SAX order.
                if (ns.decreaseDepth()) {
                    mRegisteredNameSpaces.remove(namespace);
                    mHandler.endPrefixMapping(prefix);
                }
            }
            // Restores the parent's namespace for following siblings, or null after the outermost
            // element closes.
            mNamespace = mElement.isEmpty() ? null : mElement.peek().getNamespace();
        } catch (SAXException e) {
            throw new SerializationException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.dorrevia.mtext.tonic.serialize.Output#flush()
     */
    @Override
    public void flush() throws SerializationException {
    }

    @Override
    public void writeCData(String text) throws SerializationException {
        flushStartElement();
        try {
            // Handlers that are not LexicalHandlers receive the text as plain characters, without
            // CDATA boundaries.
            if (mHandler instanceof LexicalHandler) {
                ((LexicalHandler) mHandler).startCDATA();
            }
            writeText(text);
            if (mHandler instanceof LexicalHandler) {
                ((LexicalHandler) mHandler).endCDATA();
            }
        } catch (SAXException e) {
            throw new SerializationException(e);
        }
    }
}
