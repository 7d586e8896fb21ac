package de.dorrevia.mtext.client.impl.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Importers come from DocumentImporterFactory.getImporter for a MIME type; call release once the
 * import is done.
 */
public interface DocumentImporter {
	
	/**
	 * Imports the document read from the given stream.
	 * @param mText The M/Text instance the import belongs to.
	 * @param inputStream The stream to import from.
	 * @param fileName The name of the imported file.
	 * @param mime The MIME type of the imported content.
	 * @param config The import configuration.
	 * @return The imported document content.
	 * @throws IOException
	 */
	ImportedDocumentContent importFromStream(MTextImpl mText, InputStream inputStream, String fileName, String mime, ImportDocumentConfiguration config) throws IOException;
	
	/**
	 * Releases the resources held by this importer.
	 */
	void release();
}
