package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;
import de.dorrevia.mtext.format.intermediate.PtrRegistry;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.ViewVisitor;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Renders a DocumentView to the intermediate format
 */
public class IFBuilder
{
    /**
     * The document handler used to produce the IF document. Might be <code>null</code> if not yet
     * started.
     */
    private DocumentHandlerViewVisitor mViewVisitor;
    
    /**
     * The document handler used to produce the IF document for the structure tree. It is
     * <code>!= null</code> if a structure tree is produced
     */
    private StructureTreeViewVisitor mStrucTreeViewVisitor;
    
    /**
     * Renders a <code>DocumentView</code> to the specified IF document handler. The handler is
     * started with the document metadata of the view
     * @param documentHandler the document handler to use for output
     * @param fontManager the font manager that manages fonts when rendering a font
     * @param document the document to render
     * @param attachments the attachments to embed into the aggregated PDF
     * @return the page count of the overall document
     * @throws IFException during the creation of the IF document
     */
    public int build(IFDocumentHandler documentHandler, FontMetricsManager fontManager,
            DocumentView document, DocumentMetadata metadata, 
            boolean embedAllImages, PageRange pages, AttachmentsExtension attachments, 
            Document dom) throws IFException
    {
        // Metadata
        String jobId = document.getProperty(MetadataProperties.IDENTIFIER);
        // Read here and passed to startJob as the base for resolving relative URIs.
        FolderName base = document.getProperty(MetadataProperties.BASE);
        startJob(documentHandler, fontManager, base, jobId, metadata);
        // endJob runs even when rendering fails, so the visitor is released in every case.
        try
        {
            // Document
            buildIncrementally(document, embedAllImages, pages, attachments, dom);
            // Finish
            return getPageCount();
        } finally
        {
            endJob();
        }
    }
    
    /**
     * Marks the end of the job (including all {@link #buildIncrementally(DocumentView, boolean, 
     * PageRange, AttachmentsExtension, Document)} operations)
     * @throws IFException during the creation of the IF document
     * @see {@link #buildIncrementally(DocumentView, boolean, 
     * PageRange, AttachmentsExtension, Document)}
     * @see {@link #startJob(IFDocumentHandler, FontMetricsManager, FolderName, String, 
     * DocumentMetadata)}
     */
    public void endJob() throws IFException
    {
        // Requires a started job. A second call without a new startJob fails because the visitor
        // is already null.
        mViewVisitor.endJob();
        mViewVisitor = null;
    }
    
    /**
     * Marks the start of the job. This methods does not render anything
     * but only output the metadata
     * @param documentHandler the document handler to use for output
     * @param fontManager the font manager that manages fonts when rendering a font
     * @param base the document base folder (where all embedded sources are found); used to 
     * resolve relative URIs found in the DOM
     * @param jobId the identifier of the job (is optional and can be null)
     * @param metadata see {@link #build(IFDocumentHandler, FontMetricsManager, DocumentView, 
     * DocumentMetadata, boolean, PageRange, AttachmentsExtension, Document)}
     * @see {@link #buildIncrementally(DocumentView, boolean, 
     * PageRange, AttachmentsExtension, Document)}
     * @see {@link #endJob()}
     * @throws IFException during the creation of the IF document
     */
    public void startJob(IFDocumentHandler documentHandler, FontMetricsManager fontManager,
            FolderName base, String jobId, DocumentMetadata metadata) throws IFException
    {
        // Create structure tree handler (if accessibility or structure tree enabled)
        FOUserAgent userAgent = documentHandler.getContext().getUserAgent();
        // Either flag enables the structure pass. Without both, no PtrRegistry is created and the
        // view visitor receives null.
        boolean produceStructureTree = userAgent.isAccessibilityEnabled()
                || userAgent.isProduceStructureTree();
        PtrRegistry ptrReg = null;
        mStrucTreeViewVisitor = null;
        if (produceStructureTree)
        {
            ptrReg = new PtrRegistry();
            // The structure visitor and the view visitor share this one registry for the whole
            // job.
            mStrucTreeViewVisitor = new StructureTreeViewVisitor(documentHandler, ptrReg);
        }

        // Create normal view visitor
        mViewVisitor = new DocumentHandlerViewVisitor(documentHandler, fontManager,
                produceStructureTree, ptrReg);
        // Start job
        mViewVisitor.startJob(base, jobId, metadata);
    }
    
    /**
     * Adds a <code>DocumentView</code> to the IF document that is also rendered using the same 
     * document handler.
     * @param document the document to render
     * @param embedAllImages if <code>true</code> all images are embedded into the aggregated PDF
     * using the internal <code>ImageInlineObject</code>. Otherwise only the first occurrence of an 
     * image is embedded using the <code>Image</code> instruction while all others are just referenced
     *  using an <code>ImageUse</code>.
     * @param pages the page range to be handled. A <code>null</code> value defines all pages to be
     * used.
     * @param attmExtension the attachments to embed into the aggregated PDF
     * @param dom the DOM document passed to the view visitor
     * @throws IFException during the creation of the IF document
     * @see {@link #startJob(IFDocumentHandler, FontMetricsManager, FolderName, String, 
     * DocumentMetadata)}
     * @see {@link #endJob()}
     */
    public void buildIncrementally(DocumentView document, boolean embedAllImages,
            PageRange pages, AttachmentsExtension attmExtension,
            Document dom) throws IFException
    {
        // Set up param
        mViewVisitor.setEmbedAllImages(embedAllImages);

        // Render document (optionally using a visitor that filters for pages) ...
        if (mStrucTreeViewVisitor != null)
        {
            // ... FIRST for structure tree
            ViewVisitor structureVisitor = (pages == null) ? mStrucTreeViewVisitor // use as is
                    : new PageFilterViewVisitor(mStrucTreeViewVisitor, pages);
            document.accept(structureVisitor, null);
            // Runs before the document handler pass, so an error reported by the structure pass
            // stops rendering before any output pages.
            mStrucTreeViewVisitor.rethrowExceptions();
        }
        
        // ... then for the document handler
        mViewVisitor.setAttachments(attmExtension);
        // Attachments and the DOM are set on every call, so each incrementally added document uses
        // its own values.
        mViewVisitor.setDocument(dom);
        ViewVisitor viewVisitor = (pages == null) ? mViewVisitor // use as is
                : new PageFilterViewVisitor(mViewVisitor, pages);
        document.accept(viewVisitor, null);
        mViewVisitor.rethrowExceptions();
    }
    
    /**
     * Returns the page count when rendering this object with the document handler. In particular
     * the document view is not accessed but taken from the underlying view visitor that has already
     * visited document views at the time of the call.
     * @return the total page count of all documents having been rendered into the IF document
     */
    public int getPageCount()
    {
        // Returns 0 before startJob and after endJob. While a job runs, it is the total across all
        // documents added to it.
        return (mViewVisitor == null) ? 0 : mViewVisitor.getPageCount();
    }
}
