/*
 * Tests how TopicConnectionFactoryProvider resolves names when the naming context holds the
 * factory only under java:jboss/exported. The provider's environment map selects a test
 * InitialContextFactory whose proxy Context records every looked-up name in LOOKUPS, returns
 * FACTORY for the exported name and throws NameNotFoundException for any other.
 */
package de.dorrevia.mtext.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.jms.TopicConnectionFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.Test;

class TopicConnectionFactoryProviderTest {

    /**
     * A proxy whose methods all return null; the test checks only its identity with assertSame.
     */
    static final TopicConnectionFactory FACTORY = (TopicConnectionFactory) Proxy.newProxyInstance(
            TopicConnectionFactory.class.getClassLoader(), new Class<?>[] {TopicConnectionFactory.class},
            (proxy, method, args) -> null);
    /**
     * Static because JNDI creates the context factory from its class name, so the list cannot be
     * passed in; it is cleared before the checks.
     */
    static final List<String> LOOKUPS = new ArrayList<>();

    /** Naming of an application server that exports the factory only under java:jboss/exported. */
    public static class ExportedOnlyNaming implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup")) {
                            LOOKUPS.add((String) args[0]);
                            if (args[0].equals("java:jboss/exported/jms/RemoteConnectionFactory")) {
                                return FACTORY;
                            }
                            throw new NameNotFoundException((String) args[0]);
                        }
                        // Calls other than lookup, such as closing the context, return null.
                        return null;
                    });
        }
    }

    @Test
    void retriesUnderExportedNamespaceOnlyForJmsNames() throws Exception {
        try (TopicConnectionFactoryProvider provider = new TopicConnectionFactoryProvider(
                Map.of(Context.INITIAL_CONTEXT_FACTORY, ExportedOnlyNaming.class.getName()))) {
            LOOKUPS.clear();
            assertSame(FACTORY, provider.provideConnectionFactory("java:/jms/RemoteConnectionFactory"));
            assertSame(FACTORY, provider.provideConnectionFactory("java:jms/RemoteConnectionFactory"));
            // Both java:/jms/ and java:jms/ names are tried as given first, then once more under
            // java:jboss/exported/jms/.
            assertEquals(List.of("java:/jms/RemoteConnectionFactory", "java:jboss/exported/jms/RemoteConnectionFactory",
                    "java:jms/RemoteConnectionFactory", "java:jboss/exported/jms/RemoteConnectionFactory"), LOOKUPS);

            // A name without the java: prefix gets no exported retry, which would have succeeded,
            // so the NameNotFoundException comes back wrapped in IllegalStateException.
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> provider.provideConnectionFactory("jms/RemoteConnectionFactory"));
            assertEquals(NameNotFoundException.class, e.getCause().getClass());
            assertThrows(IllegalStateException.class, () -> provider.provideConnectionFactory("java:/jms/Missing"));
        }
    }
}
