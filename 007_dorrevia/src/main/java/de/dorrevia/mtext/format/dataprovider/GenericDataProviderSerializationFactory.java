/*
 * Serialization factory for generic data providers: it relies on the writable-provider
 * serialization of its superclass and only supplies the factory that creates provider instances.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderFactory;

public class GenericDataProviderSerializationFactory extends
        WritableDataProviderSerializationFactory {

    private static final GenericDataProviderSerializationFactory INSTANCE =
            new GenericDataProviderSerializationFactory();

    /**
     * Callers share this one eagerly created instance.
     */
    public static DataProviderSerializationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected WritableDataProviderFactory createProviderFactory() {
        // A new factory is created on every call.
        return new GenericDataProvider.Factory();
    }

}
