/*
 * Extends the JSON definition so that a file accepted as a JSON schema fires a configuration
 * change on a non-empty name and yields a JSONSchemaDataSource pointing at the file's file-system
 * location. Any other file falls through to the JSON handling and then to the base file handling.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.net.URI;

import org.eclipse.core.resources.IFile;

public class JSONSchemaDataSourceDefinition extends JSONDataSourceDefinition
{
	@Override
	protected void onFileNameChanged()
	{
		if (isJSONSchema())
		{
			String fileName = getFileName();
			if (!StringUtilities.isEmpty(fileName))
			{
				fireConfigChanged();
			}
		}
		else
		{
			super.onFileNameChanged();
		}
	}

	@Override
	public DataSource createDataSource(Object input) throws Exception
	{
		boolean isJSONSchema = isJSONSchema();
		
		if (isJSONSchema)
		{
			// Uses the file's file-system location.
			IFile file = getFile();
		    URI locationURI = file.getLocationURI();
			return new JSONSchemaDataSource(locationURI);
		}
		
		// Files that are not schemas use the inherited creation path.
		return super.createDataSource(input);
	}

	private boolean isJSONSchema()
	{
		return acceptFile(WorkbenchResourceType.JSON_SCHEMA);
	}
}
