/*
 * Makes sure a document file carries a .BASE directive naming its project and rewrites the file
 * when it does not. The file is read line by line in its own charset into an in-memory buffer that
 * starts with the expected directive. As soon as an existing .BASE line names the same base,
 * ignoring any fragment part, the work is abandoned and null signals that nothing changes.
 * Otherwise the buffered copy, with every other .BASE line dropped, becomes the file's new
 * contents. For example, in project "Proj" a file whose first line is ".BASE Other" comes out
 * starting with ".BASE Proj" and no longer contains the "Other" line.
 */
package de.dorrevia.mtext.workbench.common.classic.nature;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MTextDocumentCompiler implements MTextCompiler
{
	/**
	 * Verifies that the file has the base file command directive to the
	 * file that contains the project name. If this is not the case,
	 * the base file command directive is placed in the file.
	 * @param file the file to verify
	 * @param monitor the progress monitor
	 */
	private void verifyBase(IFile file, IProgressMonitor monitor) 
	{
		try {
			String expectedBase = file.getProject().getName();
			InputStream in = file.getContents();
			String baseEncoding = file.getCharset();
			InputStream newStream = verifyBase(expectedBase, in, baseEncoding);
			if (newStream != null) {
				try {
					file.setContents(newStream, true, true, monitor);
				}
				finally {
					// The rewritten stream is closed after setContents has consumed it; a null
					// result skips both steps.
					newStream.close();
				}
			}
		}
		catch(IOException e) {
			CommonPlugin.logError(getClass(), "Could not verify .BASE directive of " + file.getFullPath(), e);
		}
		catch(CoreException e) {
			CommonPlugin.logError(getClass(), "Could not verify .BASE directive of " + file.getFullPath(), e);
		}
	}

	/**
	 * Returns null when no change is needed, or else a stream of the rewritten text. All lines are
	 * re-emitted with the system line separator, so a rewrite also normalises line endings.
	 */
	protected InputStream verifyBase(String expectedBase, InputStream in,
			String baseEncoding) throws UnsupportedEncodingException, IOException 
	{
		expectedBase = removeFragmentPart(expectedBase);
		ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
		try {
			BufferedReader rdr = new BufferedReader(CharsetHelper.newInputStreamReader(in, baseEncoding));
			BufferedWriter wr = new BufferedWriter(CharsetHelper.newOutputStreamWriter(out, baseEncoding));
			wr.write(".BASE " + expectedBase);
			wr.write(Constants.getSystemLineSeparator());
			String line;
			while ((line = rdr.readLine()) != null) {
				if (line.startsWith(".BASE ")) {
					// The substring at index 6 skips the six characters of ".BASE " before the
					// remainder is trimmed and compared.
					String base = removeFragmentPart(line.substring(6).trim());
					if (base.equals(expectedBase)) {
						// No change in IFile
						return null;
					}
				}
				else {
					wr.write(line);
					wr.write(Constants.getSystemLineSeparator());
				}
			}
			// Flushing is required before toInputStream, or text still in the writer's buffer
			// would be missing from the new contents.
			wr.flush();
		}
		finally {
			// The input is closed here on every path, including the early null return.
			in.close();
		}
		InputStream newStream = out.toInputStream();
		return newStream;
	}

	/**
	 * Cuts the name at the first fragment bracket. A bracket found at index 4 keeps only the first
	 * four characters, and a name without one is returned unchanged.
	 */
	protected String removeFragmentPart(String expectedBase) {
		int fragmentIdx = expectedBase.indexOf(FolderName.LEFT_FRAGMENT_BRACKET);
		if (fragmentIdx > -1) {
			expectedBase = expectedBase.substring(0, fragmentIdx);
		}
		return expectedBase;
	}

	public void compile(IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException 
	{
		verifyBase(file, monitor);
	}

	public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile file, IProgressMonitor monitor, ChangeType change) throws CoreException 
	{
		// Reports no dependent files by returning null rather than an empty array.
		return null;
	}

	public void finish() {
		// nothing to do
	}
}
