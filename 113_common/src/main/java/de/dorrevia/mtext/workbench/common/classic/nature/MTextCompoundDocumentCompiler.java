/*
 * Checks the .BASE directive of a zipped compound document when the document is first added. The
 * file's contents are opened as ZIP-compressed MTX content, and its main content stream goes
 * through the inherited text check. If that check produces a rewritten stream, it replaces the
 * main content, and the whole document is compressed again and written back into the file. Read,
 * workspace and compression failures are only logged, so the build that called compile carries on.
 */
package de.dorrevia.mtext.workbench.common.classic.nature;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.DocumentContent;
import de.dorrevia.mtext.docstore.model.DocumentContentType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A compiler for compound documents. When a document is added, it verifies
 * whether the base file setting is correct.
 *
 */
public class MTextCompoundDocumentCompiler extends MTextDocumentCompiler
{
	@Override
	public void compile(IFile file, IProgressMonitor monitor, MTextCompiler.ChangeType change) throws CoreException
	{
		// Only ADDED changes are handled, so this override drops the check that the base class
		// runs on every change type.
		if (MTextCompiler.ChangeType.ADDED.equals(change)) {
			verifyBase(file, monitor);
		}
	}

	private void verifyBase(IFile file, IProgressMonitor monitor) {
		try {
			// the main content is checked inside the zipped document and written back compressed
			InputStream in = file.getContents();
			try {
				DocumentContent content = new DocumentContent(DocumentContentType.MTX, in, Compression.ZIP);
				String expectedBase = file.getProject().getName();
				InputStream mainStream = content.getMainContentStream();
				String baseEncoding = file.getCharset();
				// A null result means a matching .BASE line was already present and the file stays
				// untouched; the helper closes mainStream in either case.
				InputStream newMainStream = verifyBase(expectedBase, mainStream, baseEncoding);
				if (newMainStream != null) {
					content.setMainContent(newMainStream);
					InputStream stream = content.getCompressedDataStream();
					file.setContents(stream, true, true, monitor);
				}
			}
			finally {
				// The file's own input stream is closed whether or not the contents were
				// rewritten.
				in.close();
			}
		}
		catch(IOException e) {
			CommonPlugin.logError(getClass(), "Error reading '" + file + "'. " + e.getMessage());
		}
		catch(CoreException e) {
			CommonPlugin.logError(getClass(), "Error reading '" + file + "'. " + e.getMessage());
		}
		catch (Content.ContentCompressionException e) {
			CommonPlugin.logError(getClass(), "Error reading '" + file + "'. " + e.toString());
		}
	}
}
