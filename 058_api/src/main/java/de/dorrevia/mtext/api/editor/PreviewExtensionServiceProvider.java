package de.dorrevia.mtext.api.editor;

/**
 * Optional extension service loaded via Java's service mechanism. Creates
 * listeners for the preview facility.
 *
 */
public interface PreviewExtensionServiceProvider {

	/**
	 * Creates a new instance of the preview extension service implementation.
	 *
	 * @return The <code>PreviewExtensionListener</code> implementation (never <code>null</code>).
	 */
	public PreviewExtensionListener newPreviewExtensionListener();

}
