package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public class JSONSchemaDataSourceFactory extends AbstractDataSourceFactory
{
	@Override
	public DataSource createDataSource(IFile file, Object input) throws Exception
	{
		// The URI is built from the workspace full path; characters not allowed in a URI, such as
		// spaces, make this throw URISyntaxException.
		URI uri = new URI(file.getFullPath().toOSString());
		return new JSONSchemaDataSource(uri);
	}
}
