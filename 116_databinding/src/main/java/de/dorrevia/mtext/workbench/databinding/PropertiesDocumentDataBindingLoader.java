/*
 * Builds a document data binding through the inherited loader, then replaces each of its data
 * sources and fills its parameters from the test settings stored in the data binding properties
 * for one scenario. The scenario comes from the call's parameter, or from the properties' active
 * test scenario when the parameter is neither a String nor a Scenario. fillEmbeddedObjects
 * resolves the scenario the same way and adds workspace files as embedded objects.
 */
package de.dorrevia.mtext.workbench.databinding;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.EmbeddedObjectData;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.databinding.editors.databinding.TestPage;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceDefinitionStore;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * This will load a document data binding but additionally
 * the defined properties for the data sources will be used if
 * available.
 *
 */
public class PropertiesDocumentDataBindingLoader extends DocumentDataBindingLoader
{
	/** The resource properties */
	private DataBindingProperties mResourceProperties;

	/**
	 * The properties object is read on every call, including the scenario fallback, so it must not
	 * be null.
	 */
	public PropertiesDocumentDataBindingLoader(IResourceProvider resourceProvider,DataBindingProperties properties)
	{
		super(resourceProvider);

		mResourceProperties=properties;
	}

	@Override
	public DocumentDataBinding createDocumentDataBinding(String projectBase,String dataBinding,Object dataBindingParameter)
			throws DataBindingNotFoundException,MTextException
	{
		String activeScenario=getActiveScenarioName(dataBindingParameter);
		DocumentDataBinding result=createDocumentDataBinding(projectBase,dataBinding,activeScenario);
		return result;
	}

	private String getActiveScenarioName(Object dataBindingParameter)
	{
		// The stored active scenario is only a default: a String parameter is used as the name
		// itself and a Scenario gives its name, so a null or any other object keeps the default.
		String activeScenario=mResourceProperties.getTestActiveScenarioName();
		if(dataBindingParameter instanceof String)
		{
			activeScenario=(String) dataBindingParameter;
		}
		else if(dataBindingParameter instanceof Scenario)
		{
			activeScenario=((Scenario) dataBindingParameter).getName();
		}
		return activeScenario;
	}

	public DocumentDataBinding createDocumentDataBinding(String projectBase,String dataBinding,String scenario)
			throws DataBindingNotFoundException,MTextException
	{
		DocumentDataBinding result=super.createDocumentDataBinding(projectBase,dataBinding,scenario);
		// Returns null rather than a partly configured binding when any data source cannot be
		// created, so callers must check for null.
		if(fillProperties(result,scenario))
		{
			return result;
		}
		else
		{
			return null;
		}
	}

	public boolean fillProperties(DocumentDataBinding dataBinding,String scenario)
	{
		Iterator<String> iterator=dataBinding.getDataSourceNames();

		while(iterator.hasNext())
		{
			String dataSourceName=iterator.next();

			// Each data source's settings live under a property prefix built from its name and the
			// scenario, so every scenario keeps separate definitions.
			String dataSourcePropertiesPrefix=DataBindingProperties.resolveDataSourcePropertyName(dataSourceName,scenario);

			// The store can build a definition from any of these four class names, covering file,
			// XSD, JSON and JSON Schema sources.
			DataSourceDefinitionStore dataSourceDefStore = new DataSourceDefinitionStore(dataSourcePropertiesPrefix,mResourceProperties,
					new String[]{
													   "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition"
													  ,"de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition"
													  ,"de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition"
													  ,"de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition"
													});

			int index=dataSourceDefStore.getLastActiveIndex();
			// Defaults are loaded into the last active definition before it is fetched, so unset
			// values get their configured defaults.
			dataSourceDefStore.loadDefaultConfigValues(index);

			try
			{
				IDataSourceDefinition dataSourceDefinition=dataSourceDefStore.get(index);

				DataSource dataSource=dataSourceDefinition.createDataSource(null);
				dataBinding.setDataSource(dataSourceName,dataSource);
			}
			catch(Exception e)
			{
				// The first failure shows an error dialog and stops the loop; sources replaced
				// earlier stay replaced and no parameters are filled.
				CommonPlugin.errorMessage(TestPage.class,null,Messages.getString("Common.ERROR_MESSAGE_TITLE"),Messages.format(
								"DocumentDataBindingEditor.TestPage.CREATE_DATA_SOURCE_ERROR",dataSourceName,e.getLocalizedMessage()));
				return false;
			}
		}


		Iterator<String> parameterIterator=dataBinding.getParameterNames();
		while(parameterIterator.hasNext())
		{
			String paramName=parameterIterator.next();
			String paramPropertyName=DataBindingProperties.resolvePropertyNameByScenario(paramName,scenario);

			String value=DataBindingProperties.getTestParameter(paramPropertyName,mResourceProperties);
			// A missing or empty test value leaves the parameter as the loaded binding set it.
			if(value!=null&&value.length()>0)
			{
				dataBinding.setParameter(paramName,value);
			}
		}

		return true;
	}

	/** Allow to add embedded objects to the created document data binding */
	public void fillEmbeddedObjects(EmbeddedObjects embeddedObjects, Object dataBindingParameter) throws IOException
	{
		String activeScenarioName = getActiveScenarioName(dataBindingParameter);
		
		List<EmbeddedObjectData> propertiesEmbeddedObjects = 
			DataBindingProperties.getTestEmbeddedObjects(activeScenarioName, mResourceProperties);
		
		for(EmbeddedObjectData embeddedObjectData : propertiesEmbeddedObjects)
		{
			String alias = embeddedObjectData.getAlias();
			String embeddedObjectFileName = embeddedObjectData.getEmbeddedObjectFileName();
			
			// The embedded object's file name is resolved as a workspace file, and its open
			// content stream is handed to the entry without being closed here.
			IFile attachFile = WorkspaceResourceUtils.getFile(embeddedObjectFileName);
			
			InputStream content = WorkspaceResourceUtils.getContent(attachFile);
			
			// The alias is turned into the entry name, so objects with the same alias map to the
			// same entry, and the later one is the one passed last.
			String entryName = EmbeddedObjects.toEntryName(alias);
			embeddedObjects.setEntry(entryName,content);
		}
	}
}
