/*
 * Sets the terms for sending documents to a receiver. A caller gets an input id, sends a
 * DocumentPack together with a property map and the store state of its instant-stack
 * configuration, and can ask for the qualifier configuration that belongs to a given store state.
 * The checked exceptions tell apart an out-of-date configuration, instant-stack failures, a server
 * that is not ready, and other service errors.
 */
package de.dorrevia.moms.receiver.api;

import de.dorrevia.moms.MtextResourceStoreState;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackConfigurationOutOfDateException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackQualifierConfiguration;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStarterException;
import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.io.Serializable;
import java.util.Map;

public interface Receiver {
    
    /**
     * Short key names for entries in the properties map given to sendDocument.
     */
    public static final String PROP_CHECK_EXISTING_SPLITDOCS = "ces";

    public static final String PROP_INSTANT_STACK_START_PARAMETERS = "issp";

    /**
     * Shares its string with DocumentPack.KEY_CONFIDENTIALITY_LEVEL, so both use the same name for
     * the level.
     */
    public static final String PROP_CONFIDENTIALITY = DocumentPack.KEY_CONFIDENTIALITY_LEVEL;

    long getInputId() throws MomsServiceException;

    ReceiverResult sendDocument(DocumentPack documentPack, Map<String, Serializable> properties,
            MtextResourceStoreState instantStackConfigurationMtextResourceStoreState)
            throws InstantStackConfigurationOutOfDateException, InstantStackException, InstantStackStarterException,
            ServerNotReadyException, MomsServiceException;

    InstantStackQualifierConfiguration getInstantStackQualifierConfiguration(
            MtextResourceStoreState mtextResourceStoreState) throws ServerNotReadyException, MomsServiceException;
}
