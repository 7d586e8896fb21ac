/*
 * Base for upload provider account nodes, holding a user id and a user name as strings that are
 * null until set.
 */
package de.dorrevia.moms.configuration.model.upload.provider;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A user account on an upload provider server.
 */
public abstract class AbstractUploadProviderUser extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userId;

	private String userName;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName( String userName )
	{
		this.userName = userName;
	}
}
