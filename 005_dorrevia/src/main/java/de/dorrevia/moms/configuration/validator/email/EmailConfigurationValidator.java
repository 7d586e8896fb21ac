/*
 * Checks an email configuration against the mail servers and mail server users of a whole
 * configuration, and copies the matching server's host, port and protocol and the matching user's
 * sender and account data into the email configuration. validateConfiguration stores the passed
 * configuration in a field and then runs the server lookup before the user lookup. Each lookup
 * reports problems as ERROR entries added to the caller's collection instead of throwing. The two
 * lookups are independent, so a missing server id still lets the user lookup run and add its own
 * errors.
 */
package de.dorrevia.moms.configuration.validator.email;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.MailServer;
import de.dorrevia.moms.configuration.model.MailServerUser;
import de.dorrevia.moms.configuration.model.email.EmailConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;

public class EmailConfigurationValidator {

    private static final String XML_ATTR_NAME_MAILSERVER = "mailServer";
    
    private static final String XML_ATTR_NAME_MAILSERVER_USER = "mailServerUser";
    
    /**
     * Set by validateConfiguration before either helper runs and read by both, so the helpers
     * depend on that call order; it keeps the last configuration passed to this instance.
     */
    private Configuration configuration;
    
    
    /**
     * The parameterValidator argument is accepted but not passed on to either helper; all results
     * go into emailConfiguration and invalidConfigurationInfos.
     */
    public void validateConfiguration(EmailConfiguration emailConfiguration, NodeResolver nodeResolver, ParameterValidator parameterValidator, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo, Configuration _configuration) {
        // Without a configuration nothing can be looked up, so a single error anchored at the
        // email configuration node is recorded and neither lookup runs.
        if(_configuration == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, "No configuration object passed.", nodeResolver.resolveNode(emailConfiguration)));
            return;
        }
        configuration = _configuration;
        
        //Mail server id
        setDefaultMailServerData(emailConfiguration, nodeResolver, invalidConfigurationInfos, parentInfo);

        //Mail server user id
        setDefaultMailServerUserData(emailConfiguration, nodeResolver, invalidConfigurationInfos, parentInfo);
    }
    
    /**
     * Finds the first server whose id equals the configured id exactly (case-sensitive) and copies
     * its host, port and protocol, or its default protocol. For example, id "smtp1" against
     * servers "smtp0" and "smtp1" takes the second server's data; with no match, the invalidID
     * message is formatted with the id.
     */
    private void setDefaultMailServerData(EmailConfiguration emailConfiguration, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo) {
        // A null or empty id yields an error that also carries the attribute name and the flag
        // true, and no lookup is tried.
        if(emailConfiguration.getMailServerId() == null || emailConfiguration.getMailServerId().length() == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("EmailConfigurationValidator.MailServer.noIdDefined"), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER), XML_ATTR_NAME_MAILSERVER, true)); //$NON-NLS-1$
            return;
        }
        
        if(configuration == null) {
            return;
        }
        
        List<MailServer> mailServers = configuration.getMailServers();
        // Only a null list gives the noMailServersDefined error; an empty list skips the loop and
        // ends in the invalidID error below.
        if(mailServers == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("EmailConfigurationValidator.noMailServersDefined"), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER))); //$NON-NLS-1$
            return;
        }
        
        String mailServerId = emailConfiguration.getMailServerId();
        for(MailServer mailServer : mailServers) {
            // equals is called on the configured id, which is known to be non-empty here, so a
            // server with a null id simply does not match.
            if(mailServerId.equals(mailServer.getServerId())) {
                emailConfiguration.setSmtpServerHost(mailServer.getHostName());
                emailConfiguration.setSmtpServerPort(mailServer.getPort());
                emailConfiguration.setSmtpServerProtocol(mailServer.getProtocolOrDefault());
                return;
            }
        }
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("EmailConfigurationValidator.MailServer.invalidID"), mailServerId), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER))); //$NON-NLS-1$		
    }
    
    
    /**
     * Resolves the user id against the configuration's users in the same way as the server lookup,
     * then, if authentication is required, checks that the copied account name and password are
     * present.
     */
    private void setDefaultMailServerUserData(EmailConfiguration emailConfiguration, NodeResolver nodeResolver, Collection<InvalidConfigurationInfo> invalidConfigurationInfos, String parentInfo) {
        if(emailConfiguration.getMailServerUserId() == null || emailConfiguration.getMailServerUserId().length() == 0) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, Messages.getString("EmailConfigurationValidator.MailServerUser.noUserIdDefined"), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER_USER), XML_ATTR_NAME_MAILSERVER_USER, true)); //$NON-NLS-1$
            return;
        }
        
        List<MailServerUser> mailServerUsers = configuration.getMailServerUsers();
        
        String defaultMailServerUser = emailConfiguration.getMailServerUserId(); 
        for (MailServerUser msu : mailServerUsers) {
            if(defaultMailServerUser.equals(msu.getUserId())) {
                // All four values are copied before the authentication checks, so they stay set on
                // the email configuration even when those checks add errors.
                emailConfiguration.setSenderEmailAddress(msu.getEmailAddress());
                emailConfiguration.setSenderName(msu.getName());
                emailConfiguration.setAccountName(msu.getAccountName());
                emailConfiguration.setAccountPassword(msu.getAccountPwd());
                // The two checks are separate, so a user with neither account name nor password
                // produces two errors.
                if(emailConfiguration.isAuthenticateUser()) {
                    if(emailConfiguration.getAccountName() == null || emailConfiguration.getAccountName().length() == 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("EmailConfigurationValidator.MailServerUser.noAccountNameDefined"), msu.getUserId()), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER_USER))); //$NON-NLS-1$
                    }
                    if(emailConfiguration.getAccountPassword() == null || emailConfiguration.getAccountPassword().length() == 0) {
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("EmailConfigurationValidator.MailServerUser.noAccountPwdDefined"), msu.getUserId()), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER_USER))); //$NON-NLS-1$
                    }
                }
                // Only the first matching user is used; later users with the same id are ignored.
                return;
            }
        }
        // Reached only when no user id matched; the message is formatted with the configured user
        // id.
        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo, Severity.ERROR, MessageFormat.format(Messages.getString("EmailConfigurationValidator.MailServerUser.invalidUserId"), emailConfiguration.getMailServerUserId()), nodeResolver.resolveNode(emailConfiguration, XML_ATTR_NAME_MAILSERVER_USER))); //$NON-NLS-1$
    }
}
