package de.dorrevia.metrics.api;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Factory for implementations of {@link Metrics} API.
 */
public class MetricsProvider {

    private static final Log LOG = LogFactory.getLog(MetricsProvider.class);
    
    private static ServiceLoader<Metrics> mMetricsLoader = ServiceLoader.load(Metrics.class);
    private static Metrics mLoadedMetric = null;
    private static boolean mIsLoadedMetricFunctional = false;
    
    /**
     * Returns the implementation of metrics loaded from the classpath or an empty implementation, if no implementation has been found.
     * @return a valid implementation of {@link Metrics} in any case.
     */
    public static synchronized Metrics getMetricsImpl() {
        // Once set, even to the empty fallback, the cached instance is returned, so only the first
        // call or loadNewMetrics searches the classpath.
        if (mLoadedMetric != null) {
            return mLoadedMetric;
        }
        
        return loadNewMetrics();
    }

    /**
     * @return the loaded metrics implementation, or an empty implementation if none is available.
     */
    public static synchronized Metrics loadNewMetrics() {
        try {
            // Iteration instantiates providers lazily; the first non-null one wins and later
            // providers are never created.
            for (final Metrics loadedMetrics : mMetricsLoader) {
                if (loadedMetrics != null) {
                    mLoadedMetric = loadedMetrics;
                    mIsLoadedMetricFunctional = true;
                    return mLoadedMetric;
                }
            }
            
            LOG.info("No implementation of metrics found, metrics will not be collected.");
        } catch (final ServiceConfigurationError e) {
            // A broken provider configuration is logged, not thrown, and falls through to the
            // no-op fallback.
            LOG.info(e.getMessage(), e);
        }
        mLoadedMetric = new EmptyMetricsImpl();
        return mLoadedMetric;
    }

    /**
     * @return whether an implementation of {@link Metrics} has been found on the class path.
     */
    public static boolean isLoadedMetricFuncional() {
        return mIsLoadedMetricFunctional;
    }
}
