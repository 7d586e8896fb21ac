/*
 * Checks the mail server users of a configuration: each needs a user id and an email address,
 * account name and password must be given together, and user ids must be unique. The per-user
 * checks run first for each user, and then its id is tested against those already seen.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.MailServerUser;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MailServerUserValidator {

	private static final String XML_ATTR_NAME_USER_ID = "userId";
	private static final String XML_ATTR_NAME_EMAILADDRESS = "emailAddress";
	private static final String XML_ATTR_NAME_ACCOUNTNAME = "accountName";
	private static final String XML_ATTR_NAME_ACCOUNTPWD = "accountPwd";
	
	/**
	 * Returns with nothing recorded when the configuration has no mail server user list.
	 */
	public void validateMailServerUsers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Configuration configuration, NodeResolver nodeResolver) {
		List<MailServerUser> mailServerUsers = configuration.getMailServerUsers();
        if (mailServerUsers == null) {
            return;
        }

        Set<String> mailServerUserAliasnames = new HashSet<String>();

        for (MailServerUser mailServerUser : mailServerUsers) {
            validateMailServerUser(invalidConfigurationInfos, mailServerUser, nodeResolver);

            // A missing id has just been reported by the per-user check, so it is skipped instead
            // of counted as a duplicate.
            if (mailServerUser.getUserId() == null || mailServerUser.getUserId().length() < 1) {
                continue;
            }

            // Only repeats after the first are flagged, and the id fills the message placeholder.
            if (!mailServerUserAliasnames.add(mailServerUser.getUserId())) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                        InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                                .getString("MailServerUserValidator.duplicateUserAlias"), mailServerUser.getUserId()), nodeResolver
                                .resolveNode(mailServerUser, XML_ATTR_NAME_USER_ID)));
            }
        }
	}
	
	/**
	 * Each check is separate, so one user can collect several errors.
	 */
	private void validateMailServerUser(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            MailServerUser mailServerUser, NodeResolver nodeResolver) {
        if (mailServerUser.getUserId() == null || mailServerUser.getUserId().length() < 1) {
        	invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                InvalidConfigurationInfo.Severity.ERROR, Messages
                        .getString("MailServerUserValidator.missingAlias"), nodeResolver
                        .resolveNode(mailServerUser, XML_ATTR_NAME_USER_ID)));
        }
        if (mailServerUser.getEmailAddress() == null || mailServerUser.getEmailAddress().length() < 1) {
        	invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                InvalidConfigurationInfo.Severity.ERROR, Messages
                        .getString("MailServerUserValidator.missingEmailAddress"), nodeResolver
                        .resolveNode(mailServerUser, XML_ATTR_NAME_EMAILADDRESS)));
        }
        // Account name and password form a pair. A name that is empty while a password is set is
        // an error at accountName, and the reverse case below is an error at accountPwd; both
        // empty or both set pass. The attribute name fills the message placeholder, and the
        // six-argument constructor also receives it with true.
        if ((mailServerUser.getAccountName() == null || mailServerUser.getAccountName().length() < 1)
                && (mailServerUser.getAccountPwd() != null && mailServerUser.getAccountPwd().length() > 0)) {
        	invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("MailServerUserValidator.invalidAccountData"), XML_ATTR_NAME_ACCOUNTNAME), nodeResolver
                        .resolveNode(mailServerUser, XML_ATTR_NAME_ACCOUNTNAME), XML_ATTR_NAME_ACCOUNTNAME, true));
        }
        // For example, name bob with no password lands here and points at accountPwd.
        if ((mailServerUser.getAccountPwd() == null || mailServerUser.getAccountPwd().length() < 1)
                && (mailServerUser.getAccountName() != null && mailServerUser.getAccountName().length() > 0)) {
        	invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
                InvalidConfigurationInfo.Severity.ERROR, MessageFormat.format(Messages
                        .getString("MailServerUserValidator.invalidAccountData"), XML_ATTR_NAME_ACCOUNTPWD), nodeResolver
                        .resolveNode(mailServerUser, XML_ATTR_NAME_ACCOUNTPWD), XML_ATTR_NAME_ACCOUNTPWD, true));
        }
    }

}
