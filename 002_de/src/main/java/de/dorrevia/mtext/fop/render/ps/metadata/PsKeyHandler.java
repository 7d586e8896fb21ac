/*
 * Turns an XMP string into PostScript setup code that is handed to the document handler. The class
 * builds on XmpKeyHandler, reports only the job occurrence as supported and adds no factories of
 * its own. handleXmpValue parses the XMP text and wraps the result in a read-only PSMetadata. It
 * then passes the pdfmark header, the serialized packet and the footer as one PSSetupCode named
 * "xmp-metadata" to the given handler. Parse and handling failures are rethrown as IOException
 * with the original exception kept as cause.
 */
package de.dorrevia.mtext.fop.render.ps.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataFactory;
import de.dorrevia.mtext.fop.render.metadata.XmpKeyHandler;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.ps.extensions.PSSetupCode;
import org.apache.xmlgraphics.xmp.Metadata;
import org.apache.xmlgraphics.xmp.XMPParser;

/**
 * handler for document keys created by this component for Postscript
 */
public class PsKeyHandler extends XmpKeyHandler { 
    
    /** the occurences we support. */
    private final static KeyHandler.Occurrence[] SUPPORTED_OCCURRENCES = new KeyHandler.Occurrence[]{
        KeyMetadata.OCCURRENCE_JOB}; 
    /** additionally supported factories */
    private static final KeyMetadataFactory[] METADATA_FACTORIES = new KeyMetadataFactory[0];
   
    /**
     * create the xmp handler
     * @param documentHandler
     * @param keyContext
     */
    public PsKeyHandler(IFDocumentHandler documentHandler, DocumentKeys keyContext) {
        super(documentHandler, keyContext);
    }
    /**
     * {@inheritDoc}
     * @see XmpKeyHandler#getItemFactories()
     */   
    @Override
     protected KeyMetadataFactory[] getItemFactories() {
        // METADATA_FACTORIES has zero entries, so this subclass contributes nothing beyond the
        // parent's factories.
        return joinFactories(super.getItemFactories(), METADATA_FACTORIES);
     }
    /**
     * {@inheritDoc}
     * @see KeyHandler#getSupportedOccurrences()
     */
     @Override
     protected KeyHandler.Occurrence[] getSupportedOccurrences() {
       // Only the job occurrence is reported, so keys tied to other occurrences are not taken up
       // by this handler.
       return SUPPORTED_OCCURRENCES; 
     }

    /**
     * {@inheritDoc}
     * @see XmpKeyHandler#handleXmpValue(IFDocumentHandler, String)
     */
    @Override
    public void handleXmpValue(IFDocumentHandler documentHandler, String xmpValue) 
            throws IOException {
         Metadata xmp = new Metadata();
         try {
             // Malformed XML in xmpValue surfaces as a TransformerException, which the first catch
             // turns into an IOException.
             xmp = XMPParser.parseXMP(
                     new StreamSource(new StringReader(xmpValue)));
             // true makes the packet read-only; getCompleteXmpData places the serialized packet
             // between the header and the footer, which share the same end-of-packet marker line.
             PSMetadata psxmp = new PSMetadata(xmp, true);
             documentHandler.handleExtensionObject(
                     new PSSetupCode("xmp-metadata", psxmp.getCompleteXmpData()));  
         } catch (TransformerException e) {
             // This IOException constructor takes no cause, so initCause attaches the parser
             // failure for callers that need it.
             IOException ex = new IOException("Parsing of xmp data failed!");
             ex.initCause(e);
             throw ex;
         } catch (IFException e) {
             // The handler's message is copied into the text and the IFException is chained as
             // cause.
             IOException ex = new IOException("Handling of xmp extension"
                     + " returned the exception: " + e.getMessage());
             ex.initCause(e);
             throw ex;
         }  
    }
 
}
