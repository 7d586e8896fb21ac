/*
 * Holds one registered data source definition together with its id, display name and order number,
 * with no setters. Settings are sorted by their order number.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

public class DataSourceDefinitionExtensionPointSetting implements Comparable {
	private String mId;
	private String mDisplayName;
	private IDataSourceDefinition mDataSourceDefinition;
	private int mOrder;

	public DataSourceDefinitionExtensionPointSetting(String id, String displayName,
			IDataSourceDefinition dataSourceDefinition, int order) {

		mId = id;
		mDisplayName = displayName;
		mDataSourceDefinition = dataSourceDefinition;
		mOrder = order;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public IDataSourceDefinition getDataSourceDefinition() {
		return mDataSourceDefinition;
	}

	public String getId() {
		return mId;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	/**
	 * Sorts in ascending order. Equal orders, and objects of any other type, compare as 0, so a
	 * stable sort such as Collections.sort keeps ties in their incoming order.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof DataSourceDefinitionExtensionPointSetting)) {
			return 0;
		}
		
		DataSourceDefinitionExtensionPointSetting other = (DataSourceDefinitionExtensionPointSetting)o;
		
		if (getOrder() < other.getOrder()) {
			return -1;
		}
		
		if (getOrder() > other.getOrder()) {
			return 1;
		}
		
		return 0;
	}
}
