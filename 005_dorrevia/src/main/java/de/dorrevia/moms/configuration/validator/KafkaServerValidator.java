/*
 * Validates Kafka server entries. Each needs server URLs, and its producer property names must be
 * set and unique within that server; server ids must be set and unique across the list. One
 * generic helper does both name checks, taking a getter for the name and the attribute that also
 * forms the message key.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.KafkaProducerConfigProperty;
import de.dorrevia.moms.configuration.model.KafkaServer;
import de.dorrevia.moms.configuration.model.Node;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class KafkaServerValidator {
    private static final String SERVER_URLS_NOT_FOUND = "KafkaServer.serverURLs.notFound";

    private static final String XML_ATTR_SERVER_URLS = "serverURLs";

    private static final String XML_ATTR_SERVER_ID = "serverId";

    private static final String XML_ATTR_PROPERTY_NAME = "name";

    public void validateKafkaServers(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, List<KafkaServer> servers,
            NodeResolver nodeResolver) {
        if (servers == null)
            return;

        // All per-server checks run first, so their errors come before any server-id error in the
        // collection.
        servers.forEach(server -> validateServer(invalidConfigurationInfos, server, nodeResolver));
        checkNames(servers, KafkaServer::getServerId, invalidConfigurationInfos, nodeResolver, XML_ATTR_SERVER_ID);
    }

    private void validateServer(Collection<InvalidConfigurationInfo> invalidConfigurationInfos, KafkaServer server,
            NodeResolver nodeResolver) {
        if (server.getServerURLs() == null || server.getServerURLs().isEmpty())
            invalidConfigurationInfos
                    .add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, Messages
                            .getString(SERVER_URLS_NOT_FOUND), nodeResolver.resolveNode(server, XML_ATTR_SERVER_URLS)));
        // Property names are only compared within this server; the same name on two servers is
        // allowed.
        checkNames(server.getProducerProperties(), KafkaProducerConfigProperty::getName, invalidConfigurationInfos, nodeResolver,
                XML_ATTR_PROPERTY_NAME);
    }

    private <T extends Node> void checkNames(List<T> nodes, Function<T, String> getName,
            Collection<InvalidConfigurationInfo> ici, NodeResolver nodeResolver, String attr) {
        // A null list yields nothing, which also covers a server without producer properties.
        if (nodes == null)
            return;

        Set<String> names = new HashSet<>();
        for (T node : nodes) {
            String name = getName.apply(node);

            // Keys are built from attr, so serverId gives KafkaServer.serverId.notSet. Empty names
            // are never stored, and for names A, A, A the second and third each get a duplicate
            // error.
            if (name == null || name.isEmpty())
                ici.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, Messages
                        .getString("KafkaServer." + attr + ".notSet"), nodeResolver.resolveNode(node, attr)));
            else if (names.contains(name))
                ici.add(new InvalidConfigurationInfo(null, InvalidConfigurationInfo.Severity.ERROR, MessageFormat
                        .format(Messages.getString("KafkaServer." + attr + ".duplicated"), name), nodeResolver.resolveNode(node,
                        attr)));
            else
                names.add(name);
        }
    }

}
