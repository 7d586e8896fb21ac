/*
 * Adapts the shared upload-provider checks to FTP servers. The list is validated under the
 * FtpServer key prefix, and the per-server override adds a passive-mode check after the shared
 * ones.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.upload.provider.AbstractUploadProviderServer;
import de.dorrevia.moms.configuration.model.upload.provider.FtpServer;

import java.util.Collection;

public class FtpServerValidator extends AbstractUploadProviderServerValidator {
    private static final String XML_ATTR_PASSIVE_MODE = "passiveMode";
    private static final String PASSIVE_MODE_NOTSET = ".passiveMode.notSet";

    void validateFTPServers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Configuration config,
            NodeResolver nodeResolver) {
        validateAbstractUploadProviderServers(config.getFtpServers(), invalidConfigurationInfos, nodeResolver, "FtpServer");
    }

    @Override
    protected void validateAbstractUploadProviderServer(Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
            AbstractUploadProviderServer server, NodeResolver nodeResolver, String serverTypePrefix) {
        super.validateAbstractUploadProviderServer(invalidConfigurationInfos, server, nodeResolver, serverTypePrefix);
        // The cast throws ClassCastException for any server that is not an FtpServer, so this
        // override only suits lists of FTP servers.
        FtpServer ftpServer = (FtpServer) server;

        // A null value means the flag was not given; false is a valid setting. The key resolves to
        // FtpServer.passiveMode.notSet.
        if (ftpServer.isPassiveMode() == null) {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR,
                    Messages.getString(serverTypePrefix + PASSIVE_MODE_NOTSET),
                    nodeResolver.resolveNode(server, XML_ATTR_PASSIVE_MODE)));
        }
    }
}
