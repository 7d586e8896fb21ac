/*
 * Turns raw text at a document position into display text. When a document is set, variables and
 * data-provider values are resolved for the part at that position. The result then goes through
 * the MGraf parser with the UI's configured encoding.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.MGrafParser;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;

public class FormsDesignerDisplayTextResolver implements GrfDisplayTextResolver {

	private Document mDocument;

	public FormsDesignerDisplayTextResolver() {
	}

	public String resolveText(int documentPosition, String text) {
		String result = text;
		if (mDocument != null) {
			DataProviderManager dataProviderManager = mDocument.getDataProviderManager();
			AbstractDocumentPart part = mDocument.getPartAtPosition(documentPosition);
			result = EditSet.resolveValue(mDocument.getVariableValues(), dataProviderManager,
					documentPosition, text, EditSet.ResolveVariableOption.RESOLVE_ALL,
					part, null);
			StringBuffer output = new StringBuffer();
			String encoding = UI.getInstance().getConfiguration().getEncoding();
			MGrafParser.parseInputString(output, result, encoding, true);
			result = output.toString();
		}
		// If resolving and parsing produce empty or whitespace-only text, the original text is
		// shown instead. Without a document, the text passes through unchanged.
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(result)) {
			result = text;
		}
		return result;
	}

	public void setDocument(Document document) {
		mDocument = document;
	}

	public Document getDocument() {
		return mDocument;
	}
}
