package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.RenamableDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderCreator;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.io.IOException;

/**
 * Binds a named data source to optional per-position node types. Every provider it hands out is
 * converted to the type at its position, if one is set, and is given the source or mapping name.
 */
public class NamedDataSource
{
    private final String mName;

    private DataSource mDataSource;

    private DataModelNode[] mType;

    private DataModelNodeInstanceFactory mProviderFactory;


    public NamedDataSource(String sourceName, DataModelNode[] type, DataSource dataSource)
    {
        mName = sourceName;
        mType = type;
        mDataSource = dataSource;

        // The shared factory is built only from the first type. getDataProvider always uses
        // position 0, while applyMappings builds its own factory per position.
        if (mType != null && mType.length > 0 && mType[0] != null)
        {
            mProviderFactory = new DataModelNodeInstanceFactory(mType[0]);
        }
    }

    public DataProvider getDataProvider()
            throws IOException
    {
        DataModelNode type = getProviderType(0);

        // The factory has to be set before getDataProvider runs so that parsing already creates
        // typed providers. A non-null type here implies the constructor created mProviderFactory.
        if (type != null && mDataSource instanceof WritableDataProviderCreator)
        {
            // set the factory on the data source in order to create
            // type sensitive data providers during parsing.
            ((WritableDataProviderCreator)mDataSource).setFactory(mProviderFactory);
        }

        // create the data provider (no data source results in a null provider)
        DataProvider dataProvider = mDataSource == null ? null : mDataSource.getDataProvider();

        dataProvider = checkProviderNameType(dataProvider, mName, type);

        return dataProvider;
    }

    /**
     * An index outside mType, or a null mType, gives null.
     */
    private DataModelNode getProviderType(int index)
    {
        return mType != null && index < mType.length ? mType[index] : null;
    }

    private DataProvider checkProviderNameType(DataProvider dataProvider, String name, DataModelNode type)
    {
        /* If a type is set and the current provider is not of this type,
         * change its type.
         */
        if (type != null)
        {
            boolean change = true;

            if (dataProvider instanceof DataModelNodeInstance)
            {
                DataModelNodeInstance dmNode = (DataModelNodeInstance)dataProvider;

                // A provider that already has exactly the requested node keeps its identity. Any
                // other provider, including null, is passed to createFrom.
                if (dmNode.getNode().equals(type))
                {
                    change = false;
                }
            }

            if (change)
            {
                dataProvider = DataModelNodeInstance.createFrom(type, dataProvider);
            }
        }

        // if the data provider has changed (due to a type change or by
        // the data source) set the name.
        if (dataProvider instanceof RenamableDataProvider)
        {
            ((RenamableDataProvider)dataProvider).setName(name);
        }

        return dataProvider;
    }

    public DataProvider[] applyMappings(DataMapping[] mappings)
            throws IOException
    {
        // no work to do, if we have no mappings
        if (mappings.length == 0)
        {
            // mappings must not be null. An empty array yields one provider for the whole source.
            return new DataProvider[] { getDataProvider() };
        }

        if (mType != null)
        {
            // i pairs each mapping with the type at the same position, so mType needs at least as
            // many entries as there are mappings.
            int i=0;

            for (DataMapping mapping : mappings)
            {
                if (mapping instanceof WritableDataProviderCreator &&
                        mType[i] != null)
                {
                    // set the factory on the data source in order to create
                    // type sensitive data providers during parsing.
                    DataModelNodeInstanceFactory factory = new DataModelNodeInstanceFactory(mType[i]);
                    ((WritableDataProviderCreator)mapping).setFactory(factory);
                }
                i++;
            }
        }

        // create result
        DataProvider[] result = mDataSource == null ?
                new DataProvider[mappings.length] :
                mDataSource.applyMappings(mappings);

        // check the result for name changes
        for (int i=0; i<result.length; i++)
        {
            DataProvider provider = result[i];
            // Assumes the source returns one provider per mapping, in mapping order.
            result[i] = checkProviderNameType(provider, mappings[i].getName(), getProviderType(i));
        }
        return result;
    }
}
