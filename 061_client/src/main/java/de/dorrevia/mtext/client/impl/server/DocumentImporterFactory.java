/*
 * Keeps a static registry from MIME type to importer factory; looking up an unregistered type
 * returns null, and registering a type again replaces its earlier factory.
 */
package de.dorrevia.mtext.client.impl.server;

import java.io.IOException;
import java.util.HashMap;

public abstract class DocumentImporterFactory {
	private static final HashMap FACTORIES = new HashMap();

	public static DocumentImporterFactory getImporterFactory(String mime) {
		return (DocumentImporterFactory) FACTORIES.get(mime);
	}
	
	public static void setImporterFactory(String mime, DocumentImporterFactory factory) {
		FACTORIES.put(mime, factory);
	}
	
	public abstract DocumentImporter getImporter() throws IOException;
}
