/*
 * Builds test document source content from a workspace file. Files ending in ".mtxz" are read as
 * ZIP-compressed content and all others as plain content, using the file's charset. A null file or
 * a read error gives null, and errors are logged.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * SimpleTestDocumentContentFactory
 *
 *
 */
public class SimpleTestDocumentContentFactory implements
		TestDocumentContentFactory {

	public SourceContent createSourceContent(IResourceProvider resProvider, IFile file, Object parameter) {
		if (file != null) {
			try {
				InputStream in = file.getContents();
				try {
					Content content;
					// The check is case-sensitive, so a name ending in ".MTXZ" is read as
					// uncompressed.
					if (file.getName().endsWith(".mtxz")) {
						content = new Content(in, Compression.ZIP);
					} else {
						content = new Content(in);
					}
					return new SourceContent(content, file.getCharset(), resProvider);
				} finally {
					// The file stream is closed after the SourceContent is built, and also when
					// building it throws.
					in.close();
				}
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error reading test document", e);
				return null;
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), "Error reading test document", e);
				return null;
			}
		}

		return null;
	}
}
