/*
 * Exports workspace files to the file system as .docx. writeFile opens the workspace file,
 * replaces the destination path's extension with .docx and passes both streams to convert. convert
 * parses the source into a Document and writes it with XWPFWriter, turning any collected parse
 * errors into one IOException.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.convert.xwpf.XWPFWriter;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.internal.wizards.datatransfer.FileSystemExporter;

public class OpenXmlExporter extends FileSystemExporter
{
	@Override
	protected void writeFile(final IFile file, final IPath destinationPath)
			throws IOException
	{
		InputStream contentStream = null;
		OutputStream output = null;

		try
		{

			try
			{
				// The CoreException is wrapped because the overridden method may only throw
				// IOException.
				contentStream = new BufferedInputStream(file.getContents(false));
			}
			catch (CoreException e)
			{
				throw new IOException(e);
			}

			String destinationFile = destinationPath.toOSString();
			// The extension is removed only when the last dot follows the last separator, so
			// /out/a.mtx becomes /out/a.docx while /out/v1.2/report becomes /out/v1.2/report.docx.
			int idx = destinationFile.lastIndexOf('.');
			if (idx > destinationFile.lastIndexOf(File.separatorChar))
			{
				destinationFile = destinationFile.substring(0, idx);
			}
			destinationFile = destinationFile + ".docx";
			output = new BufferedOutputStream(new FileOutputStream(destinationFile));

			convert(file.getName(), contentStream, output);

		}
		finally
		{
			// Both streams are closed whether or not convert succeeded; the input is closed first.
			if (contentStream != null)
				contentStream.close();
			if (output != null)
				output.close();
		}

	}

	/**
	 * Usable without a workspace file: fileName names the document, and the caller owns both
	 * streams.
	 */
	public void convert(String fileName, InputStream input, OutputStream output)
			throws IOException
	{
		UI ui = UI.getInstance();
		GlobalSettings settings = ui.getGlobalSettings(null);
		SourceContent content = new SourceContent(fileName, input, "UTF-8", true,
				ui.getResourceProvider());
		MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader(
				ui.getResourceProvider(), null, false, true, null, null, null);
		DocumentName documentName = new DocumentName(fileName);
		Document document = new Document(new DummyUserInformationProvider(),
				documentName, ui.getNonProportionalFont(ui.getFontNameAliases(),
						ui.getFontManager()),
				settings, "UTF-8");
		document.setBitmapResolver(ui.getBitmapResolver());

		List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
		// Parse problems are added to errors rather than thrown, so they are checked right after
		// loading.
		reader.loadDocument(document, ui.newReaderConfiguration(null), settings,
				documentName, content, errors, -1, null);

		// All messages are joined with CRLF into one IOException, and nothing is written to output
		// in that case.
		if (!errors.isEmpty())
		{
			StringBuilder errorMessage = new StringBuilder();
			for (int i = 0; i < errors.size(); i++)
			{
				if (i > 0)
					errorMessage.append("\r\n");
				errorMessage.append(errors.get(i).getMessage());
			}
			throw new IOException(errorMessage.toString());
		}

		XWPFWriter writer = new XWPFWriter();
		writer.convert(document, output);
	}
}
