/*
 * Packs a main content and named entries into one deflated ZIP archive, and unpacks such an
 * archive again. The main content goes under the fixed name "DEFAULT_ENTRY". Other entry names
 * lose a leading slash when written and get it back when read, so a name such as "/content.xml"
 * survives a round trip. Any IOException is rethrown as the unchecked ContentCompressionException.
 */
package de.dorrevia.mtext.docstore.content;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BinaryContentStorage implements ContentStorage {

	@Override
	public BinaryContentData endode(HashMap<String, AbstractContentData> entries, AbstractContentData mainContent)
			throws Content.ContentCompressionException {

		ByteArrayInputOutputStream byteOutput = new ByteArrayInputOutputStream();

		try {
			ZipOutputStream zipOutput = new ZipOutputStream(byteOutput);
			try {
				// Uses maximum deflate compression, which favours a smaller output over speed.
				zipOutput.setLevel(Deflater.BEST_COMPRESSION);
				zipOutput.setMethod(ZipOutputStream.DEFLATED);

				// The main entry is written first, but decode finds it by name, so the order of
				// entries in the archive does not matter.
				appendToZip("DEFAULT_ENTRY", mainContent, zipOutput);

				if (entries != null) {
					for (Map.Entry<String, AbstractContentData> e : entries.entrySet()) {
						String entryName = e.getKey();
						appendToZip(entryName, e.getValue(), zipOutput);
					}
				}
				// finish writes the archive's central directory, so the bytes are complete before
				// they are copied out on the next line.
				zipOutput.finish();

				return new BinaryContentData(byteOutput.toByteArray());
			} finally {
				zipOutput.close();
			}
		} catch (IOException e) {
			throw new Content.ContentCompressionException(e);
		}

	}

	@Override
	public AbstractContentData decode(HashMap<String, AbstractContentData> entries, BinaryContentData compressedContent)
			throws Content.ContentCompressionException {
		BinaryContentData mainContent = null;

		// Null input gives an empty main content and leaves the caller's entry map untouched.
		if (compressedContent != null) {
			try {
				ZipInputStream zin = new ZipInputStream(compressedContent.toStream());

				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					if (!entry.isDirectory()) {
						String entryName = entry.getName();

						// If the archive has no "DEFAULT_ENTRY", the main content returned stays
						// null.
						if ("DEFAULT_ENTRY".equals(entryName)) {
							mainContent = new BinaryContentData(zin);
						} else {
							// For example, "docs/a.txt" is stored as "/docs/a.txt". A name that
							// repeats replaces the earlier value in the map.
							entries.put(normalizeEntryName(entryName), new BinaryContentData(zin));
						}
					}
				}
			} catch (IOException e) {
				throw new Content.ContentCompressionException(e);
			}
		} else {
			mainContent = new BinaryContentData(new byte[0]);
		}
		
		return mainContent;
	}

	private String normalizeEntryName(String name) {
		if (!name.startsWith("/")) {  // a mix of zip standard and internal-entry-names with the leading slash
			name = "/" + name;
		}
		return name;
	}
	
	private static void appendToZip(String entryName, AbstractContentData data, ZipOutputStream zipOutput) throws IOException {

		// all TNF entry-names should start with a slash which, according to ZIP-standard, should not be used.
		if (entryName.startsWith("/")) {
			// For example, "/content.xml" is written as "content.xml".
			entryName = entryName.substring(1);
		}
		
		ZipEntry entry = new ZipEntry(entryName);
		zipOutput.putNextEntry(entry);

		try {
			// Null data still produces an entry with no bytes, so the entry name is kept in the
			// archive.
			if (data != null) {
				data.writeTo(zipOutput);
			}
		} finally {
			zipOutput.closeEntry();
		}
	}
}
