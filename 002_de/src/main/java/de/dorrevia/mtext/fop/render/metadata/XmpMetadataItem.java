package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.util.escapers.XmlEscaper;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * Key metadata item holding an XMP
 * (Extensible Metadata Platform)
 * metadata definition.
 */
public class XmpMetadataItem extends KeyMetadataItem
{
    /**
     * Two spaces per nesting level of the rebuilt XML.
     */
    private static final String INDENT = "  "; // Indent for element lines

    public XmpMetadataItem(KeyMetadata metadata)
    {
        super(metadata, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Configuration cfg, String type) throws ConfigurationException
    {
        // Nothing is read beyond the superclass configuration; the XMP tree is read lazily in
        // getValue.
        super.configure(cfg, type);
    }

    /**
     * Builds the expanded XMP definition based on the one parsed definition
     * of the underlying configuration subtree elements and all child elements.
     *
     * {@inheritDoc}
     */
    @Override
    public KeyValue getValue(DocumentKeys keys)
    {
        // The item element itself is not written, only its children, starting at level 0.
        return rebuildValue(getConfiguration().getChildren(), keys, 0);
    }

    /**
     * Indent.
     *
     * @param buff    the buffer of the string definition
     * @param level   the indent level
     */
    private void indent(StringBuffer buff, int level)
    {
        for (int i = 0; i < level; i++)
        {
            buff.append(INDENT);
        }
    }

    /**
     * Rebuild recursive XMP metadata from all subtree elements of the given tags base tag.
     *
     * @param tags    the configuration of all base tag elements
     * @param keys    the document keys object
     * @param indent  the indent level
     *
     * @return all rebuilt subtree elements
     */
    private KeyValue rebuildValue(Configuration[] tags, DocumentKeys keys, int indent)
    {
        int subIndent = indent + 1;

        // Null means nothing has been appended yet. After that it is true only while every
        // appended value was empty.
        Boolean empty = null;
        StringBuffer buff = new StringBuffer();
        for (Configuration tag : tags)
        {
            indent(buff, indent);
            buff.append("<");

            String namespace; // The namespace or null;
            try
            {
                namespace = tag.getNamespace();
                // An empty namespace, or one that cannot be read, means no prefix is written.
                if (namespace.length() == 0) // No namespace
                {
                    namespace = null;
                }
            }
            catch (ConfigurationException e)    // No namespace
            {
                namespace = null;
            }
            if (namespace != null)
            {
                buff.append(namespace);
                buff.append(":");
            }
            String name = tag.getName();
            buff.append(name);

            String[] attributes = tag.getAttributeNames();
            for (String attribute : attributes)
            {
                buff.append(" ");
                buff.append(attribute);
                buff.append("=\"");

                // Each attribute value is expanded first and then escaped, so escaping covers
                // literal text and variable values alike.
                String value = tag.getAttribute(attribute, "");
                KeyValue attributeValue = getValue(value, keys);
                attributeValue = new KeyValue(XmlEscaper.get().escape(attributeValue.getValue()), attributeValue.isEmpty());
                empty = appendValue(attributeValue, buff, empty);

                buff.append("\"");
            }

            // Trimmed, so whitespace-only text counts as no content.
            String value = tag.getValue("").trim();
            boolean valueEmpty = value.length() == 0;
            Configuration[] children = tag.getChildren();
            boolean childrenEmpty = children.length == 0;

            // Self-closing only when the tag has neither text nor children.
            if (valueEmpty && childrenEmpty)
            {
                buff.append(" />");
            }
            else
            {
                buff.append(">");
                if (!childrenEmpty)
                {
                    buff.append("\n");
                    // Children are rebuilt one level deeper, and their empty state folds into this
                    // level.
                    empty = appendValue(rebuildValue(children, keys, subIndent), buff, empty);
                    // Places the closing tag when there is no text, or the text line when there is
                    // text.
                    indent(buff, valueEmpty ? indent : subIndent);
                }
                if (!valueEmpty)
                {
                    KeyValue elementContentValue = getValue(value, keys);
                    elementContentValue = new KeyValue(XmlEscaper.get().escape(elementContentValue.getValue()), elementContentValue.isEmpty());
                    empty = appendValue(elementContentValue, buff, empty);
                    if (!childrenEmpty)
                    {
                        buff.append("\n");
                        indent(buff, indent);
                    }
                }

                buff.append("</");
                if (namespace != null)
                {
                    buff.append(namespace);
                    buff.append(":");
                }
                buff.append(name);
                buff.append(">");
            }
            buff.append("\n");
        }
        // A tree with no attributes or text anywhere is not empty, like a template without
        // variables.
        if (empty == null) // No values appended at all
        {
            empty = false;
        }
        return new KeyValue(buff.toString(), empty);
    }

    /**
     * Always appends the text. The result is true only if every value so far was empty; the first
     * value sets the state.
     */
    private Boolean appendValue(KeyValue expanded, StringBuffer buff, Boolean empty)
    {
        buff.append(expanded.getValue());
        if (empty == null)
        {
            return expanded.isEmpty(); // The first - define the evaluated empty state
        }
        else
        {
            if (!expanded.isEmpty() && empty) // Non empty and all before empty
            {
                return false;
            }
        }
        return empty;
    }

    /**
     * Passes the XMP definition to the XMP key handler.
     *
     * @param documentHandler    the intermediate document handler
     * @param value              the XMP definition string
     *
     * @throws IOException on error passing the value to the document handler
     */
    @Override
    protected IFDocumentHandler handle(IFDocumentHandler documentHandler, String value) throws IOException
    {
        // Requires the owning key handler to be an XmpKeyHandler; any other handler throws
        // ClassCastException here.
        XmpKeyHandler handler = (XmpKeyHandler)getMetadata().getKeyHandler();
        handler.handleXmpValue(documentHandler, value);
        return documentHandler;
    }
}
