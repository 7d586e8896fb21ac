/*
 * Base for file data source factories. Its one helper copies a workspace file's whole contents
 * into an in-memory buffer and returns them as a ByteArrayInputStream.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractDataSourceFactory implements IFileDataSourceFactory {

	protected ByteArrayInputStream getInputStreamFromFile(IFile file) throws CoreException, IOException {
		ByteArrayInputOutputStream byteArrayInputOutputStream = new ByteArrayInputOutputStream();

		try {
			InputStream iStream = file.getContents();
			try {
				byteArrayInputOutputStream.readFrom(iStream);

			} finally {
				// The file stream is closed in finally, so it is released even when copying
				// throws.
				iStream.close();
			}

			return byteArrayInputOutputStream.toInputStream(true);

		} finally {
			byteArrayInputOutputStream.close();
		}
	}
}
