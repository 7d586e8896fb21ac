/*
 * Registers an importer for the "application/mtxz" type. The importer opens the input as a
 * ZIP-compressed content container and parses its main content stream as UTF-8 lines into model
 * lines and text lines. It then attaches the container's embedded objects, loaded through the
 * MTextImpl's internal resource provider. Each getImporter call returns a new anonymous importer.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Importer implementation for the document format "application/mtxz".
 */
public class CompoundDocumentImporter extends DocumentImporterFactory {
	private CompoundDocumentImporter() {
	}
	/**
	 * @inheritDoc
	 */
	public DocumentImporter getImporter() throws IOException {
		return new DocumentImporter() {
			public ImportedDocumentContent importFromStream(MTextImpl mtext, InputStream inStream, String folderName, String documentName, ImportDocumentConfiguration config) throws IOException {
				ImportedDocumentContent result = new ImportedDocumentContent(); 
				Content decompressed = new Content(inStream, Compression.ZIP);
				try {
					readMainContent(decompressed.getMainContentStream(), result);
				}
				catch (Content.ContentCompressionException e) {
					throw e.unwind(); 
				}
				EmbeddedObjects embedded = new EmbeddedObjects();
				embedded.loadFromContent(decompressed, mtext.getInternalResourceProvider());
				result.setEmbeddedObjects(embedded);
				result.setName(documentName);
				return result;
			}
			
			public void release() {
			}
			
			private void readMainContent(InputStream in, ImportedDocumentContent result) throws IOException {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF-8")); 
				String line;
				while ((line = rdr.readLine()) != null) {
					// A line starting with # is a model line: "#name;p1;p2" gives model "name"
					// with parameters [p1, p2], and "#name" with no semicolon gives no parameters.
					// Any other line, including an empty one, is kept as text.
					if (line.startsWith("#")) { 
						int pos = line.indexOf(';');
						if (pos > -1) {
							ArrayList<String> params = new ArrayList<String>();
							String model = line.substring(1, pos);
							pos++;
							int next;
							while ((next = line.indexOf(';', pos)) > -1) { 
								params.add(line.substring(pos, next));
								pos = next + 1;
							}
							// A remainder is added only if it is non-empty, so "#m;a;" yields [a]
							// while "#m;;b" yields ["", b].
							if (pos < line.length()) {
								params.add(line.substring(pos));
							}
							result.addModelLine(model, params.toArray());
						}
						else {
							result.addModelLine(line.substring(1), new Object[0]); 
						}
					}
					else {
						result.addTextLine(line);
					}
				}
			}
		};
	}
	public static void register() {
		// An existing factory for this type is kept, so repeated calls register only once.
		if (DocumentImporterFactory.getImporterFactory("application/mtxz") == null) {
			DocumentImporterFactory.setImporterFactory("application/mtxz", new CompoundDocumentImporter());
		}
	}
	
}
