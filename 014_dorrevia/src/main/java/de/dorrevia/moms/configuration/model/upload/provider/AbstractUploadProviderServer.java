/*
 * Base for upload server nodes, holding a server id, a host name, a port, and a proxy host and
 * port.
 */
package de.dorrevia.moms.configuration.model.upload.provider;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A server that upload extensions send files to.
 */
public abstract class AbstractUploadProviderServer extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String serverId;

	private String hostName;

	/**
	 * Integer rather than int, so an unconfigured port stays null instead of reading as 0; callers
	 * that unbox it must check for null first.
	 */
	private Integer port;

	private String proxyHost;

	/**
	 * Null when no proxy port is set, the same as port.
	 */
	private Integer proxyPort;

	public String getServerId()
	{
		return serverId;
	}

	public void setServerId( String serverId )
	{
		this.serverId = serverId;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName( String hostName )
	{
		this.hostName = hostName;
	}

	public Integer getPort()
	{
		return port;
	}

	public void setPort( Integer port )
	{
		this.port = port;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost( String proxyHost )
	{
		this.proxyHost = proxyHost;
	}

	public Integer getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort( Integer proxyPort )
	{
		this.proxyPort = proxyPort;
	}
}
