package de.dorrevia.metrics.api;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The metrics implementation is found on the class path and handed to every caller.
 */
class MetricsProviderTest {

    /** A provider registered in META-INF/services of the tests. */
    public static class ClassPathMetrics extends EmptyMetricsImpl {
    }

    @Test
    void providerFromClassPathIsUsed() {
        final Metrics metrics = MetricsProvider.getMetricsImpl();
        assertInstanceOf(ClassPathMetrics.class, metrics);
        assertTrue(MetricsProvider.isLoadedMetricFuncional());
        assertSame(metrics, MetricsProvider.getMetricsImpl());
    }
}
