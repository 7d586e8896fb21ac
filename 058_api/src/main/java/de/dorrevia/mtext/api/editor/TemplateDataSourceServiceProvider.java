package de.dorrevia.mtext.api.editor;

/**
 * Optional extension service loaded via Java's service mechanism. Creates
 * providers for the data binding of document templates.
 *
 */
public interface TemplateDataSourceServiceProvider {

	/**
	 * Creates a new instance of the template data source provider
	 * implementation.
	 *
	 * @return The <code>TemplateDataSourceProvider</code> implementation (never <code>null</code>).
	 */
	public TemplateDataSourceProvider newTemplateDataSourceProvider();

}
