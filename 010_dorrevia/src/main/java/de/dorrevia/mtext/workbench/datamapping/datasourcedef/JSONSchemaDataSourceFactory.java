package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public class JSONSchemaDataSourceFactory extends AbstractDataSourceFactory
{
	@Override
	public DataSource createDataSource(IFile file, Object input) throws Exception
	{
		// The file's file-system location; the schema loader reads it through URI.toURL().
		URI uri = file.getLocationURI();
		return new JSONSchemaDataSource(uri);
	}
}
