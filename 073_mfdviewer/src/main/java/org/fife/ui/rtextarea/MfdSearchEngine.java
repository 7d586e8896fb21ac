// Written from its callers (SourceJToolbar's search listener).
package org.fife.ui.rtextarea;

import de.dorrevia.mtext.editor.ui.IPreviewStatusBar;

/**
 * Find and replace in the MFD source area. A successful find or replace clears an earlier message
 * in the status bar; the caller reports a miss.
 */
public final class MfdSearchEngine {

	private MfdSearchEngine() {
	}

	public static SearchResult find(RTextArea textArea, SearchContext context, IPreviewStatusBar statusBar) {
		return clearOnFound(SearchEngine.find(textArea, context), statusBar);
	}

	public static SearchResult replace(RTextArea textArea, SearchContext context, IPreviewStatusBar statusBar) {
		return clearOnFound(SearchEngine.replace(textArea, context), statusBar);
	}

	public static SearchResult replaceAll(RTextArea textArea, SearchContext context) {
		return SearchEngine.replaceAll(textArea, context);
	}

	public static SearchResult markAll(RTextArea textArea, SearchContext context) {
		return SearchEngine.markAll(textArea, context);
	}

	private static SearchResult clearOnFound(SearchResult result, IPreviewStatusBar statusBar) {
		if (result.wasFound()) {
			statusBar.setMessage(null);
		}
		return result;
	}
}
