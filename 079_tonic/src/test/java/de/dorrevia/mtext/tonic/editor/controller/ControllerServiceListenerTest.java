/*
 * Builds a Controller from real formatter objects and proxy stubs, then runs its asynchronous
 * resource loading executor with one promise that reports a loaded font metric while it runs. The
 * count of one run shows that a load arriving during a running chain does not start the chain
 * again.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.editor.controller.asynch.AsyncResourceLoadingExecutor;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.format.configuration.FormatterConfiguration;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationManager;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.LocalizedStrings;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class ControllerServiceListenerTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        // A boolean method answers false and any other method null; a stubbed method with a
        // non-boolean primitive return type would throw on the null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /** A font load that completes while a chain runs joins the chain and does not run it again. */
    @Test
    void loadDuringARunningChainDoesNotRunTheChainAgain() throws Exception {
        Controller controller = new Controller(
                new FormatterFactory(new FontMetricsManager(), new HyphenationManager(null)),
                new FormatterConfiguration(null), stub(Logger.class), stub(ActionManager.class),
                stub(ResourceLoader.class), null, stub(LocalizedStrings.class),
                stub(AutoCorrectionConfigProvider.class));
        AsyncResourceLoadingExecutor executor = controller.getAsynchExecutor();
        // A one-element array lets the lambda below increment the count.
        int[] runs = { 0 };
        // The executor is initialised, given its single promise and then executed, in that order.
        executor.init();
        executor.addPromise(() -> {
            runs[0]++;
            // The font load event is fired from inside the running promise, through the
            // controller's own service event listener, with null arguments.
            controller.createServiceEventListener().fontMetricLoaded(null, null);
        });
        executor.execute();

        assertEquals(1, runs[0]);
    }
}
