/*
 * File factory that wraps the file's content stream, obtained through the inherited
 * getInputStreamFromFile, in an XMLDataSource; the input argument is not used.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;

import org.eclipse.core.resources.IFile;

public class XMLDataSourceFactory extends AbstractDataSourceFactory
{
	@Override
	public DataSource createDataSource(IFile file, Object input) throws Exception
	{
		return new XMLDataSource(getInputStreamFromFile(file));
	}
}
