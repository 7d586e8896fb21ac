/*
 * Describes one part of a multipart REST request body. It holds a name; four
 * ConfigurationParameter values for the body content, charset, content type and file name; two
 * lists of header parameters; and a URL-encode flag. Both lists have setters and start as null, so
 * code that reads them must handle a null list.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import java.util.List;
import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * One part of a multipart request body of a REST call.
 */
public class RequestBodyMultiPart extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private ConfigurationParameter bodyContentParameter;

	private ConfigurationParameter charSetParameter;

	private ConfigurationParameter contentTypeParameter;

	private ConfigurationParameter fileNameParameter;

	/**
	 * Null until setHeaderParameters runs. The setter stores the caller's list itself, so later
	 * changes to that list show up here.
	 */
	private List<HeaderParameter> headerParameters;

	/**
	 * The same kind of list as the headers, but kept separately for the content disposition; it is
	 * also null until set.
	 */
	private List<HeaderParameter> contentDispositionParameters;

	/**
	 * False by default.
	 */
	private boolean urlEncode;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public ConfigurationParameter getBodyContentParameter()
	{
		return bodyContentParameter;
	}

	public void setBodyContentParameter( ConfigurationParameter bodyContentParameter )
	{
		this.bodyContentParameter = bodyContentParameter;
	}

	public ConfigurationParameter getCharSetParameter()
	{
		return charSetParameter;
	}

	public void setCharSetParameter( ConfigurationParameter charSetParameter )
	{
		this.charSetParameter = charSetParameter;
	}

	public ConfigurationParameter getContentTypeParameter()
	{
		return contentTypeParameter;
	}

	public void setContentTypeParameter( ConfigurationParameter contentTypeParameter )
	{
		this.contentTypeParameter = contentTypeParameter;
	}

	public ConfigurationParameter getFileNameParameter()
	{
		return fileNameParameter;
	}

	public void setFileNameParameter( ConfigurationParameter fileNameParameter )
	{
		this.fileNameParameter = fileNameParameter;
	}

	public List<HeaderParameter> getHeaderParameters()
	{
		return headerParameters;
	}

	public void setHeaderParameters( List<HeaderParameter> headerParameters )
	{
		this.headerParameters = headerParameters;
	}

	public List<HeaderParameter> getContentDispositionParameters()
	{
		return contentDispositionParameters;
	}

	public void setContentDispositionParameters( List<HeaderParameter> contentDispositionParameters )
	{
		this.contentDispositionParameters = contentDispositionParameters;
	}

	public boolean isUrlEncode()
	{
		return urlEncode;
	}

	public void setUrlEncode( boolean urlEncode )
	{
		this.urlEncode = urlEncode;
	}
}
