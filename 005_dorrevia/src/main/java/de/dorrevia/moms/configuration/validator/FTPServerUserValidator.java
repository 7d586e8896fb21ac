/*
 * Checks the FTP server users of a configuration: each needs a user name, and user ids must be
 * unique among those that are set. Errors go to the caller's collection through a
 * ConfigurationErrorAdder made for each user, which resolves that user's node for the given
 * attribute.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.upload.provider.FTPServerUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FTPServerUserValidator {

    private static final String FTP_SERVER_USER_ALIASNAME_DUPLICATED = "FtpServerUser.duplicateUserAlias";
    private static final String XML_ATTR_NAME_USER_ID = "userId";
    private static final String XML_ATTR_FTP_USER_NAME = "userName";
    private static final String XML_ATTR_FTP_USER_PW = "userPassword";
    private static final String FTP_USER_NAME_NF = "FTPServerUser.username.notFound";
    private static final String FTP_USER_PASSWORD_NF = "FTPServerUser.userpassword.notFound";
    private static final String FTP_PW_SET_NO_USER = "FTPServerUser.userpassword.set.but.no.user";
    
	/**
	 * A null user list returns with nothing recorded.
	 */
	public void validateFtpServerUsers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Configuration configuration, NodeResolver nodeResolver) {
		List<FTPServerUser> ftpServerUsers = configuration.getFtpServerUsers();
		if (ftpServerUsers == null) {
			return;
		}
		
		// Ids seen so far in this list, compared by exact String equality.
		Set<String> ftpServerUserAliasnames = new HashSet<String>();
		for (FTPServerUser ftServerUser : ftpServerUsers) {
			ConfigurationErrorAdder configurationErrorAdder = new ConfigurationErrorAdder(invalidConfigurationInfos, ftServerUser, nodeResolver);
			validateFTPServerUser(configurationErrorAdder);		
			// A null or empty userId raises no error in this class; such users are only left out
			// of the duplicate check.
			if (ftServerUser.getUserId() != null && ftServerUser.getUserId().length() > 0) {
				// The first user with an id passes, and each later one with the same id is flagged
				// with the unformatted duplicate message.
				if (!ftpServerUserAliasnames.add(ftServerUser.getUserId())) {
					configurationErrorAdder.addInvalidConfigurationError(FTP_SERVER_USER_ALIASNAME_DUPLICATED, XML_ATTR_NAME_USER_ID);
				}
			}
		}
	}
	
	/**
	 * Only the user name is checked here, at the userName attribute.
	 */
	private void validateFTPServerUser(ConfigurationErrorAdder configurationErrorAdder) {
		FTPServerUser ftpServerUser = configurationErrorAdder.getFtpServerUser();
		if (isFTPUserNotSet(ftpServerUser)) {
			configurationErrorAdder.addInvalidConfigurationError(FTP_USER_NAME_NF, XML_ATTR_FTP_USER_NAME);
		}
	}
	
	private boolean isFTPUserNotSet(FTPServerUser ftpServerUser) {
		// True for null or for an empty name; a name of one blank character counts as set.
		return ftpServerUser.getUserName() == null || ftpServerUser.getUserName().length() < 1;
	}
	
	private boolean isFTPUserPasswordSet(FTPServerUser ftpServerUser) {
		return !(ftpServerUser.getFtpuserPassword() == null || ftpServerUser.getFtpuserPassword().length() <= 1);
	}
	
    /**
     * Per-user helper; holding the user lets errors point at its node without passing it each
     * time.
     */
    private class ConfigurationErrorAdder {

        private Collection<InvalidConfigurationInfo> invalidConfigurationInfos;
        private FTPServerUser ftpUser;
        private NodeResolver nodeResolver;

        public ConfigurationErrorAdder(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
        		FTPServerUser ftpUser, NodeResolver nodeResolver) {
            this.invalidConfigurationInfos = invalidConfigurationInfos;
            this.ftpUser = ftpUser;
            this.nodeResolver = nodeResolver;
        }

        public FTPServerUser getFtpServerUser() {
            return ftpUser;
        }

        /**
         * Records an ERROR with the message looked up under the given key and the node for this
         * user's attribute.
         */
        private void addInvalidConfigurationError(String errorMessagePropertieName, String attributeName) {
        	invalidConfigurationInfos
        			.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
        					Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(this.ftpUser, attributeName)));
        }

        private void addInvalidConfigurationInfo(String errorMessagePropertieName, String attributeName) {
        	invalidConfigurationInfos
        			.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.INFO,
        					Messages.getString(errorMessagePropertieName), nodeResolver.resolveNode(this.ftpUser, attributeName)));
        }
    }
}
