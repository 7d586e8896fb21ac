/*
 * javax.xml.transform.Source carrier for a JSON schema given either by URI or by inline text; one
 * constructor sets the URI and the other sets the content, each leaving the other null. The system
 * id is a separate mutable field, independent of both, that starts null.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import java.net.URI;

import javax.xml.transform.Source;

public class JSONSchemaSource implements Source
{
	private String mSystemId;
	private final URI mURI;
	private final String mSchemaContent;

	public JSONSchemaSource(URI uri)
	{
		mURI = uri;
		mSchemaContent = null;
	}

	public JSONSchemaSource(String schemaContent)
	{
		mSchemaContent = schemaContent;
		mURI = null;
	}
		
	@Override
	public String getSystemId()
	{
		return mSystemId;
	}

	@Override
	public void setSystemId(String systemId)
	{
		mSystemId = systemId;
	}

	public URI getURI()
	{
		return mURI;
	}
	
	public String getSchemaContent()
	{
		return mSchemaContent;
	}
}
