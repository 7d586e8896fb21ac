package de.dorrevia.mtext.fop.render.metadata;

import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * The handler implementation of XMP (Extensible Metadata Platform) metadata.<br/>
 * It is enabled to handle XMP metadata specified in the <code>xmp</code> metadata item.
 * <p>
 * The supported XML format for the metadata within the optional <code>&lt;config&gt;</code> section
 * follows below:<br/>
 * <br/>
 * <pre>
 * &lt;keys&gt;
 *     &lt;xmp:metadata&gt;
 *         &lt;rdf:RDF xmlns="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
 *                  xmlns:xmp="http://ns.adobe.com/xap/1.0/"
 *                  xmlns:dc="http://purl.org/dc/elements/1.1/"&gt;
 *             &lt;rdf:Description&gt;
 *                 &lt;dc:format&gt;application/pdf&lt;/dc:format&gt;
 *                 &lt;dc:title&gt;${title}&lt;/dc:title&gt;
 *                 &lt;dc:creator&gt;${author}&lt;/dc:creator&gt;
 *                 &lt;xmp:createDate&gt;${date}&lt;/xmp:createDate&gt;
 *                 &lt;dc:description&gt;${subject}&lt;/dc:description&gt;
 *             &lt;/rdf:Description&gt;
 *         &lt;/rdf:RDF&gt;
 *     &lt;/xmp:metadata&gt;
 * &lt;/keys&gt;
 * </pre>
 * </p>
 *
 * <p><b>Note</b>: Not all variables providing a value text for the nested-elements
 * are valued correctly (and resulting in a valid <i>Document XMP metadata XML</i> document)!</p>
 */
public abstract class XmpKeyHandler extends AbstractKeyHandler
{
    /** The factory producing the indirection to the {@link XmpMetadata} handler. */
    static final private KeyMetadataFactory[] METADATA_FACTORIES = 
    {
        new KeyMetadataFactory(XmpMetadata.TYPE)
        {
            /**
             * Return a new non-null data instance of the meta key metadata item.
             *
             * @param handler   the parent key handler
             * @return a new data instance for the meta key metadata
             */
            @Override
            public KeyMetadata newMetadata(AbstractKeyHandler handler)
            {
                // The single factory registered under XmpMetadata.TYPE, so each handler gets its
                // own metadata instance.
                return new XmpMetadata(handler);
            }
        }
    };

    /**
     * Constructs a common key handler with the given document handler
     * and document key values.
     *
     * @param documentHandler the IFDocumentHandler instance
     * @param keys            DocumentKeys instance
     */
    public XmpKeyHandler(IFDocumentHandler documentHandler, DocumentKeys keys)
    {
        // Subclasses decide in handleXmpValue how the rebuilt XMP text reaches the document
        // handler.
        super(documentHandler, keys);
    }

    /**
     * Return the XMP definition useage of supported metadata items.
     *
     * {@inheritDoc}
     */
    @Override
    protected KeyMetadataFactory[] getItemFactories()
    {
        // Joined with the parent's factories, so the base metadata items stay available next to
        // "xmp".
        return joinFactories(super.getItemFactories(), METADATA_FACTORIES);
    }

    /**
     * Delegate XMP value(s) to the underlying document handler.
     *
     * @param documentHandler intermediate handler for storage and continuation of generation
     * @param value      the value to be put out
     * @throws IOException on error on store the value to the underlying intermediate document handler
     */
    public abstract void handleXmpValue(IFDocumentHandler documentHandler, String value) throws IOException;
}
