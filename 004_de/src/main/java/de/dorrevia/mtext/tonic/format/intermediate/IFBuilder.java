/*
 * Drives rendering of a formatted document view into an IF document handler. startJob creates the
 * content visitor. When the user agent asks for accessibility or a structure tree, it also creates
 * a structure-tree visitor that shares one PtrRegistry with it. buildIncrementally walks the view
 * with the structure visitor first and the content visitor second, and endJob finishes and drops
 * the content visitor. build runs these steps in order.
 */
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

public class IFBuilder {

	private DocumentHandlerViewVisitor mViewVisitor;
	private StructureTreeViewVisitor mStrucTreeViewVisitor;

	public int build(IFDocumentHandler documentHandler, FontMetricsManager fontManager, DocumentView document, DocumentMetadata metadata,
			boolean embedAllImages, PageRange pages, AttachmentsExtension attachments, Document dom) throws IFException {
		String jobId = document.getProperty(MetadataProperties.IDENTIFIER);
		FolderName base = document.getProperty(MetadataProperties.BASE);
		startJob(documentHandler, fontManager, base, jobId, metadata);
		// endJob runs in finally so the job is closed even when building throws. The page count is
		// read before it, because endJob clears the visitor and getPageCount would then return 0.
		try {
			buildIncrementally(document, embedAllImages, pages, attachments, dom);
			return getPageCount();
		} finally {
			endJob();
		}
	}

	public void endJob() throws IFException {
		mViewVisitor.endJob();
		mViewVisitor = null;
	}

	public void startJob(IFDocumentHandler documentHandler, FontMetricsManager fontManager, FolderName base, String jobId,
			DocumentMetadata metadata) throws IFException {
		PtrRegistry ptrReg;

		FOUserAgent userAgent = documentHandler.getContext().getUserAgent();
		boolean produceStructureTree = userAgent.isAccessibilityEnabled() || userAgent.isProduceStructureTree();
		// Both are reset so that a structure visitor from an earlier job is not reused by a job
		// that needs none.
		ptrReg = null;
		mStrucTreeViewVisitor = null;
		if (produceStructureTree) {
			ptrReg = new PtrRegistry();
			mStrucTreeViewVisitor = new StructureTreeViewVisitor(documentHandler, ptrReg);
		}
		mViewVisitor = new DocumentHandlerViewVisitor(documentHandler, fontManager, produceStructureTree, ptrReg);
		mViewVisitor.startJob(base, jobId, metadata);
	}

	public void buildIncrementally(DocumentView document, boolean embedAllImages, PageRange pages, AttachmentsExtension attmExtension,
			Document dom) throws IFException {
		// Requires startJob to have run; mViewVisitor is null before it and after endJob.
		mViewVisitor.setEmbedAllImages(embedAllImages);
		if (mStrucTreeViewVisitor != null) {
			// With a page range, each visitor is wrapped so that it sees only the selected pages.
			ViewVisitor structureVisitor = pages == null ? mStrucTreeViewVisitor : new PageFilterViewVisitor(mStrucTreeViewVisitor, pages);
			document.accept(structureVisitor, null);
			// The visitors record failures instead of throwing, so each pass is followed by a
			// rethrow.
			mStrucTreeViewVisitor.rethrowExceptions();
		}

		mViewVisitor.setAttachments(attmExtension);
		mViewVisitor.setDocument(dom);

		ViewVisitor viewVisitor = pages == null ? mViewVisitor : new PageFilterViewVisitor(mViewVisitor, pages);
		document.accept(viewVisitor, null);
		mViewVisitor.rethrowExceptions();
	}

	public int getPageCount() {
		// 0 when no job is open.
		return mViewVisitor == null ? 0 : mViewVisitor.getPageCount();
	}

}
