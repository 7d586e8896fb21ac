package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Document;

/**
 * Shows the DOM of the editor's structured text document in the design page's tree: the tree gets
 * the configuration tree's content provider, and the DOM of each document that is set becomes
 * its input. The structured model is held for reading while it is shown. The editor is the one
 * whose design page holds the tree.
 */
@SuppressWarnings("restriction")
public class XMLTreeViewerManager {

	private final TreeViewer mTreeViewer;

	private IStructuredModel mModel;

	private Document mDocument;

	public XMLTreeViewerManager(TreeViewer treeViewer, XMLMultiPageEditor editor) {
		mTreeViewer = treeViewer;
		mTreeViewer.setContentProvider(new XMLTreeContentProvider<XMLFilteredTree>());
	}

	public String getTitle() {
		return XMLEditorMessages.DesignPage_Title;
	}

	/**
	 * The DOM shown in the tree, or null.
	 */
	public Document getDocument() {
		return mDocument;
	}

	/**
	 * Shows the DOM of the text document; null clears the tree.
	 */
	public void setDocument(IDocument document) {
		IStructuredModel model = null;
		if (document != null) {
			model = StructuredModelManager.getModelManager().getExistingModelForRead(document);
		}
		if (mModel != null) {
			mModel.releaseFromRead();
		}
		mModel = model;
		mDocument = model instanceof IDOMModel ? ((IDOMModel) model).getDocument() : null;
		if (!mTreeViewer.getControl().isDisposed()) {
			mTreeViewer.setInput(mDocument);
		}
	}
}
