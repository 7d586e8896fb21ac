/*
 * Models a template's data binding: a template name, display metadata (title, description, icon
 * and image names) and a set of data source definitions, each holding named data mapping
 * definitions. Both levels key their maps by lower-cased name via normalizeHashKey, so lookups
 * ignore case and adding a second entry with the same name replaces the first. Renaming goes
 * through setDataSourceName and setMappingName, which remove the entry under the old key, rename
 * it and add it again so the key follows the name.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.editor.model.VariableName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Represents the data binding abstraction of a template.
 */
public abstract class DataBindingDefinition {
	
	public String getTemplateName() {
		return this.mTemplateName;
	}
	
	public void setTemplateName(String templateName) {
		this.mTemplateName = templateName;
	}

	public abstract DocumentType getTemplateType();
	
	public Iterator<DataSourceDefinition> getDataSources() {
		// Iteration order follows the HashMap, not the order of addDataSource calls.
		return this.mDataSources.values().iterator();
	}
	
	public void addDataSource(DataSourceDefinition dataSource) {
	    this.mDataSources.put(normalizeHashKey(dataSource.getName()), dataSource);
	}
	
	public DataSourceDefinition getDataSource(String name) {
	    return this.mDataSources.get(normalizeHashKey(name));
	}
	
	private static String normalizeHashKey(String key) {
	    // A null name maps to the null key, which HashMap accepts, so a source with no name can
	    // still be stored and found again with a null name.
	    if (key == null) return null;
	    return key.toLowerCase();
	}
	
	public void setDataSourceName(DataSourceDefinition dataSource, String value) {
		DataSourceDefinition removed = this.mDataSources.remove(
		        normalizeHashKey(dataSource.getName()));
		// The check uses only the current name; if nothing is stored under it, the source keeps
		// its old name and the exception is thrown.
		if (removed == null)
			throw new IllegalArgumentException("Cannot set data source name. " + dataSource + 
					" is not contained in this data binding.");
		dataSource.setName(value);
		addDataSource(dataSource);
	}
	
	/**
	 * True as soon as any data source claims the provider; the matching rule is in
	 * DataSourceDefinition.generatesProvider.
	 */
	public boolean generatesProvider(VariableName provider) {
		Iterator<DataSourceDefinition> it = getDataSources();
		while (it.hasNext()) {
			DataSourceDefinition definition = it.next();
			if (definition.generatesProvider(provider))
				return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Produces text such as DataBinding(Letter,DataSource(Customer,DataMapping(Address,url))),
		// with sources and mappings in map iteration order.
		StringBuffer result = new StringBuffer();
		result.append("DataBinding(");
		result.append(this.mTemplateName);
		Iterator<DataSourceDefinition> it = getDataSources();
		while (it.hasNext()) {
			result.append(",");
			result.append(it.next().toString());
		}
		result.append(")");
		return result.toString();
	}
	
	// INNER TYPES
	
	public static class DataSourceDefinition {
	    
	    private String mName;
	    private final HashMap<String, DataMappingDefinition> mMappings = new HashMap<String, DataMappingDefinition>();
	    private String mProduces;
	    private String mDataSourceResourceName;
		private String mTargetParamName;

	    public String getDataSourceResourceName() {
			return mDataSourceResourceName;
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
	    
	    /**
	     * Changing the name directly leaves the definition stored under its old key in the
	     * enclosing DataBindingDefinition; setDataSourceName re-keys it.
	     */
	    public void setName(String name) {
	        this.mName = name;
	    }
	    
	    public void addMapping(DataMappingDefinition mapping) {
	        // Keyed by lower-cased mapping name, so adding a mapping whose name differs only in
	        // case replaces the earlier one.
	        this.mMappings.put(normalizeHashKey(mapping.getName()), mapping);
	    }

	    public Iterator<DataMappingDefinition> getMappings() {
	        return this.mMappings.values().iterator();
	    }
	    
	    public boolean removeMapping(DataMappingDefinition mapping) {
	        if (mapping == null) return false;
	        return this.mMappings.remove(normalizeHashKey(mapping.getName())) != null;
	    }
	    
	    public void removeMappings() {
	        this.mMappings.clear();
	    }
	    
	    public void setMappingName(DataMappingDefinition mapping, String value) {
	        DataMappingDefinition removed = this.mMappings.remove(normalizeHashKey(mapping.getName()));
	        if (removed == null)
	            throw new IllegalArgumentException("Cannot set data mapping name. " + mapping + 
	                    " is not contained in this data source.");
	        mapping.setName(value);
	        addMapping(mapping);
	    }

		public void setDataSourceResourceName(String dataSourceResourceName) {
			this.mDataSourceResourceName = dataSourceResourceName;
		}
	    
	    public boolean generatesProvider(VariableName provider) {
	    	String providerName = provider.toViewString();
	    	Iterator<DataMappingDefinition> it = getMappings();
	    	// A source without mappings stands for a single provider with its own name; once
	    	// mappings exist, only their names count. Example: source Customer with no mappings
	    	// matches view string "customer", but after adding a mapping named Orders only
	    	// "orders" matches.
	    	if (!it.hasNext())
	    		return providerName.equalsIgnoreCase(getName());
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
	    	Iterator<DataMappingDefinition> it = getMappings();
	    	while (it.hasNext()) {
	    		result.append(",");
	    		result.append(it.next());
	    	}
	    	result.append(")");
	    	return result.toString();
	    }

		public String getProduces() {
			return mProduces;
		}

		public void setProduces(String produces) {
			mProduces = produces;
		}

		public DataMappingDefinition getMapping(String mappingName) {
			return mMappings.get(normalizeHashKey(mappingName));
		}

	    /**
	     * @return the target param name
	     */
		public String getTargetParamName() {
			return mTargetParamName;
		}

		/**
		 * @param targetParamName the target param name to set
		 */
		public void setTargetParamName(String targetParamName) {
			mTargetParamName = targetParamName;
		}
	}
	
	private String mTemplateName;
	/**
	 * Maps lower-cased source names to their definitions; see normalizeHashKey.
	 */
	private final HashMap<String, DataSourceDefinition> mDataSources = new HashMap<String, DataSourceDefinition>();
	private String mTitle;
    private String mDescription;
    private String mIconName;
    private String mImageName;

	
	public static class DataMappingDefinition {
		
		private String mName;
		private String mMappingUrl;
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
		
		/**
		 * Private, so only the enclosing class can rename a mapping, which it does in
		 * setMappingName together with re-keying the map.
		 */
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
			return mProduces;
		}
		
	}

	/**
	 * Same case-insensitive lookup as getDataSource.
	 */
	public DataSourceDefinition findDataSource(String name) {
		return this.mDataSources.get(normalizeHashKey(name));
	}
	
	/**
	 * Returns whether any source was stored under the case-insensitive name.
	 */
	public boolean removeDataSource(String value) {
		DataSourceDefinition remove = this.mDataSources.remove(
		        normalizeHashKey(value));
		if (remove != null)
			return true;
		return false;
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
     * The locale is ignored here; the plain icon name is returned for every locale.
     */
    public String getIconName(Locale locale) {
        return getIconName();
    }
	
	public String getImageName(Locale locale) {
        return getImageName();
    }

    public boolean hasDataSource(DataSourceDefinition dataSource) {
        // DataSourceDefinition does not override equals, so this is true only when this very
        // instance is stored under its name, not merely one with the same name.
        return dataSource.equals(this.mDataSources.get(normalizeHashKey(dataSource.getName())));
    }

}
