/*
 * DataSource for a JSON schema held either as a URI or as literal schema text; each constructor
 * sets one of the two fields and leaves the other null, and getSource wraps whichever is set in a
 * JSONSchemaSource. It offers no data provider.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;

import java.io.IOException;
import java.net.URI;

import javax.xml.transform.Source;

public class JSONSchemaDataSource extends DataSource
{
	private final String mJsonSchema;
	private final URI mURI;

	public JSONSchemaDataSource(URI uri)
	{
		mURI = uri;
		mJsonSchema = null;
	}

	public JSONSchemaDataSource(String jsonSchema)
	{
		mJsonSchema = jsonSchema;
		mURI = null;
	}

	public DataProvider getDataProvider() throws IOException
	{
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public Source getSource() throws IOException
	{
		// The URI takes precedence; otherwise the text path runs, even when that text is null.
		if (mURI != null)
			return new JSONSchemaSource(mURI);
		
		return new JSONSchemaSource(mJsonSchema);
	}
}
