/*
 * Holds the settings for one web service call: endpoint URL, operation and its namespace, SOAP
 * action, HTTP chunk length, an event number and a proxy. The request, response and header
 * parameter lists and the list of parameter names are created empty and final. Their getters
 * return the lists themselves, so callers fill them in place rather than through setters. The
 * proxy is held in a transient field next to its type and address. Changing it through setProxy
 * keeps all three in step, which lets getProxy rebuild it lazily after deserialization.
 */
package de.dorrevia.moms.configuration.extension.wsextension;

import java.io.Serializable;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Web Service-Konfigurationsbeschreibung.
 */
public class WsExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = -5318031063514585179L;

	/**
	 * Final and returned directly by the getters, so each instance owns exactly one list per kind
	 * for its whole life; clients add and remove entries on that list.
	 */
	private final List<WsParameter> responseParameters = new ArrayList<WsParameter>();
	private final List<WsParameter> requestParameters = new ArrayList<WsParameter>();
	private final List<WsHeaderParameter> headerParameters = new ArrayList<WsHeaderParameter>();

	private int eventToCall = 0;
	private String webServiceUrl = null;
	private boolean urlContainsNameOfRuntimeParameter = false;
	private String operation = null;
	private String operationNamespace = null;
	private String soapAction = null;
	private int httpChunkLength = 0;
	private final List<String> momsParameterNames = new ArrayList<String>();
	/**
	 * Cache only: it is transient, so it is null after deserialization until getProxy rebuilds it
	 * from proxyType and proxyAddress.
	 */
	private transient Proxy proxy = null;
	/**
	 * Proxy is not serializable, so its type and address are kept here and getProxy builds it
	 * again after deserialization.
	 */
	private Proxy.Type proxyType = null;
	private SocketAddress proxyAddress = null;
	
	public WsExtensionConfiguration()
	{
	}

	public int getEventToCall()
	{
		return eventToCall;
	}

	public void setEventToCall( int eventToCall )
	{
		this.eventToCall = eventToCall;
	}

	public List<WsParameter> getResponseParameters()
	{
		return responseParameters;
	}

	public List<WsParameter> getRequestParameters()
	{
		return requestParameters;
	}

	public List<WsHeaderParameter> getHeaderParameters()
	{
		return headerParameters;
	}

	public List<String> getMomsParameterNames()
	{
		return momsParameterNames;
	}

	public String getWebServiceUrl()
	{
		return webServiceUrl;
	}

	public void setWebServiceUrl( String webServiceUrl )
	{
		this.webServiceUrl = webServiceUrl;
	}

	public boolean getUrlContainsNameOfRuntimeParameter()
	{
		return urlContainsNameOfRuntimeParameter;
	}

	public void setUrlContainsNameOfRuntimeParameter( boolean value )
	{
		this.urlContainsNameOfRuntimeParameter = value;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}

	public String getOperationNamespace()
	{
		return operationNamespace;
	}

	public void setOperationNamespace( String operationNamespace )
	{
		this.operationNamespace = operationNamespace;
	}

	public String getSoapAction()
	{
		return soapAction;
	}

	public void setSoapAction( String soapAction )
	{
		this.soapAction = soapAction;
	}

	public int getHttpChunkLength()
	{
		return httpChunkLength;
	}

	public void setHttpChunkLength( int httpChunkLength )
	{
		this.httpChunkLength = httpChunkLength;
	}

	/**
	 * Returns null when no proxy was ever set, or when setProxy(null) was called, because
	 * proxyType is then null as well.
	 */
	public Proxy getProxy()
	{
		if ( proxy == null && proxyType != null )
		{
			// DIRECT needs Proxy.NO_PROXY because the Proxy constructor throws
			// IllegalArgumentException for the DIRECT type; for HTTP or SOCKS the stored address
			// is reused.
			proxy = proxyType == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy( proxyType, proxyAddress );
		}
		return proxy;
	}

	/**
	 * Assigning the proxy field any other way would leave proxyType and proxyAddress stale, and a
	 * deserialized copy would then rebuild a different proxy.
	 */
	public void setProxy( Proxy proxy )
	{
		this.proxy = proxy;
		this.proxyType = proxy == null ? null : proxy.type();
		this.proxyAddress = proxy == null ? null : proxy.address();
	}
}
