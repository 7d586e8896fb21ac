/*
 * Holds one mail server account as a serializable configuration node. It keeps an id, a name, the
 * login account name and password, and an email address, each a plain string property that is null
 * until set.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A user account on a configured mail server.
 */
public class MailServerUser extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * userId is a separate field from name and accountName; nothing here ties the three together.
	 */
	private String userId;

	private String name;

	private String accountName;

	private String accountPwd;

	private String emailAddress;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName( String accountName )
	{
		this.accountName = accountName;
	}

	public String getAccountPwd()
	{
		return accountPwd;
	}

	public void setAccountPwd( String accountPwd )
	{
		this.accountPwd = accountPwd;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress( String emailAddress )
	{
		this.emailAddress = emailAddress;
	}
}
