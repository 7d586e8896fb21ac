/*
 * Keeps the data source definitions registered through the extension point, minus the ignored ids,
 * sorted by order, and gives access to them by index. The last selection is saved in the data
 * source properties as the definition's id under the prefix plus ".DS_DEFINITION_ID".
 * getLastActiveIndex maps that id back to an index, falling back to the first
 * FileDataSourceDefinition. loadDefaultConfigValues passes the same prefix and properties to the
 * chosen definition.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DataSourceDefinitionStore {
	private static String	DS_DEFINITION_ID						= ".DS_DEFINITION_ID";

	/**
	 * Instances of this class, or of its subclasses, count as the default choice when no stored id
	 * matches.
	 */
	@SuppressWarnings("unchecked")
	private static Class	DEFAULT_DATA_SOURCE_DEFINITION_CLASS	= FileDataSourceDefinition.class;

	private String		mDataSourcePropertiesPrefix;
	private IProperties	mDataSourceProperties;

	private List<DataSourceDefinitionExtensionPointSetting>	mDataSourceDefExtensionPoints	= new ArrayList<DataSourceDefinitionExtensionPointSetting>();

	private List<String> mIgnoreDataSourceDefIDs;

	public DataSourceDefinitionStore(String dataSourcePropertiesPrefix, IProperties dataSourceProperties, String[] ignoreDataSourceDefIDs) {
		mDataSourcePropertiesPrefix = dataSourcePropertiesPrefix;
		mDataSourceProperties = dataSourceProperties;
		// A null array means that nothing is ignored.
		mIgnoreDataSourceDefIDs = ignoreDataSourceDefIDs != null ?  Arrays.asList(ignoreDataSourceDefIDs) : Collections.EMPTY_LIST;
		
		initialize();
	}

	private void initialize() {
		DataSourceDefinitionsResolver dsdResolver = new DataSourceDefinitionsResolver();

		// Filter definitions by id
		List<DataSourceDefinitionExtensionPointSetting> dataSourceDefExtPointSettings = dsdResolver.getExtensions();
		for (DataSourceDefinitionExtensionPointSetting elem : dataSourceDefExtPointSettings) {
			String id = elem.getId();
			if (!mIgnoreDataSourceDefIDs.contains(id)) {
				mDataSourceDefExtensionPoints.add(elem);
			}
		}

		// Stable sort by order, so definitions with equal order keep the sequence in which the
		// resolver returned them.
		Collections.sort(mDataSourceDefExtensionPoints);
	}

	public IDataSourceDefinition get(int index) {
		// Out-of-range indexes, including -1 from getLastActiveIndex, return null instead of
		// throwing.
		if (index >= 0 && index < mDataSourceDefExtensionPoints.size()) {
			DataSourceDefinitionExtensionPointSetting dataSourceDefinitionExtensionPointSetting = mDataSourceDefExtensionPoints
					.get(index);
			return dataSourceDefinitionExtensionPointSetting.getDataSourceDefinition();

		}

		return null;
	}

	public int size() {
		return mDataSourceDefExtensionPoints.size();
	}

	public String getDisplayName(int index) {
		if (index >= 0 && index < mDataSourceDefExtensionPoints.size()) {
			return mDataSourceDefExtensionPoints.get(index).getDisplayName();
		}
		return null;
	}

	public void loadDefaultConfigValues(int index) {
		// The index must be in range; unlike get, this method does no bounds check and throws on a
		// bad index.
		DataSourceDefinitionExtensionPointSetting dataSourceDefinitionExtensionPointSetting = mDataSourceDefExtensionPoints
				.get(index);

		IDataSourceDefinition dataSourceDefinition = dataSourceDefinitionExtensionPointSetting.getDataSourceDefinition();
		dataSourceDefinition.loadDefaultConfigValues(mDataSourcePropertiesPrefix, mDataSourceProperties);
	}

	protected String getDSDefinitionId() {
		return mDataSourcePropertiesPrefix + DS_DEFINITION_ID;
	}

	public int getLastActiveIndex() {
		String dsDefinitionIdPropertyName = getDSDefinitionId();
		Object dsDefinitionId = mDataSourceProperties.getProperty(dsDefinitionIdPropertyName);

		// A stored id counts only if it is a non-empty String. An id that is no longer in the
		// filtered list falls through to the default lookup.
		if (dsDefinitionId instanceof String && !StringUtilities.isEmpty((String) dsDefinitionId)) {
			int size = size();
			for (int i = 0; i < size; i++) {
				String dataSourceDefinitionExtensionPointSettingId = mDataSourceDefExtensionPoints.get(i).getId();
				if (dataSourceDefinitionExtensionPointSettingId.equals(dsDefinitionId)) {
					return i;
				}
			}
		}

		/*
		 * Lookup default value
		 */
		int size = size();
		for (int i = 0; i < size; i++) {
			DataSourceDefinitionExtensionPointSetting dataSourceDefinitionExtensionPointSetting = mDataSourceDefExtensionPoints
					.get(i);

			IDataSourceDefinition dataSourceDefinition = dataSourceDefinitionExtensionPointSetting
					.getDataSourceDefinition();
			
			@SuppressWarnings("unchecked")
			Class<? extends IDataSourceDefinition> dataSourceDefinitionClass = (Class<? extends IDataSourceDefinition>) dataSourceDefinition
					.getClass();

			// isAssignableFrom also matches subclasses, so the first match in sorted order wins.
			// For example, if the sorted entries are another definition and then a
			// FileDataSourceDefinition subclass, the result is 1.
			if (DEFAULT_DATA_SOURCE_DEFINITION_CLASS.isAssignableFrom(dataSourceDefinitionClass)) {
				return i;
			}
		}

		// Returned when the list is empty or holds no file definition.
		return -1;
	}

	/**
	 * Save selected datasource definition into settings.
	 */
	public void saveCurrentSelectedIndex(int index) {
		// The id is stored rather than the index, so getLastActiveIndex can find the entry even
		// when the filtered list changes. The index must be in range.
		String propertyName = getDSDefinitionId();
		String dsDefinitionId = mDataSourceDefExtensionPoints.get(index).getId();

		mDataSourceProperties.setProperty(propertyName, null, dsDefinitionId);
	}

	public String getDataSourcePropertiesPrefix() {
		return mDataSourcePropertiesPrefix;
	}

	public IProperties getDataSourceProperties() {
		return mDataSourceProperties;
	}

}
