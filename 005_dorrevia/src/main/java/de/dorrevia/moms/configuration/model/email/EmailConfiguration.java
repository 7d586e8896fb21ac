/*
 * Holds mail server and sender settings and can fill its gaps from another configuration. Every
 * setting is an object reference, and null means unset. inherit copies each still-null field from
 * a given parent and leaves fields that are already set untouched. If it is called for several
 * parents from the nearest to the farthest, the nearest value wins. hasMinimalValues checks that
 * sender address, host, port and protocol are non-empty, and toString prints the settings with the
 * password reduced to its length.
 */
package de.dorrevia.moms.configuration.model.email;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * Mail-Konfiguration.
 */
public class EmailConfiguration extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Mögliche Authentifizierungen
	 */
	public enum AuthenticationMode
	{
		NONE,
		LOGIN_PASSWORD
	}
	
	private String senderName;
	private String senderEmailAddress;
	private String accountName;
	private String accountPassword;
	private String smtpServerHost;
	private String smtpServerPort;
	private String smtpServerProtocol;
	private String mailServerId;
	private String mailServerUserId;
	/**
	 * Boxed rather than primitive, like useTLS and useIndividualBounceAddresses, so that null can
	 * mean unset and inherit can still fill it.
	 */
	private Boolean debug;
	/**
	 * Holds the name of an AuthenticationMode constant, not the enum itself; isAuthenticateUser
	 * compares against that name.
	 */
	private String authentication;
	private Boolean useTLS;
	private Boolean useIndividualBounceAddresses;
	
	/**
	 * Covers each of the thirteen fields declared here, and a null argument changes nothing. Only
	 * null counts as missing, so an empty string is kept. Example: this has port "25" and host
	 * null, and the parent has port "587" and host "mail". Afterwards port is still "25" and host
	 * is "mail".
	 */
	public void inherit( EmailConfiguration emailConfiguration )
	{
		if ( emailConfiguration == null )
		{
			return;
		}
		if ( senderName == null )
		{
			senderName = emailConfiguration.senderName;
		}
		if ( senderEmailAddress == null )
		{
			senderEmailAddress = emailConfiguration.senderEmailAddress;
		}
		if ( accountName == null )
		{
			accountName = emailConfiguration.accountName;
		}
		if ( accountPassword == null )
		{
			accountPassword = emailConfiguration.accountPassword;
		}
		if ( smtpServerHost == null )
		{
			smtpServerHost = emailConfiguration.smtpServerHost;
		}
		if ( smtpServerPort == null )
		{
			smtpServerPort = emailConfiguration.smtpServerPort;
		}
		if ( smtpServerProtocol == null )
		{
			smtpServerProtocol = emailConfiguration.smtpServerProtocol;
		}
		if ( mailServerId == null )
		{
			mailServerId = emailConfiguration.mailServerId;
		}
		if ( mailServerUserId == null )
		{
			mailServerUserId = emailConfiguration.mailServerUserId;
		}
		if ( debug == null )
		{
			debug = emailConfiguration.debug;
		}
		if ( useIndividualBounceAddresses == null )
		{
			useIndividualBounceAddresses = emailConfiguration.useIndividualBounceAddresses;
		}
		if ( authentication == null )
		{
			authentication = emailConfiguration.authentication;
		}
		if ( useTLS == null )
		{
			useTLS = emailConfiguration.useTLS;
		}
	}

	public String getSenderName()
	{
		return senderName;
	}

	public void setSenderName( String senderName )
	{
		this.senderName = senderName;
	}

	public String getSenderEmailAddress()
	{
		return senderEmailAddress;
	}

	public void setSenderEmailAddress( String senderEmailAddress )
	{
		this.senderEmailAddress = senderEmailAddress;
	}
	
	public String getAccountName()
	{
		return accountName;
	}

	public void setAccountName( String accountName )
	{
		this.accountName = accountName;
	}

	public String getAccountPassword()
	{
		return accountPassword;
	}

	public void setAccountPassword( String accountPassword )
	{
		this.accountPassword = accountPassword;
	}
	
	public String getSmtpServerHost()
	{
		return smtpServerHost;
	}

	public void setSmtpServerHost( String smtpServerHost )
	{
		this.smtpServerHost = smtpServerHost;
	}

	public String getSmtpServerPort()
	{
		return smtpServerPort;
	}

	public void setSmtpServerPort( String smtpServerPort )
	{
		this.smtpServerPort = smtpServerPort;
	}

	public String getSmtpServerProtocol()
	{
		return smtpServerProtocol;
	}

	public void setSmtpServerProtocol( String smtpServerProtocol )
	{
		this.smtpServerProtocol = smtpServerProtocol;
	}
	
	public String getMailServerId()
	{
		return mailServerId;
	}

	public void setMailServerId( String mailServerId )
	{
		this.mailServerId = mailServerId;
	}

	public String getMailServerUserId()
	{
		return mailServerUserId;
	}

	public void setMailServerUserId( String mailServerUserId )
	{
		this.mailServerUserId = mailServerUserId;
	}
	
	/**
	 * Gives a primitive view for callers that need a definite value: a debug field that is still
	 * null after any inherit call yields false.
	 */
	public boolean _isDebug()
	{
		return debug == null ? false : debug.booleanValue();
	}
	
	/**
	 * Returns the raw value, which may be null, so callers can tell unset apart from an explicit
	 * false.
	 */
	public Boolean isDebug()
	{
		return debug;
	}

	public void setDebug( Boolean debug )
	{
		this.debug = debug;
	}

	/**
	 * Same null-as-false rule as _isDebug, applied to useIndividualBounceAddresses.
	 */
	public boolean _isUseIndividualBounceAdresses()
	{
		return useIndividualBounceAddresses == null ? false : useIndividualBounceAddresses.booleanValue();
	}
	
	public Boolean getUseIndividualBounceAddresses()
	{
		return useIndividualBounceAddresses;
	}

	public void setUseIndividualBounceAddresses(Boolean useIndividualBounceAddresses) 
	{
		this.useIndividualBounceAddresses = useIndividualBounceAddresses;
	}

	/**
	 * Liefert <code>true</code>, wenn der Mailbenutzer authentifiziert werden muss, bzw. 
	 * <code>false</code>, wenn nicht.
	 */
	public boolean isAuthenticateUser()
	{
		// A null value, NONE and any other string all give false. The comparison is
		// case-sensitive, so "login_password" also gives false.
		if ( authentication != null )
		{
			if ( authentication.equals( AuthenticationMode.LOGIN_PASSWORD.name() ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Liefert den Authentifikationsmodus für den Mailserver (eine von {@link AuthenticationMode}).
	 * @return authentication String, eine von {@link AuthenticationMode}.
	 */
	public String getAuthentication()
	{
		return authentication;
	}

	/**
	 * Setzt den Authentifikationsmodus für den Mailserver (eine von {@link AuthenticationMode}).
	 * @param authentication String, eine von {@link AuthenticationMode}.
	 */
	public void setAuthentication(String authentication) 
	{
		this.authentication = authentication;
	}

	/**
	 * No primitive accessor exists for this flag, so callers must handle null themselves.
	 */
	public Boolean getUseTLS()
	{
		return useTLS;
	}

	public void setUseTLS(Boolean useTLS)
	{
		this.useTLS = useTLS;
	}
	
	/**
	 * Tests only presence and length, so a port of "x" passes just like "25" because the value is
	 * never parsed. Sender name, account, password and authentication are not part of the check.
	 */
	public boolean hasMinimalValues()
	{
		if ( senderEmailAddress == null ||  senderEmailAddress.length() == 0 )
		{
			return false;
		}
		if ( smtpServerHost == null || smtpServerHost.length() == 0 )
		{
			return false;
		}
		if ( smtpServerPort == null || smtpServerPort.length() == 0 )
		{
			return false;
		}
		if ( smtpServerProtocol == null || smtpServerProtocol.length() == 0 )
		{
			return false;
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append( "[EmailConfiguration: [mandatory fields: " );	
		builder.append( "server=" );
		builder.append( smtpServerHost );
		builder.append( ", port=" );
		builder.append( smtpServerPort );
		builder.append( ", senderEmailAddress=" );
		builder.append( senderEmailAddress );
		builder.append( "], [optional fields: " );
		builder.append( "senderName=" );
		builder.append( senderName );
		builder.append( ", accountName=" );
		builder.append( accountName );
		builder.append( ", accountPassword=" );
		// The password itself is never printed: "secret" appears as lenght is 6, and a null
		// password prints as null.
		builder.append( accountPassword == null ? null : "lenght is " + accountPassword.length() );
		builder.append( ", debug=" );
		builder.append( debug );
		builder.append( ", useIndividualBounceAddresses=" );
		builder.append( useIndividualBounceAddresses );
		builder.append( ", authentication=" );
		builder.append( authentication );
		builder.append( ", useTLS=" );
		builder.append( useTLS );
		builder.append( "]]" );
		return builder.toString();
	}
}
