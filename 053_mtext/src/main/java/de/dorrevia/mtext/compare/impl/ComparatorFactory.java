/*
 * Holds the process-wide registry of comparators and source resolvers, found through ServiceLoader
 * when the single instance is built. Comparators are sorted by priority, so getComparator returns
 * the first one in ascending priority order that lists a source type. Resolvers are matched to
 * sources by exact class. configure passes properties to the comparators once, under a global
 * lock, and remembers any failure, so every later call rethrows it instead of retrying.
 */
package de.dorrevia.mtext.compare.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.spi.Comparator;
import de.dorrevia.mtext.compare.spi.ComparisonSourceResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Comparator factory. Stores registry of registered comparators.
 */
public class ComparatorFactory {

    /**
     * Orders by ascending getPriority, so the lowest value comes first; Collections.sort is
     * stable, so equal priorities keep ServiceLoader discovery order.
     */
    private static class ComparatorPriority implements
      java.util.Comparator<de.dorrevia.mtext.compare.spi.Comparator> {
        @Override
        public int compare(
          de.dorrevia.mtext.compare.spi.Comparator o1,
          de.dorrevia.mtext.compare.spi.Comparator o2) {

            return o1.getPriority() > o2.getPriority() ? 1
              : o1.getPriority() < o2.getPriority() ? -1 : 0;
        }
    }

    private static final Log LOG = LogFactory.getLog(ComparatorFactory.class);
    private final List<de.dorrevia.mtext.compare.spi.Comparator> mComparatorRegistry = new ArrayList<>();
    private final List<String> mSupportedTypes = new ArrayList<>();

    private final List<ComparisonSourceResolver> mResolverRegistry = new ArrayList<>();
    private final List<Class<? extends ComparisonSource>> mSourceRegistry = new ArrayList<>();
    /**
     * Eager singleton: discovery runs during class initialisation. LOG is declared above it, so
     * LOG is already initialised when the constructor logs.
     */
    private static final ComparatorFactory INSTANCE = new ComparatorFactory();

    private static final Object configLock = new Object();
    /**
     * Set before the comparators are configured, so a failed configuration is never retried.
     */
    private boolean mConfigured;
    private CompareException mConfigurationException;

    private final ComparatorPriority priority = new ComparatorPriority();

    private ComparatorFactory() {
        discoverComparators();
        discoverResolvers();
    }

    public static ComparatorFactory getInstance() {
        return INSTANCE;
    }

    public de.dorrevia.mtext.compare.spi.Comparator getComparator(
      final String sourceType) {
        // Example: comparators with priorities 10 and 5 that both support "pdf" are sorted 5 then
        // 10, so the priority-5 one is returned. Returns null when no comparator lists the type.
        for (de.dorrevia.mtext.compare.spi.Comparator comp : mComparatorRegistry) {
            if (comp.getSuportedSourceTypes().contains(sourceType)) {
                return comp;
            }
        }
        return null;
    }

    public ComparisonSourceResolver getResolver(final ComparisonSource source) {
        for (ComparisonSourceResolver resolver : mResolverRegistry) {
            // Classes are compared by identity, so a subclass of a registered source class finds
            // no resolver and gets null.
            if (source.getClass() == resolver.getSourceClass()) {
                return resolver;
            }
        }
        return null;
    }

    private void discoverComparators() {
        ServiceLoader<de.dorrevia.mtext.compare.spi.Comparator > serviceLoader = ServiceLoader
          .load(de.dorrevia.mtext.compare.spi.Comparator.class);
        for (de.dorrevia.mtext.compare.spi.Comparator comp : serviceLoader) {
            mComparatorRegistry.add(comp);
            // Types are appended per comparator, so a type supported by several comparators
            // appears more than once.
            mSupportedTypes.addAll(comp.getSuportedSourceTypes());
            LOG.debug("Comparator "+comp.getClass().getCanonicalName()+" registred");
            LOG.debug("Supported types: "+ comp.getSuportedSourceTypes().toString() );
        }
        LOG.debug("Sort comparators by priority from list: "+ mComparatorRegistry.toString());
        // The sort must come after registration so that getComparator sees priority order.
        Collections.sort(mComparatorRegistry, priority);
        LOG.debug("Final comparator order: "+ mComparatorRegistry.toString());


    }

    private void discoverResolvers() {
        ServiceLoader<ComparisonSourceResolver> serviceLoader = ServiceLoader
          .load(ComparisonSourceResolver.class);
        for (ComparisonSourceResolver resolver : serviceLoader) {
            mResolverRegistry.add(resolver);
            mSourceRegistry.add(resolver.getSourceClass());
            LOG.debug("Resolver: " + resolver.getClass().getCanonicalName() + " for " + resolver.getSourceClass().getCanonicalName());
        }
    }

    /**
     * Only the first call's properties are used; later calls return quietly or rethrow the stored
     * exception.
     */
    public void configure(final Properties properties) throws CompareException {
        synchronized (configLock) {
            if (mConfigured) {
                if (mConfigurationException != null)
                    throw mConfigurationException;
                return;
            }

            mConfigured = true;
            final ArrayList<Exception> exceptions = new ArrayList<Exception>();
            // The try wraps the whole loop, so the first failing comparator stops it and the later
            // ones are not configured; the list therefore holds at most one exception.
            try {
                for (de.dorrevia.mtext.compare.spi.Comparator comp : mComparatorRegistry) {
                    comp.configure(properties);
                }
            } catch (CompareException e) {
                exceptions.add(e);
            } catch (RuntimeException e) {
                exceptions.add(e);
            }

            if (!exceptions.isEmpty()) {
                // A single CompareException is stored as is; a RuntimeException is wrapped in a
                // new CompareException that carries its message and has it attached as suppressed.
                if (exceptions.size() == 1 && exceptions.get(0) instanceof CompareException)
                    mConfigurationException = (CompareException) exceptions.get(0);
                else {
                    StringBuilder message = new StringBuilder();
                    message.append("Multiple configuration problems: ");
                    for (Exception e : exceptions) {
                        message.append("\n");
                        message.append(e.getMessage());
                    }
                    mConfigurationException = new CompareException(message.toString());
                    for (Exception e : exceptions) {
                        mConfigurationException.addSuppressed(e);
                    }
                }
            }

            // Rethrows the stored instance, which is the same object every later caller will get.
            if (mConfigurationException != null)
                throw mConfigurationException;

        }
    }

    public List<Class<? extends ComparisonSource>> getComparisonSourcesClasses() {
        return Collections.unmodifiableList(mSourceRegistry);
    }

    public List<String> getSupportedTypes() {
        // Returns the live internal list, duplicates included.
        return mSupportedTypes;
    }

}
