/*
 * Checks how ServiceRegistry finds a service: through class-path discovery, which gives back the
 * same instance on repeated calls and throws IllegalStateException for an interface with no
 * implementation, and through a context provider. The provider is only asked for interfaces that
 * extend ContextOverridable. Each test clears the provider afterwards.
 */
package de.dorrevia.mtext.tonic.utils.shared.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Implementations of a service interface are found through META-INF/services on the JVM.
 */
class ServiceRegistryTest {

    public interface Greeter {}

    /** Registered in META-INF/services of the tests. */
    public static class ClassPathGreeter implements Greeter {}

    /**
     * Extending ContextOverridable is what lets a context provider answer for this interface.
     */
    public interface Overridable extends ServiceRegistry.ContextOverridable {}

    public interface Unregistered {}

    private final ServiceRegistry mRegistry = ServiceRegistry.getInstance();

    @AfterEach
    void noProvider() {
        // Clears the provider so that the one set in a test does not reach later lookups made
        // through getInstance.
        mRegistry.setContextProvider(null);
    }

    @Test
    void serviceIsDiscoveredOnTheClassPath() {
        final Greeter lGreeter = mRegistry.getService(Greeter.class);
        assertInstanceOf(ClassPathGreeter.class, lGreeter);
        assertSame(lGreeter, mRegistry.getService(Greeter.class));
        assertThrows(IllegalStateException.class, () -> mRegistry.getService(Unregistered.class));
    }

    @Test
    void contextProviderAnswersOnlyOverridableInterfaces() {
        final Overridable lFromContext = new Overridable() {};
        mRegistry.setContextProvider(new ServiceRegistry.ContextProvider() {
            @Override
            public <T> T getContextInstance(final Class<T> pServiceInterfaceClass) {
                return pServiceInterfaceClass == Overridable.class ? pServiceInterfaceClass.cast(lFromContext)
                        : pServiceInterfaceClass.cast(new ClassPathGreeter());
            }
        });
        assertSame(lFromContext, mRegistry.getService(Overridable.class));
        // The provider hands back a new ClassPathGreeter on each call, so this only holds if
        // Greeter lookups skip the provider and use the discovered instance.
        assertSame(mRegistry.getService(Greeter.class), mRegistry.getService(Greeter.class));
    }
}
