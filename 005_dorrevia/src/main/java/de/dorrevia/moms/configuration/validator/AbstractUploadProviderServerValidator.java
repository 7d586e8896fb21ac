/*
 * Checks a list of upload-provider server entries and records each problem as an ERROR
 * InvalidConfigurationInfo in the caller's collection, so checking goes on past the first fault.
 * Each entry gets the per-server checks first, and then its server id must be set and unique
 * within the list. Every message key is the caller's prefix joined to one of the suffix constants.
 * Each error carries the node that nodeResolver finds for the faulty attribute. Subclasses
 * override the per-server method to add their own checks.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.upload.provider.AbstractUploadProviderServer;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AbstractUploadProviderServerValidator {
    /**
     * Key suffixes are appended to serverTypePrefix, so the prefix FtpServer with this one looks
     * up FtpServer.serverId.is.duplicated.
     */
    private static final String DUPLICATED_SERVER_NAME = ".serverId.is.duplicated";
    private static final String XML_ATTR_SERVER_ID = "serverId";
    private static final String XML_ATTR_NAME_PORT = "port";
    private static final String XML_ATTR_NAME_PROXY_PORT = "proxyPort";
    private static final String XML_ATTR_NAME_HOSTNAME = "hostName";
    private static final String SERVER_ID_NOT_SET = ".serverId.notSet";
    private static final String HOSTNAME_NOT_FOUND = ".hostName.nf";
    private static final String PORT_NOT_FOUND = ".port.noPortDefined";
    private static final String PORT_OUT_OF_RANGE = ".port.invalidPortNumber";
    private static final String PROXY_PORT_NOT_FOUND = ".proxyPort.noPortDefined";
    private static final String PROXY_PORT_OUT_OF_RANGE = ".proxyPort.invalidPortNumber";
    /**
     * Both bounds are inclusive: 0 and 65535 pass, while -1 and 65536 are reported as out of
     * range.
     */
    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;

    protected  <T extends AbstractUploadProviderServer> void validateAbstractUploadProviderServers(List<T> servers,
            Collection<InvalidConfigurationInfo> invalidConfigurationInfos, NodeResolver nodeResolver,
            String serverTypePrefix) {
        // A null list means no servers are given and yields no errors.
        if (servers == null) {
            return;
        }

        Set<String> sftpServerNames = new HashSet<>();

        for (AbstractUploadProviderServer server : servers) {
            validateAbstractUploadProviderServer(invalidConfigurationInfos, server, nodeResolver, serverTypePrefix);

            // A null or empty id is reported as not set and never enters the set, so two servers
            // without ids give two not-set errors rather than a duplicate.
            if (server.getServerId() == null || server.getServerId().length() <= 0) {
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                                Messages.getString(serverTypePrefix + SERVER_ID_NOT_SET),
                                nodeResolver.resolveNode(server, XML_ATTR_SERVER_ID)));
            } else if (!sftpServerNames.add(server.getServerId())) {
                // Set.add returns false when the id was already seen: for ids A, B, A only the
                // third server is flagged, and the id fills the message's first placeholder.
                invalidConfigurationInfos
                        .add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString(serverTypePrefix + DUPLICATED_SERVER_NAME),
                                        server.getServerId()),
                                nodeResolver.resolveNode(server, XML_ATTR_SERVER_ID)));
            }
        }
    }

    protected void validateAbstractUploadProviderServer(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            AbstractUploadProviderServer server, NodeResolver nodeResolver, String serverTypePrefix) {
        if (server.getHostName() == null || server.getHostName().isEmpty()) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString(serverTypePrefix + HOSTNAME_NOT_FOUND),
                    nodeResolver.resolveNode(server, XML_ATTR_NAME_HOSTNAME)));
        }

        // A missing port and an out-of-range port exclude each other. Port 70000 skips the null
        // branch and fails the range test because it exceeds 65535; the message then gets the
        // port, 0 and 65535 as its arguments.
        if (server.getPort() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString(serverTypePrefix + PORT_NOT_FOUND),
                    nodeResolver.resolveNode(server, XML_ATTR_NAME_PORT)));
        } else if (server.getPort() < MIN_PORT || server.getPort() > MAX_PORT) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString(serverTypePrefix + PORT_OUT_OF_RANGE), server.getPort(),
                            MIN_PORT, MAX_PORT),
                    nodeResolver.resolveNode(server, XML_ATTR_NAME_PORT)));
        }

        // The proxy port is only looked at when a non-empty proxy host is set, so a proxy port
        // given without a host is not checked, even if it is out of range.
        if (server.getProxyHost() != null && !server.getProxyHost().isEmpty()) {
            if (server.getProxyPort() == null) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString(serverTypePrefix + PROXY_PORT_NOT_FOUND),
                        nodeResolver.resolveNode(server, XML_ATTR_NAME_PROXY_PORT)));
            } else if (server.getProxyPort() < MIN_PORT || server.getProxyPort() > MAX_PORT) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString(serverTypePrefix + PROXY_PORT_OUT_OF_RANGE),
                                server.getProxyPort(), MIN_PORT, MAX_PORT),
                        nodeResolver.resolveNode(server, XML_ATTR_NAME_PROXY_PORT)));
            }
        }
    }
}
