/*
 * Holds a user name and password for HTTP basic authentication of a REST call, as plain strings
 * that are null until set.
 */
package de.dorrevia.moms.configuration.extension.stack.rest.model;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * User and password for HTTP basic authentication of a REST call.
 */
public class BasicAuthentication extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userName;

	private String password;

	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}
}
