/*
 * Wraps a stub ReceiverClient in LoggingReceiverClientDelegate and checks that a document pack
 * reaches the stub and its result comes back. The two declared InstantStack exceptions must pass
 * through as the same objects. An unchecked exception must come back wrapped in a
 * MomsServiceException with it as cause.
 */
package de.dorrevia.moms.receiver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.MtextResourceStoreState;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackConfigurationOutOfDateException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackQualifierConfiguration;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStarterException;
import de.dorrevia.moms.service.client.common.MomsServiceException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The receiver itself runs in the moms server; these tests hand the delegate a client that answers
 * or fails as the server would.
 */
class LoggingReceiverClientDelegateTest
{
    /**
     * Stub client: with a null failure it records the pack and answers with a result carrying the
     * pack's input id. Otherwise it throws the given failure from sendDocument, checked ones under
     * their declared types.
     */
    private static class Client implements ReceiverClient
    {
        private final Exception failure;
        /**
         * The pack last accepted by sendDocument, null until then; package visible so the test can
         * compare it by identity.
         */
        DocumentPack received;

        Client(Exception failure)
        {
            this.failure = failure;
        }

        @Override
        public long getInputId() throws MomsServiceException
        {
            // Fixed id, so the pack built from the delegate's getInputId carries 7 and the result
            // is expected to carry it back.
            return 7;
        }

        @Override
        public ReceiverResult sendDocument(DocumentPack documentPack, Map<String, Serializable> properties,
                MtextResourceStoreState state) throws InstantStackConfigurationOutOfDateException,
                InstantStackStarterException, MomsServiceException
        {
            if (failure instanceof InstantStackConfigurationOutOfDateException)
                throw (InstantStackConfigurationOutOfDateException) failure;
            if (failure instanceof InstantStackStarterException)
                throw (InstantStackStarterException) failure;
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            received = documentPack;
            return new ReceiverResult(documentPack.getInputId());
        }

        @Override
        public InstantStackQualifierConfiguration getInstantStackQualifierConfiguration(MtextResourceStoreState state)
        {
            // Hands the given state back inside the configuration, so the test can pass it on to
            // sendDocument.
            return new InstantStackQualifierConfiguration(null, state);
        }

        @Override
        public void close()
        {
        }
    }

    @Test
    void sendsTheDocumentPackThroughTheDelegate() throws Exception
    {
        Client client = new Client(null);
        MtextResourceStoreState state = new MtextResourceStoreState(new Date(1000));
        try (ReceiverClient receiver = new LoggingReceiverClientDelegate(client))
        {
            DocumentPack pack = new DocumentPack(receiver.getInputId(), new byte[] {1}, null, new byte[] {2}, "mfd", (byte) 10, "API", state);

            ReceiverResult result = receiver.sendDocument(pack, null,
                    receiver.getInstantStackQualifierConfiguration(state).getMtextResourceStoreState());

            assertEquals(7, result.getInputId());
            assertSame(pack, client.received);
        }
    }

    @Test
    void rethrowsDeclaredFailuresAndWrapsUncheckedOnes()
    {
        InstantStackConfigurationOutOfDateException outOfDate = new InstantStackConfigurationOutOfDateException(new MtextResourceStoreState(new Date()));
        InstantStackStarterException starter = new InstantStackStarterException("not started");
        IllegalStateException unchecked = new IllegalStateException("broken");
        // The stub throws before touching the pack, so an empty pack and null properties and state
        // do for the failure cases.
        DocumentPack pack = new DocumentPack(1L, new byte[0], new byte[0], "mfd");

        assertSame(outOfDate, assertThrows(InstantStackConfigurationOutOfDateException.class,
                () -> new LoggingReceiverClientDelegate(new Client(outOfDate)).sendDocument(pack, null, null)));
        assertSame(starter, assertThrows(InstantStackStarterException.class,
                () -> new LoggingReceiverClientDelegate(new Client(starter)).sendDocument(pack, null, null)));
        // The unchecked IllegalStateException is not rethrown as is: the test expects a
        // MomsServiceException whose cause is that very object.
        assertSame(unchecked, assertThrows(MomsServiceException.class,
                () -> new LoggingReceiverClientDelegate(new Client(unchecked)).sendDocument(pack, null, null)).getCause());
    }
}
