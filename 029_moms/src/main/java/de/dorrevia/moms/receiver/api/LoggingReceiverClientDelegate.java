/*
 * Wraps another ReceiverClient, forwards each call to it unchanged, and logs failures at ERROR on
 * the "MOMS.SERVER.RECEIVER" logger before throwing them on. Each throw uses whatever
 * ExceptionLogger.logException returns. Runtime exceptions are wrapped in MomsServiceException, so
 * callers see only the checked types that Receiver declares, while Errors are logged and thrown
 * again. The out-of-date configuration exception passes through unlogged, and close is forwarded
 * with no try block.
 */
package de.dorrevia.moms.receiver.api;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.MtextResourceStoreState;
import de.dorrevia.moms.logging.ExceptionLogger;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackConfigurationOutOfDateException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackQualifierConfiguration;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStarterException;
import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.io.Serializable;
import java.util.Map;

public class LoggingReceiverClientDelegate implements ReceiverClient {

    private static final Log LOGGER = LogFactory.getLog("MOMS.SERVER.RECEIVER");

    /**
     * Set once by the constructor and not checked for null.
     */
    private ReceiverClient delegate;

    public LoggingReceiverClientDelegate(final ReceiverClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public long getInputId() throws MomsServiceException {
        try {
            return this.delegate.getInputId();
        } catch (MomsServiceException e) {
            // Service failures are logged with the three-argument call, unlike the instant-stack
            // and not-ready failures in sendDocument.
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        } catch (RuntimeException e) {
            // A runtime exception is wrapped here, so callers must handle only the declared
            // MomsServiceException.
            throw ExceptionLogger.logException(new MomsServiceException(e), LOGGER, Level.ERROR);
        } catch (Error e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        }
    }

    @Override
    public ReceiverResult sendDocument(DocumentPack documentPack, Map<String, Serializable> properties,
            MtextResourceStoreState instantStackConfigurationMtextResourceStoreState)
            throws InstantStackConfigurationOutOfDateException, InstantStackException, InstantStackStarterException,
            ServerNotReadyException, MomsServiceException {
        try {
            return this.delegate.sendDocument(documentPack, properties, instantStackConfigurationMtextResourceStoreState);
        } catch (InstantStackConfigurationOutOfDateException e) {
            throw e;
        } catch (InstantStackException e) {
            // These three exception types are logged with an extra false argument, which the
            // MomsServiceException branch below does not pass.
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR, false);
        } catch (InstantStackStarterException e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR, false);
        } catch (ServerNotReadyException e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR, false);
        } catch (MomsServiceException e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are turned into the declared service exception before
            // logging, e.g. a NullPointerException from the delegate reaches the caller as a
            // MomsServiceException.
            throw ExceptionLogger.logException(new MomsServiceException(e), LOGGER, Level.ERROR);
        } catch (Error e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        }
    }

    @Override
    public InstantStackQualifierConfiguration getInstantStackQualifierConfiguration(
            MtextResourceStoreState mtextResourceStoreState) throws ServerNotReadyException, MomsServiceException {
        try {
            return this.delegate.getInstantStackQualifierConfiguration(mtextResourceStoreState);
        } catch (ServerNotReadyException e) {
            // Same split as in sendDocument: not-ready is logged with the false argument and other
            // service failures without it.
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR, false);
        } catch (MomsServiceException e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        } catch (RuntimeException e) {
            throw ExceptionLogger.logException(new MomsServiceException(e), LOGGER, Level.ERROR);
        } catch (Error e) {
            throw ExceptionLogger.logException(e, LOGGER, Level.ERROR);
        }
    }

}
