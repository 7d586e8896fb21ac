/*
 * Callback interface for zoom changes and the focused page number; its nested no-op class ignores
 * both notifications.
 */
package de.dorrevia.mtext.workbench.pclviewer.editors;

public interface DocumentInfoObserver {
	void updateZoom(double newZoom);

	void updateFocusedPage(int pageNum);

	final class DoNothingDocumentObserver implements DocumentInfoObserver {
		@Override
		public void updateZoom(double newZoom) {
		}

		@Override
		public void updateFocusedPage(int pageNum) {
		}

	}

}
