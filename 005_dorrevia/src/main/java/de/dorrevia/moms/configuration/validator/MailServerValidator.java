package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.MailServer;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validator which checks that the mails servers are valid meaning that:
 * <ul>
 * <li>The name and the hostname must be set</li>
 * <li>The server name is unique</li>
 * <li>The port has to be a valid integer between 0 and 65535</li>
 * <li>The protocol must have a valid value (smtp, imap, imaps)</li>
 * <li>For each valid port number an info message is generated</li>
 * <li>If the port is not defined an error message is generated.</li>
 * </ul>
 * </p>
 *
 */
class MailServerValidator {
	/**
	 * Attribute names passed to resolveNode so each message points at the XML attribute that
	 * caused it.
	 */
	private final static String XML_ATTR_NAME_SERVERID = "serverId";
	private final static String XML_ATTR_NAME_PORT = "port";
	private final static String XML_ATTR_NAME_PROTOCOL = "protocol";
	private final static String XML_ATTR_NAME_HOSTNAME = "hostName";

	MailServerValidator()
	{
	}

	/**
	 * Validates all mail servers in a list.
	 *
	 * @param invalidConfigurationInfos the list where errors are added
	 * @param mailServers the list of mail servers to validate
	 * @param nodeResolver the node resolver used to determine the nodes which
	 *        correspon to the invalid elements
	 */
	void validateMailServers(
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		List<MailServer> mailServers, NodeResolver nodeResolver)
	{
		// A null list yields no messages at all.
		if (mailServers == null) {
			return;
		}
		// Ids seen so far. The first server with an id is accepted, and each later server with the
		// same id adds its own duplicate error.
		Set<String> mailServerNames = new HashSet<String>();
		for (MailServer mailServer: mailServers) {
			// Runs before the duplicate check, so a server's own messages come before its
			// duplicate error.
			validateMailServer(invalidConfigurationInfos, mailServer, nodeResolver);
			// Missing or empty ids are already reported by validateMailServer. Skipping them here
			// keeps two servers without ids from also counting as duplicates.
			if (mailServer.getServerId() != null &&
				mailServer.getServerId().length() > 0)
			{
				// Matching is case sensitive, so "mx" and "MX" count as different ids.
				if (!mailServerNames.add(mailServer.getServerId())) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null, InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("MailServerValidator.duplicateServerName"),
							mailServer.getServerId()),
						nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_SERVERID)));
				}
			}
		}
	}

	/**
	 * Validates a single mail server.
	 *
	 * @param invalidConfigurationInfos the list where errors are added
	 * @param mailServer the mail server to validate
	 * @param nodeResolver the node resolver used to determine the nodes which
	 *        correspon to the invalid elements
	 */
	private void validateMailServer(
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		MailServer mailServer, NodeResolver nodeResolver)
	{
		// Only null or zero length is rejected; an id of spaces passes. The host name check below
		// follows the same rule.
		if (mailServer.getServerId() == null ||
			mailServer.getServerId().length() < 1)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MailServerValidator.invalidServerName"),
				nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_SERVERID)));
		}
		if (mailServer.getHostName() == null ||
			mailServer.getHostName().length() < 1)
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MailServerValidator.invalidHostName"),
				nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_HOSTNAME)));
		}
		// Without a port there is nothing to parse, so the range check and the INFO message are
		// skipped.
		if (mailServer.getPort() == null ||
			mailServer.getPort().equals(""))
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MailServerValidator.noPortDefined"),
				nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_PORT)));
		} else {
			String val = mailServer.getPort();
			// Used only in error messages. It shows "null" for a missing id or host.
			String server = new StringBuilder()
								.append("ID: ")
								.append(mailServer.getServerId())
								.append(", host: ")
								.append(mailServer.getHostName())
								.toString();
			int portNum = -1;
			try {
				// Accepts a leading sign: "+25" gives 25, and "-1" parses but fails the range
				// check. Surrounding spaces or values beyond int range throw, and get the same
				// message.
				portNum = Integer.parseInt(val);
				if (portNum < 0 || portNum > 65535) {
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("MailServerValidator.invalidPortNumber"),
							val, server),
						nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_PORT)));
				} else {
					// Valid ports add an INFO entry to the same collection, so callers must filter
					// by severity to find errors.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
						InvalidConfigurationInfo.Severity.INFO,
						"MailServer (ID: " + mailServer.getServerId() + ", host: " +
							mailServer.getHostName() + ") port: " + portNum,
						nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_PORT)));
				}
			} catch (NumberFormatException e) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("MailServerValidator.invalidPortNumber"),
						val, server),
					nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_PORT)));
			}
		}
		String protocol = mailServer.getProtocolOrDefault();
		// Case-insensitive, so "SMTP" and "Imaps" are accepted.
		if (!"smtp".equalsIgnoreCase(protocol) &&
			!"imap".equalsIgnoreCase(protocol) &&
			!"imaps".equalsIgnoreCase(protocol))
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MailServerValidator.invalidProtocol"),
				nodeResolver.resolveNode(mailServer, XML_ATTR_NAME_PROTOCOL)));
		}
	}
}
