package de.dorrevia.mtext.workbench.afpviewer.editors;

/**
 * This interface only provide useful information to see internal state of displayed AFP document.
 * These information are crucial for further elaboration of the representation. These information
 * could be printed out onto {@link System#out} or be used as further elaboration of the
 * following explained implementations:
 * <ul>
 *     <li>{@link DefaultInfoHandler}.</li>
 *     <li>{@link ConsoleInfoHandler}.</li>
 * </ul>
 */
public interface DocumentInfoHandler {

	/**
	 * Actual zoom step.
	 *
	 * @param currentZoom The actual zoom step.
	 */
	void setCurrentZoom(int currentZoom);

	/**
	 * Total number of pages in one document.
	 *
	 * @param totalPage Number of pages.
	 */
	void setTotalPages(int totalPage);

	/**
	 * If user changes current page, this method be called.
	 *
	 * @param currentPage The actual page.
	 */
	void setCurrentPage(int currentPage);

	/**
	 * If document fully loaded.
	 *
	 * @param enabled True if actual document is shown inside image canvas.
	 */
	void setViewerReady(boolean enabled);

	/**
	 * Set rotation angle.
	 *
	 * @param degrees Rotation angle in degrees.
	 */
	void setCurrentRotation(int degrees);

	/**
	 * Default implementation for no logging into console.
	 */
	final class DefaultInfoHandler implements DocumentInfoHandler {

		/** {@inheritDoc} */
		@Override
		public void setCurrentZoom(int currentZoom) {
		}

		/** {@inheritDoc} */
		@Override
		public void setTotalPages(int totalPage) {
		}

		/** {@inheritDoc} */
		@Override
		public void setCurrentPage(int currentPage) {
		}

		/** {@inheritDoc} */
		@Override
		public void setViewerReady(boolean enabled) {
		}

		/** {@inheritDoc} */
		@Override
		public void setCurrentRotation(int degrees) {
		}

	}

	/**
	 * Direct implementation to print information onto console.
	 */
	class ConsoleInfoHandler implements DocumentInfoHandler {

		/**
		 * The label is left-justified and padded to 18 characters, and the line ends with the
		 * platform separator. For example, zoom 3 prints "INFO | Current zoom       [3]".
		 */
		private static final String PATTERN = "INFO | %-18s [%s]%n";

		/** {@inheritDoc} */
		@Override
		public void setCurrentZoom(int currentZoom) {
			System.out.printf(PATTERN, "Current zoom", currentZoom);
		}

		/** {@inheritDoc} */
		@Override
		public void setTotalPages(int totalPage) {
			System.out.printf(PATTERN, "Number of pages", totalPage);
		}

		/** {@inheritDoc} */
		@Override
		public void setCurrentPage(int currentPage) {
			System.out.printf(PATTERN, "Current page", currentPage);
		}

		/** {@inheritDoc} */
		@Override
		public void setViewerReady(boolean enabled) {
			// Prints "[true]" or "[false]".
			System.out.printf(PATTERN, "Document is ready", enabled);
		}

		/** {@inheritDoc} */
		@Override
		public void setCurrentRotation(int degrees) {
			// A degree sign is appended, so 90 prints as "[90°]".
			System.out.printf(PATTERN, "Current rotation", degrees + "\u00b0");
		}

	}

}
