/*
 * Settings for one mail server, all kept as strings. Every setter trims a non-null value and
 * stores null as null, so the getters never return surrounding whitespace.
 */
package de.dorrevia.moms.configuration.model;

public class MailServer extends Node {

	private static final long serialVersionUID = 1L;

	private String serverId;
	private String hostName;
	private String port;
	private String protocol;


	public MailServer() {
		super();
	}


	public String getServerId() {
		return serverId;
	}

	/**
	 * The parameter is called name, but this setter sets the server id.
	 */
	public void setServerId(String name) {
		if ( name != null )
			name = name.trim();

		this.serverId = name;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		if ( hostName != null )
			hostName = hostName.trim();

		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		if ( port != null )
			port = port.trim();

		this.port = port;
	}


	public String getProtocol() {
		return protocol;
	}


	/**
	 * Null, empty or any casing of smtp all give lowercase smtp; any other value comes back as
	 * stored, for example smtps. A value of only spaces is trimmed to empty by the setter and so
	 * also maps to smtp.
	 */
	public String getProtocolOrDefault() {
		if ( protocol == null || protocol.length() == 0 || "smtp".equalsIgnoreCase( protocol ) )
			return "smtp";

		return protocol;
	}


	public void setProtocol(String protocol) {
		if ( protocol != null )
			protocol = protocol.trim();

		this.protocol = protocol;
	}


	@Override
	public String toString() {
		return "MailServer: name: " + serverId + ", hostName: " + hostName + ", port: " + port + ", protocol: " + protocol;
	}
}
