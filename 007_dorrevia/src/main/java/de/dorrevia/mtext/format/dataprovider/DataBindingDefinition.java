/*
 * Describes a data binding: a set of data sources, each holding data mappings, plus display
 * metadata such as title, description, icon, image and template name. Sources and mappings live in
 * HashMaps keyed by the lower-cased name, so lookups ignore case, a second entry with the same
 * name replaces the first, and iteration order is not defined. Renaming goes through
 * setDataSourceName and setMappingName, which remove the entry under its old key before re-adding
 * it under the new one. generatesProvider asks every source whether it produces a variable name,
 * and subclasses supply the template type.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.editor.model.VariableName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public abstract class DataBindingDefinition {

	/**
	 * Keyed by normalizeHashKey of each source's name; a null name becomes the null key, which
	 * HashMap accepts.
	 */
	private final HashMap<String, DataSourceDefinition> mDataSources = new HashMap<String, DataSourceDefinition>();

	private String mTitle;
	private String mDescription;
	private String mIconName;
	private String mImageName;
	private String mTemplateName;

	public String getTemplateName() {
		return this.mTemplateName;
	}

	public void setTemplateName(String templateName) {
		this.mTemplateName = templateName;
	}

	public abstract DocumentType getTemplateType();

	public Iterator<DataSourceDefinition> getDataSources() {
		return this.mDataSources.values().iterator();
	}

	public void addDataSource(DataSourceDefinition dataSource) {
		this.mDataSources.put(normalizeHashKey(dataSource.getName()), dataSource);
	}

	public DataSourceDefinition getDataSource(String name) {
		return this.mDataSources.get(normalizeHashKey(name));
	}

	private static String normalizeHashKey(String key) {
		if (key == null)
			return null;
		return key.toLowerCase();
	}

	/**
	 * The old key must be removed first because the key is derived from the name; calling
	 * DataSourceDefinition.setName alone leaves the entry under the stale key, where getDataSource
	 * with the new name does not find it.
	 */
	public void setDataSourceName(DataSourceDefinition dataSource, String value) {
		DataSourceDefinition removed = this.mDataSources.remove(normalizeHashKey(dataSource.getName()));
		// An unknown source throws before anything is renamed, leaving both the map and the source
		// unchanged.
		if (removed == null)
			throw new IllegalArgumentException("Cannot set data source name. " + dataSource
					+ " is not contained in this data binding.");

		dataSource.setName(value);
		addDataSource(dataSource);
	}

	public boolean generatesProvider(VariableName provider) {
		Iterator<DataSourceDefinition> it = this.getDataSources();
		while (it.hasNext()) {
			DataSourceDefinition next = it.next();
			if (next.generatesProvider(provider))
				return true;
		}
		return false;
	}

	/**
	 * Produces text such as DataBinding(tpl,DataSource(src,DataMapping(m,url))), with sources and
	 * mappings in HashMap order.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("DataBinding(");
		result.append(this.mTemplateName);
		Iterator<DataSourceDefinition> it = this.getDataSources();
		while (it.hasNext()) {
			result.append(",");
			result.append((it.next()).toString());
		}
		result.append(")");
		return result.toString();
	}

	public static class DataSourceDefinition {

		private String mName;
		private final HashMap<String, DataMappingDefinition> mMappings = new HashMap<String, DataMappingDefinition>();
		private String mProduces;
		private String mDataSourceResourceName;
		private String mTargetParamName;

		public String getDataSourceResourceName() {
			return this.mDataSourceResourceName;
		}

		public DataSourceDefinition(String name, String produces) {
			this(name, produces, null);
		}

		public DataSourceDefinition(String name, String produces, String dataSourceResource) {
			this.mName = name;
			this.mProduces = produces;
			this.mDataSourceResourceName = dataSourceResource;
		}

		public String getName() {
			return this.mName;
		}

		public void setName(String name) {
			this.mName = name;
		}

		public void addMapping(DataMappingDefinition mapping) {
			this.mMappings.put(DataBindingDefinition.normalizeHashKey(mapping.getName()), mapping);
		}

		public Iterator<DataMappingDefinition> getMappings() {
			return this.mMappings.values().iterator();
		}

		/**
		 * Returns false for null or when no mapping is stored under that name; removal goes by
		 * name, not by identity.
		 */
		public boolean removeMapping(DataMappingDefinition mapping) {
			return mapping == null ? false : this.mMappings.remove(DataBindingDefinition.normalizeHashKey(mapping
					.getName())) != null;
		}

		public void removeMappings() {
			this.mMappings.clear();
		}

		public void setMappingName(DataMappingDefinition mapping, String value) {
			DataMappingDefinition removed = this.mMappings.remove(DataBindingDefinition.normalizeHashKey(mapping
					.getName()));
			if (removed == null)
				throw new IllegalArgumentException("Cannot set data mapping name. " + mapping
						+ " is not contained in this data source.");

			mapping.setName(value);
			this.addMapping(mapping);
		}

		public void setDataSourceResourceName(String dataSourceResourceName) {
			this.mDataSourceResourceName = dataSourceResourceName;
		}

		/**
		 * Example: a source named Customer with no mappings matches the view string "customer";
		 * once it holds a mapping Orders, only "orders" matches and the source name no longer
		 * does.
		 */
		public boolean generatesProvider(VariableName provider) {
			String providerName = provider.toViewString();
			Iterator<DataMappingDefinition> it = this.getMappings();
			if (!it.hasNext())
				return providerName.equalsIgnoreCase(this.getName());
			while (it.hasNext()) {
				DataMappingDefinition next = it.next();
				if (providerName.equalsIgnoreCase(next.getName()))
					return true;
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("DataSource(");
			result.append(this.mName);
			Iterator<DataMappingDefinition> it = this.getMappings();
			while (it.hasNext()) {
				result.append(",");
				result.append((it.next()).toString());
			}
			result.append(")");
			return result.toString();
		}

		public String getProduces() {
			return this.mProduces;
		}

		public void setProduces(String produces) {
			this.mProduces = produces;
		}

		public DataMappingDefinition getMapping(String mappingName) {
			return this.mMappings.get(DataBindingDefinition.normalizeHashKey(mappingName));
		}

		public String getTargetParamName() {
			return this.mTargetParamName;
		}

		public void setTargetParamName(String targetParamName) {
			this.mTargetParamName = targetParamName;
		}
	}

	public static class DataMappingDefinition {
		private String mName;
		private String mMappingUrl;
		/**
		 * Final and set only by the constructor; the name changes only from inside
		 * DataBindingDefinition, through setMappingName, because setName is private.
		 */
		private final String mProduces;

		public DataMappingDefinition(String name, String mappingUrl, String produces) {
			this.mName = name;
			this.mMappingUrl = mappingUrl;
			this.mProduces = produces;
		}

		public String getName() {
			return this.mName;
		}

		public String getMappingUrl() {
			return this.mMappingUrl;
		}

		private void setName(String name) {
			this.mName = name;
		}

		public void setMappingUrl(String mappingUrl) {
			this.mMappingUrl = mappingUrl;
		}

		@Override
		public String toString() {
			return "DataMapping(" + this.mName + "," + this.mMappingUrl + ")";
		}

		public String getProduces() {
			return this.mProduces;
		}
	}

	/**
	 * Same case-insensitive lookup as getDataSource.
	 */
	public DataSourceDefinition findDataSource(String name) {
		return this.mDataSources.get(normalizeHashKey(name));
	}

	public boolean removeDataSource(String value) {
		return this.mDataSources.remove(normalizeHashKey(value)) != null;
	}

	public void removeDataSources() {
		this.mDataSources.clear();
	}

	public String getDescription() {
		return this.mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getIconName() {
		return this.mIconName;
	}

	public void setIconName(String iconName) {
		this.mIconName = iconName;
	}

	public String getImageName() {
		return this.mImageName;
	}

	public void setImageName(String imageName) {
		this.mImageName = imageName;
	}

	/**
	 * The locale is ignored; the result equals getIconName(), just as getImageName(Locale) equals
	 * getImageName().
	 */
	public String getIconName(Locale locale) {
		return this.getIconName();
	}

	public String getImageName(Locale locale) {
		return this.getImageName();
	}

	/**
	 * Compares with equals against the entry stored under the same name, so an unknown name yields
	 * false and a different object sharing the name counts only if equals accepts it.
	 */
	public boolean hasDataSource(DataSourceDefinition dataSource) {
		return dataSource.equals(this.mDataSources.get(normalizeHashKey(dataSource.getName())));
	}
}
