package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration node for sending mail. It holds the SMTP and mail store endpoints, the account,
 * the TLS, signing and encryption flags, and extra session properties. Serialization works only if
 * the map given to setSessionProperties is itself serializable.
 */
public class TransportConfiguration extends Node implements Serializable
{
    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Enumeration of possible authentication ways.
     */
    public enum AuthenticationMode
    {
        /**
         * The authentication field stores these names as plain strings. Renaming LOGIN_PASSWORD
         * changes which stored values turn authentication on.
         */
        NONE, LOGIN_PASSWORD
    }

    /**
     * The sender name.
     */
    private String senderName;

    /**
     * The sender address.
     */
    private String senderEmailAddress;

    /**
     * The account name.
     */
    private String accountName;

    /**
     * The account password.
     */
    private String accountPassword;

    /**
     * The SMTP server host.
     */
    private String smtpServerHost;

    /**
     * The SMTP server port.
     */
    private String smtpServerPort;

    /**
     * The SMTP server protocol.
     */
    private String smtpServerProtocol;

    /**
     * The id of the mail server.
     */
    private String mailServerId;

    /**
     * The id of the mail server user.
     */
    private String mailServerUserId;

    /**
     * Whether to run in debug.
     */
    private boolean debug;

    /**
     * Authentication mode (password or not).
     */
    private String authentication;

    /**
     * If TLS should be used explicitely.
     */
    private boolean useTLS;

    /**
     * If TLS should be enabled implicitely.
     */
    private boolean enableTLS;

    /**
     * The map with additional session properties.
     */
    private Map<String, String> sessionProperties;

    /**
     * The mail store server id.
     */
    private String mailStoreServerId;

    /**
     * The mail store server host.
     */
    private String mailStoreServerHost;

    /**
     * The mail store server port.
     */
    private String mailStoreServerPort;

    /**
     * The mail store server protocol.
     */
    private String mailStoreServerProtocol;

    /**
     * Whether to use a from address.
     */
    private boolean useFromAddress;

    /**
     * Whether to use an own envelope address.
     */
    private boolean useEnvelopeSenderAddress;

    /**
     * Whether to sign mails using the sender address.
     */
    private boolean signMails;

    /**
     * Whether to encrypt mails using all recipients address.
     */
    private boolean encryptMails;

    /**
     * The keystore wrapper class name.
     */
    private String keyStoreWrapperClassName;

    /**
     * The initial data defintion.
     */
    private String initialData;

    /**
     * Retrieve the sender name.
     * 
     * @return The sender name.
     */
    public String getSenderName()
    {
        return senderName;
    }

    /**
     * Set the sender name.
     * 
     * @param senderName The sender name.
     */
    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    /**
     * Retrieve the sender address.
     * 
     * @return The sender address.
     */
    public String getSenderEmailAddress()
    {
        return senderEmailAddress;
    }

    /**
     * Set the sender address.
     * 
     * @param senderEmailAddress The sender address.
     */
    public void setSenderEmailAddress(String senderEmailAddress)
    {
        this.senderEmailAddress = senderEmailAddress;
    }

    /**
     * Retrieve the account name.
     * 
     * @return The account name.
     */
    public String getAccountName()
    {
        return accountName;
    }

    /**
     * Set the account name.
     * 
     * @param accountName The account name.
     */
    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    /**
     * Retrieve the account password.
     * 
     * @return The account password.
     */
    public String getAccountPassword()
    {
        // Returns the password in cleartext. Only toString masks it.
        return accountPassword;
    }

    /**
     * Set the account password.
     * 
     * @param accountPassword The account password.
     */
    public void setAccountPassword(String accountPassword)
    {
        this.accountPassword = accountPassword;
    }

    /**
     * Retrieve the SMTP server host.
     * 
     * @return The SMTP server host.
     */
    public String getSmtpServerHost()
    {
        return smtpServerHost;
    }

    /**
     * Set the SMTP server host.
     * 
     * @param smtpServerHost The SMTP server host.
     */
    public void setSmtpServerHost(String smtpServerHost)
    {
        this.smtpServerHost = smtpServerHost;
    }

    /**
     * Retrieve the SMTP server port.
     * 
     * @return The SMTP server port.
     */
    public String getSmtpServerPort()
    {
        return smtpServerPort;
    }

    /**
     * Set the SMTP server port.
     * 
     * @param smtpServerPort The SMTP server port.
     */
    public void setSmtpServerPort(String smtpServerPort)
    {
        // The port is kept as text. hasMinimalValues checks only that it is non-empty, so a value
        // like "abc" passes and fails only where it is parsed.
        this.smtpServerPort = smtpServerPort;
    }

    /**
     * Retrieve the SMTP server protocol.
     * 
     * @return The SMTP server protocol.
     */
    public String getSmtpServerProtocol()
    {
        return smtpServerProtocol;
    }

    /**
     * Set the SMTP server protocol.
     * 
     * @param smtpServerProtocol The SMTP server protocol.
     */
    public void setSmtpServerProtocol(String smtpServerProtocol)
    {
        this.smtpServerProtocol = smtpServerProtocol;
    }

    /**
     * Retrieve the mail server id.
     * 
     * @return The mail server id.
     */
    public String getMailServerId()
    {
        return mailServerId;
    }

    /**
     * Set the mail server id.
     *
     * @param mailServerId The mail server id.
     */
    public void setMailServerId(String mailServerId)
    {
        this.mailServerId = mailServerId;
    }

    /**
     * Retrieve the mail user id.
     *
     * @return The mail user id.
     */
    public String getMailServerUserId()
    {
        return mailServerUserId;
    }

    /**
     * Set the mail user id.
     *
     * @param mailServerUserId The mail user id.
     */
    public void setMailServerUserId(String mailServerUserId)
    {
        this.mailServerUserId = mailServerUserId;
    }

    /**
     * Retrieve the mail store server id.
     * 
     * @return The mail store server id.
     */
    public String getMailStoreServerId()
    {
        return mailStoreServerId;
    }

    /**
     * Set the mail store server id.
     *
     * @param mailStoreServerId The mail store server id.
     */
    public void setMailStoreServerId(String mailStoreServerId)
    {
        this.mailStoreServerId = mailStoreServerId;
    }

    /**
     * Retrieve the mail store server host.
     * 
     * @return The mail store server host.
     */
    public String getMailStoreServerHost()
    {
        return mailStoreServerHost;
    }

    /**
     * Set the mail store server host.
     * 
     * @param mailStoreServerHost The mail store server host.
     */
    public void setMailStoreServerHost(String mailStoreServerHost)
    {
        this.mailStoreServerHost = mailStoreServerHost;
    }

    /**
     * Retrieve the mail store server port.
     * 
     * @return The mail store server port.
     */
    public String getMailStoreServerPort()
    {
        return mailStoreServerPort;
    }

    /**
     * Set the mail store server port.
     * 
     * @param mailStoreServerPort The mail store server port.
     */
    public void setMailStoreServerPort(String mailStoreServerPort)
    {
        this.mailStoreServerPort = mailStoreServerPort;
    }

    /**
     * Retrieve the mail store server protocol.
     * 
     * @return The mail store server protocol.
     */
    public String getMailStoreServerProtocol()
    {
        return mailStoreServerProtocol;
    }

    /**
     * Set the mail store server protocol.
     * 
     * @param mailStoreServerProtocol The mail store server protocol.
     */
    public void setMailStoreServerProtocol(String mailStoreServerProtocol)
    {
        this.mailStoreServerProtocol = mailStoreServerProtocol;
    }

    /**
     * Retrieve the debug flag.
     * 
     * @return True if in debug mode; false otherwise.
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Set the debug flag.
     * 
     * @param debug True if in debug; false otherwise.
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Retrieve whether to use a from address.
     *
     * @return True to use a from address.
     */
    public boolean isUseFromAddress()
    {
        return useFromAddress;
    }

    /**
     * Set whether to use a from address.
     *
     * @param useFromAddress True to use a from address.
     */
    public void setUseFromAddress(boolean useFromAddress)
    {
        this.useFromAddress = useFromAddress;
    }

    /**
     * Retrieve whether to have an own envelope sender address.
     *
     * @return True to whether to have an own envelope sender address.
     */
    public boolean isUseEnvelopeSenderAddress()
    {
        return useEnvelopeSenderAddress;
    }

    /**
     * Set whether to have an own envelope address.
     *
     * @param useEnvelopeSenderAddress True to have an own envelope sender address.
     */
    public void setUseEnvelopeSenderAddress(boolean useEnvelopeSenderAddress)
    {
        this.useEnvelopeSenderAddress = useEnvelopeSenderAddress;
    }

    /**
     * Retrieve whether the user has to authenticate.
     * 
     * @return True if login/password authentication is configured; false otherwise.
     */
    public boolean isAuthenticateUser()
    {
        // The match is exact and case-sensitive. Null, "NONE", "login_password" or any other text
        // all mean no authentication.
        if ((null != authentication) && (authentication.equals(AuthenticationMode.LOGIN_PASSWORD.name())))
        {
            return true;
        }

        return false;
    }

    /**
     * Retrieve the authentication string.
     * 
     * @return The authentication string.
     */
    public String getAuthentication()
    {
        return authentication;
    }

    /**
     * Set the authentication string.
     * 
     * @param authentication The authentication string.
     */
    public void setAuthentication(String authentication)
    {
        // Any string is accepted here. Only the exact name LOGIN_PASSWORD makes isAuthenticateUser
        // return true.
        this.authentication = authentication;
    }

    /**
     * Retrieve whether to use TLS
     * 
     * @return The TLS flag.
     */
    public boolean isUseTLS()
    {
        return useTLS;
    }

    /**
     * Set the use TLS flag.
     * 
     * @param useTLS The use TLS flag.
     */
    public void setUseTLS(boolean useTLS)
    {
        this.useTLS = useTLS;
    }

    /**
     * Retrieve whether to enable TLS.
     * 
     * @return The enable TLS flag.
     */
    public boolean isEnableTLS()
    {
        return enableTLS;
    }

    /**
     * Set the enable TLS flag.
     *
     * @param enableTLS The enable TLS flag.
     */
    public void setEnableTLS(boolean enableTLS)
    {
        this.enableTLS = enableTLS;
    }

    /**
     * Retrieve the mail sign flag.
     * 
     * @return The mail sign flag.
     */
    public boolean isSignMails()
    {
        return signMails;
    }

    /**
     * Set the sign mail flag.
     * 
     * @param signMails The sign mails flag.
     */
    public void setSignMails(boolean signMails)
    {
        this.signMails = signMails;
    }

    /**
     * Retrieve the mail encrypt flag.
     * 
     * @return The mail encrypt flag.
     */
    public boolean isEncryptMails()
    {
        return encryptMails;
    }

    /**
     * Set the encrypt mail flag.
     * 
     * @param encryptMails The encrypt mails flag.
     */
    public void setEncryptMails(boolean encryptMails)
    {
        this.encryptMails = encryptMails;
    }

    /**
     * Retrieve the key store wrapper class name.
     * 
     * @return The key store wrapper class name.
     */
    public String getKeyStoreWrapperClassName()
    {
        return keyStoreWrapperClassName;
    }

    /**
     * Set the key store wrapper class name.
     * 
     * @param keyStoreWrapperClassName The key store wrapper class name.
     */
    public void setKeyStoreWrapperClassName(String keyStoreWrapperClassName)
    {
        this.keyStoreWrapperClassName = keyStoreWrapperClassName;
    }

    /**
     * Retrieve the initial data definition of the key store.
     * 
     * @return The initial data definition.
     */
    public String getInitialData()
    {
        return initialData;
    }

    /**
     * Set the initial data definition of the key store.
     * 
     * @param initialData The initial data definition.
     */
    public void setInitialData(String initialData)
    {
        this.initialData = initialData;
    }

    /**
     * Retrieve the session properties.
     * 
     * @return The session properties.
     */
    public Map<String, String> getSessionProperties()
    {
        return sessionProperties;
    }

    /**
     * Set the session properties.
     * 
     * @param sessionProperties The session properties.
     */
    public void setSessionProperties(Map<String, String> sessionProperties)
    {
        // The map is stored by reference, not copied. Later changes by the caller are visible
        // through getSessionProperties.
        this.sessionProperties = sessionProperties;
    }

    /**
     * Check, whether this transport configuration has at least all mandatory data set.
     * 
     * @return True if all mandatory attributes have proper values; false otherwise.
     */
    public boolean hasMinimalValues()
    {
        // Does not have from address or a real sender address?
        if (((null == senderEmailAddress) || (senderEmailAddress.length() == 0)) && !useFromAddress)
        {
            // The sender address may be null or empty only when useFromAddress is set. For
            // example, an empty address with useFromAddress false fails here, while an empty
            // address with useFromAddress true passes.
            return false;
        }

        // Does not have a smtp server host?
        if ((null == smtpServerHost) || (smtpServerHost.length() == 0))
        {
            // These checks test only for null and zero length. A host of " " counts as set.
            return false;
        }

        // Does not have a smtp server port?
        if ((null == smtpServerPort) || (smtpServerPort.length() == 0))
        {
            return false;
        }

        // Does not have a smtp server protocol?
        if ((null == smtpServerProtocol) || (smtpServerProtocol.length() == 0))
        {
            // Account name, password and mail store settings are never checked here, even when
            // authentication is LOGIN_PASSWORD.
            return false;
        }

        // All minimal attributes are set.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Null fields appear as "null" because StringBuilder.append prints them that way.
        StringBuilder builder = new StringBuilder();
        builder.append("[TransportConfiguration: ");
        builder.append("server=").append(smtpServerHost);
        builder.append(", port=").append(smtpServerPort);
        builder.append(", protocol=").append(smtpServerProtocol);

        // Append mail store server infos.
        String storeServer = mailStoreServerHost;
        // StringUtils.isEmpty treats null and "" alike. Each mail store entry appears only when it
        // has text, so the output length varies.
        if (!StringUtils.isEmpty(storeServer))
        {
            builder.append(", store server=").append(storeServer);
        }
        storeServer = mailStoreServerPort;
        if (!StringUtils.isEmpty(storeServer))
        {
            builder.append(", store server port=").append(storeServer);
        }
        storeServer = mailStoreServerProtocol;
        if (!StringUtils.isEmpty(storeServer))
        {
            builder.append(", store server=").append(storeServer);
        }

        builder.append(", senderEmailAddress=").append(senderEmailAddress);
        builder.append(", senderName=").append(senderName);
        builder.append(", accountName=").append(accountName);

        // Append password without cleartext.
        builder.append(", accountPassword=");
        // Only the length is shown, never the text. A password "secret" prints as "lenght is 6",
        // and null prints as "null".
        builder.append(accountPassword == null ? null : "lenght is " + accountPassword.length());

        builder.append(", debug=");
        builder.append(debug);
        builder.append(", useFromAddress=").append(useFromAddress);
        builder.append(", authentication=").append(authentication);
        builder.append(", useTLS=").append(useTLS);
        builder.append(", signMails=").append(signMails);
        builder.append(", encryptMails=").append(encryptMails);
        builder.append(", keyStoreWrapperClassName=").append(keyStoreWrapperClassName);
        // initialData is printed in full. Long key store definitions make this string long.
        builder.append(", initialData=").append(initialData);
        builder.append("]");
        return builder.toString();
    }
}
