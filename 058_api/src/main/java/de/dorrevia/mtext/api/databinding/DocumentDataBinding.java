package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.ResourceMetadata;

import java.io.IOException;
import java.util.Iterator;

/**
 * Ties one template resource to its data: named data sources, the mappings that refer to them, and
 * free parameters. Data source names here are exact keys, unlike GenericDataProvider, whose child
 * lookups ignore case. getMappings() covers all mappings, while getMappings(name) and
 * getMappingsArray(name) cover only those of one source. setParameter both adds and overwrites, so
 * a misspelled name silently creates a second parameter.
 */
public interface DocumentDataBinding
{
    /**
     * Returns the resource name of the template resource to use with this data binding.
     *
     * @return the template name, the name of the resource in the DocumentRepository, not path.
     */
    String getName();
    
    /**
     * Returns the complete resource name of the template resource to use with this data binding
     * including the path name.
     *
     * @return full the template name of the resource in the DocumentRepository
     */
    String getFullName();
    
    /**
     * Returns the title of this template resource.
     *
     * @return the title or null if none specified.
     */
    String getTitle();
    
    /**
     * Returns the description of this template resource.
     *
     * @return the description or null if none specified.
     */
    String getDescription();
    
    /**
     * Returns a URL to the icon to use for this template - can be used in a dropdown of all
     * available templates.
     *
     * @return an URL or null if no icon has been specified
     */
    String getIcon();
    
    /**
     * Returns a URL to the image to use for this template - can be used in a dropdown of all
     * available templates.
     *
     * @return an URL or null if no image has been specified
     */
    String getImage();
    
    /**
     * Returns the resource name of the template to use when rendering the document.
     *
     * @return The template that should be used when rendering the document; can be <i>null</i>
     *         if no template has been set.
     */
    String getTemplateName();
    
    /**
     * Returns all data mappings defined in this document mapping.
     *
     * @return an (read-only) Iterator over DataMapping instances, can be empty if no data
     *         mappings exist
     *
     */
    Iterator<DataMapping> getMappings();
    
    /**
     * @return an (read-only) Iterator over the names (String) of all parameters defined in this
     *         document data binding.
     */
    Iterator<String> getParameterNames();

    /**
     * Set the value of a parameter (is being added if not exists)
     *
     * @param name the name of the parameter
     * @param value the new value of the parameter
     *
     */
    void setParameter(String name, Object value);
    
    /**
     * Returns the names of all data sources defined in this document data binding.
     *
     * @return an Iterator over instances of type String
     */
    Iterator<String> getDataSourceNames();
    
    /**
     * Returns the resource meta data for this data mapping.
     *
     * @return after default initialization; can return <code>null</code> when meta data not yet loaded !
     */
    ResourceMetadata getMetadata();

    /**
     * Returns the resource meta data for this data mapping. You can force everything to
     * initialize by <i>forceCompleteInitialization=true</i>.
     *
     * @param forceCompleteInitialization  <i>true</i> if you want to have <i>everything</i>
     *                                     available directly.
     *
     * @return after default or complete initialization; can return <code>null</code> when meta data not yet loaded !
     *
     */
    ResourceMetadata getMetadata(boolean forceCompleteInitialization);
    
    /**
     * Returns the resource meta data for the specified name.
     *
     * @param name - the key to find the data source selected before - Warning: keys are CaSe SeNsItIvE
     *
     * @return after default initialization; can return <code>null</code> when meta data not yet loaded !
     */
    ResourceMetadata getDataSourceMetadata(String name);

    /**
     * Returns the resource meta data for the specified name. You can force everything to
     * initialize by <i>forceCompleteInitialization=true</i>.
     *
     * @param name - the key to find the data source selected before - Warning: keys are CaSe SeNsItIvE
     * @param forceCompleteInitialization  <i>true</i> if you want to have <i>everything</i>
     *                                     available directly.
     *
     * @return after default or complete initialization; can return <code>null</code> when meta data not yet loaded !
     *
     */
    ResourceMetadata getDataSourceMetadata(String name, boolean forceCompleteInitialization);
    
    /**
     * Adds/Sets a data source object under the specified key.<br>
     *
     * <b>Examples:</b><br>
     *
     * setDataSource("order",new XMLDataSource(...)); <br>
     * setDataSource("contacts",new JSONDataSource(...));
     *
     * The metadata of this data source can be retrieved by
     * <i>getDataSourceMetadata(<b>key</b>)</i>.
     *
     * @param name the name of this data source by which you can refer to in the mappings
     * @param dataSource the DataSource
     *
     */
    void setDataSource(String name, DataSource dataSource);
    
    /**
     * Returns all data sources available in this document data binding.
     *
     * @return an Iterator over instances of type DataSource
     */
    Iterator<DataSource> getDataSources();
    
    /**
     * Returns all data mappings for a data source.
     *
     * @param name - the key to find the data source selected before - Warning: keys are CaSe SeNsItIvE
     *
     * @return an (read-only) Iterator over DataMapping instances, can be empty if no data
     *         mappings exist
     */
    Iterator<DataMapping> getMappings(String name);

    /**
     * Returns all data mappings for a data source as an Array
     *
     * @param name - the key to find the data source selected before - Warning: keys are CaSe SeNsItIvE
     *
     * @return an array of DataMapping instances, can be empty if no data mappings exist
     */
    DataMapping[] getMappingsArray(String name);
    
    /**
     * Returns a data source.
     *
     * @param name the name of the data source
     *
     * @return the data source or null if it does not exist
     */
    DataSource getDataSource(String name);
    
    /**
     * Returns all data models for a data source.
     *
     * @param name the name of the data source
     *
     * @return an Iterator over DataModel instances
     */
    Iterator<DataModel> getDataModels(String name) throws IOException;
    
    /**
     * Returns the type of the document template.
     *
     * @return the template type
     */
    DocumentType getTemplateType();
}
