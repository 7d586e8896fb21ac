/*
 * Visual editor for plain models. After the base class opens a document source, it runs
 * PlainModelValidation over the text held by the document provider, and it marks the editor's
 * document protected when validation reports it invalid. While a refresh flag set through
 * setRefreshing is on, it suppresses content-modified notifications. It handles plain markers only
 * when its input is not a text-frame content input.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.ui.DocumentSource;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.workbench.common.DocumentReader;
import de.dorrevia.mtext.workbench.common.editor.ITextFrameContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorPart;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidation;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidationResult;

import java.io.IOException;

import org.eclipse.jface.text.IDocument;

/**
 * Visual editor for MTEXT plain models.
 */
public class PlainModelVisualEditor extends AbstractModelContentVisualEditor implements IVisualEditorPart {
	/**
	 * Set only by setRefreshing. While it is true, fireDocumentContentModified does not forward to
	 * the superclass.
	 */
	private boolean mRefreshing;

	/**
	 * {@inheritDoc}
	 */
	protected void openDocumentSource(DocumentSource documentSource) throws OperationFailedException {
		super.openDocumentSource(documentSource);
		Editor editor = getEditor();
		Document document = editor.getDocument();
		PlainModelValidation validation = new PlainModelValidation();
		// Validation reads the provider's text for this input, not the visual document built from
		// it.
		IDocument source = getDocumentProvider().getDocument(getEditorInput());
		try {
			PlainModelValidationResult valid = validation.validate(new DocumentReader(source));
			// An invalid model still opens but is protected against editing; a valid one is left
			// as opened.
			if (!valid.isValid()) {
				document.setProtected(true);
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isHandlePlainMarkers() {
		return !(getEditorInput() instanceof ITextFrameContentEditorInput);
	}

	/**
	 * {@inheritDoc}
	 */
	void fireDocumentContentModified() {
		if (!mRefreshing) {
			super.fireDocumentContentModified();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
	}
}
