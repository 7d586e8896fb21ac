/*
 * Supplies a preview window export callback that sends the document through the UI's export call.
 * The source content is wrapped so that closing its reader rewinds it instead of closing it, which
 * lets the same content be read again.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.ui.IErrorDialogProvider;
import de.dorrevia.mtext.editor.ui.PreviewWindow;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.FilterReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

/**
 * PreviewExportCallback
 *
 *
 */
public class PreviewExportCallbackImpl implements PreviewWindow.ExportCallback {

	private SourceContent mExportContent;

	public PreviewExportCallbackImpl(SourceContent exportContent) {
		Reader text = exportContent.getDocumentContent();

		try {
			// Readers without mark support throw here. The catch then keeps the original content,
			// so close really closes it.
			text.mark(0);
			FilterReader filterClose = new FilterReader(text) {
				public void close() throws IOException {
					// Close rewinds to the mark set above instead of releasing the underlying
					// reader.
					in.reset();
				}
			};

			mExportContent = new SourceContent(filterClose, exportContent.getEmbeddedObjects());
		} catch (IOException e) {
			mExportContent = exportContent;
		}
	}

	public void exportDocument(UI ui, IErrorDialogProvider window, DocumentName documentName,
		MultiProperties printParams, String targetFormat, PageRange pageRange, OutputStream target)
		throws OperationFailedException, IOException{

		// Every export passes the same wrapped content, together with the server side provider
		// obtained from the UI.
		ui.exportDocumentContent(ui.getServerSideProvider(null), window,
				documentName, printParams, targetFormat, pageRange,
				target, mExportContent);
	}
}
