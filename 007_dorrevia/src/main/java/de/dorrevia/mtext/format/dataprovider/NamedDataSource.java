package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataMapping;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.RenamableDataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderCreator;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.io.IOException;

/**
 * A named data source defined by a data model and an underlying data source.
 */
public class NamedDataSource {
	
	private final String mName;

	private DataSource mDataSource;

	private DataModelNode[] mType;

	private DataModelNodeInstanceFactory mProviderFactory;
	
	/**
	 * Constructs a new source.
	 * 
	 * @param sourceName
	 *            the name of the source
	 * @param type
	 *            the data model node
	 * @param dataSource
	 *            the underlying data source
	 */
	public NamedDataSource(final String sourceName, DataModelNode[] type, DataSource dataSource) {
		mName = sourceName;
		mType = type;
		mDataSource = dataSource;
		// The provider factory comes from the first type only. A null or empty type array leaves
		// it null.
		if (mType!=null && mType.length>0 && mType[0]!=null) {
			mProviderFactory = new DataModelNodeInstanceFactory(mType[0]);
		}
	}

	public DataProvider getDataProvider() throws IOException {
		DataModelNode type = getProviderType(0);
		if (type!=null && mDataSource instanceof WritableDataProviderCreator) {
			((WritableDataProviderCreator) mDataSource).setFactory(mProviderFactory);
		}
		// A missing data source gives a null provider, which still goes through type conversion
		// and renaming.
		DataProvider dataProvider = mDataSource==null?null:mDataSource.getDataProvider();
		dataProvider = checkProviderNameType(dataProvider, mName, type);			
		return dataProvider;
	}

	private DataModelNode getProviderType(int index) {
		return mType!=null && index<mType.length?mType[index]:null;
	}

	private DataProvider checkProviderNameType(DataProvider dataProvider, final String name, DataModelNode type) {
		if (type != null) {
			// A provider that is not an instance of exactly this model node is converted. Renaming
			// happens whether or not a type is given.
			if (!(dataProvider instanceof DataModelNodeInstance) ||
					!((DataModelNodeInstance) dataProvider).getNode().equals(type)) {
				dataProvider = DataModelNodeInstance.createFrom(type, dataProvider);
			}
		}
		if (dataProvider instanceof RenamableDataProvider) {
			((RenamableDataProvider) dataProvider).setName(name);
		}
		return dataProvider;
	}
	
	/**
	 * Apply the specified data mappings to the underlying data source.
	 * 
	 * @param mappings the mappings to be applied
	 * @return the mapped data provider
	 * @throws IOException
	 *             if an i/o exception occurs
	 */
   public DataProvider[] applyMappings(DataMapping[] mappings) throws IOException {
   	// With no mappings, one unmapped provider is returned.
   	if (mappings.length == 0) {
   		return new DataProvider[] { getDataProvider() };
   	}
   	if (mType!=null) {
   		// i pairs each mapping with the type at the same index. Mappings that are not creators
   		// still advance it.
   		int i=0;
   		for (DataMapping mapping : mappings) {
				if (mapping instanceof WritableDataProviderCreator) {
					if (mType[i]!=null) {
						((WritableDataProviderCreator) mapping).setFactory(
							new DataModelNodeInstanceFactory(mType[i]));
					}
				}
				i++;
   		}
   	}
		// Without a data source, the array holds one null per mapping, and each entry is then
		// converted by its type.
		DataProvider[] result = mDataSource==null?new DataProvider[mappings.length]:
			mDataSource.applyMappings(mappings);
		for (int i = 0; i < result.length; i++) {
			DataProvider provider = result[i];
			DataProvider newProvider = checkProviderNameType(provider, mappings[i].getName(), getProviderType(i));
			result[i] = newProvider;
		}
		return result;
	}

}
