/*
 * Builds a CSVDataSource from a workspace file's in-memory contents, decoded with the file's
 * charset. A CSVDataSource.Data argument supplies the delimiter; any other argument, null
 * included, uses the constructor without a delimiter.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;

import java.io.InputStreamReader;

import org.eclipse.core.resources.IFile;

public class CSVDataSourceFactory extends AbstractDataSourceFactory {

	public DataSource createDataSource(IFile file, Object obj) throws Exception {
		if (obj != null && obj instanceof CSVDataSource.Data) {
			CSVDataSource.Data data = (CSVDataSource.Data) obj;

			char delimeter = data.getDelimeter();
			return new CSVDataSource(file.getName(), new InputStreamReader(getInputStreamFromFile(file), file.getCharset()),
					delimeter);
		}
		return new CSVDataSource(file.getName(), new InputStreamReader(getInputStreamFromFile(file), file.getCharset()));

	}
}
