/*
 * Loads document data bindings and template resources for the data mapping UI through a resource
 * provider, and carries the server-side provider, filter and root folder that its callers supply.
 * The getDataBinding overloads narrow to the string form. It normalises the template path with
 * updatePath, loads the binding with a DocumentDataBindingLoader and, when asked and the binding
 * is typed, resolves its unknown types against the template that getTemplateResource loads. Load
 * and resolution errors reach callers as DataBindingNotFoundException, while getTemplateResource
 * only reports its errors and returns null.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingLoader;
import de.dorrevia.mtext.format.dataprovider.TypedDocumentDataBinding;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

public class DataMappingProvider {

	/**
	 * Serverseitiger Konnektor-Provider.
	 */
	private final IServerSideProvider mServerSideProvider;

	/**
	 * Resource Provider zum Laden der Templates und Datenbindungen.
	 */
	private final IResourceProvider mResourceProvider;
	
	/**
	 * Aktueller Selektionsfilter.
	 */
	private final Filter mFilter;
	
	/**
	 * Stammordner für die Selektion.
	 */
	private final FolderName mRootSelector;

	public DataMappingProvider(
		IServerSideProvider serverSideProvider,
		IResourceProvider resourceProvider,
		Filter filter,
		FolderName rootSelector)
	{
		mServerSideProvider = serverSideProvider;
		mResourceProvider = resourceProvider;
		mFilter = filter;
		mRootSelector = rootSelector;
	}
	
	public IResourceProvider getResourceProvider() {
		return mResourceProvider;
	}
	
	public IServerSideProvider getServerSideProvider() {
		return mServerSideProvider;
	}
	
	public DocumentDataBinding getDataBinding(IDocumentTemplate template)
			throws DataBindingNotFoundException
	{
		// Type resolution is off by default.
		return getDataBinding(template, false);
	}
	
	public DocumentDataBinding getDataBinding(
		IDocumentTemplate template, boolean resolveTypes)
		throws DataBindingNotFoundException
	{
		// The project name and the project-relative template name identify the binding.
		String projectBase = template.getProjectName();
		String templateName = template.getProjectRelativeName();
		
		return getDataBinding(projectBase, templateName, resolveTypes);
	}
	
	public DocumentDataBinding getDataBinding(
		String projectBase, String templateName, boolean resolveTypes)
			throws DataBindingNotFoundException
	{
		IResourceProvider resourceProvider = getResourceProvider();
		
		DocumentDataBinding result = null;

		DocumentDataBindingLoader loader =
			new DocumentDataBindingLoader(resourceProvider);
		
		try {
			result = loader.createDocumentDataBinding(
				projectBase, updatePath(templateName));

			// Only typed bindings can resolve types; any other binding is returned as it was
			// loaded.
			if (resolveTypes && result instanceof TypedDocumentDataBinding) {
				// The template is looked up by the binding's own template name, not by the
				// templateName argument.
				try {
					((TypedDocumentDataBinding)result).resolveUnknownTypesAndInstances(
						getTemplateResource(projectBase, result.getTemplateName()));
				}
				catch (IOException e) {
					String message = "Error resolving data binding types in " +
						templateName +
						" in project " +
						projectBase +
						".";
					Debug.reportException(message, e);
					throw new DataBindingNotFoundException(message, e);
				}
			} // end: if

			return result;
		}
		catch (DataBindingNotFoundException e) {
			Debug.message("Data binding " +
				templateName +
				" in project " +
				projectBase +
				" not found.",
				3);
			throw e;
		}
		catch (MTextException e) {
			String message = "Error loading data binding " +
				templateName +
				" in project " +
				projectBase +
				".";
			Debug.reportException(message, e);
			throw new DataBindingNotFoundException(message, e);
		}
	}
	
	public Filter getFilter() {
		return mFilter;
	}
	
	public FolderName getRootSelector() {
		return mRootSelector;
	}
	
	/**
	 * Returns null for a null name or when loading fails; errors are reported but not thrown.
	 */
	public IDocumentResource getTemplateResource(String projectBase, String templateName) {
		if (templateName != null) {
			try {
				IDocumentResource resource = (IDocumentResource)getResourceProvider().loadResource(
					FolderName.fromProjectName(projectBase),
					DocumentName.fromPath(updatePath(templateName)),
					ResourceType.TEMPLATE);
			
				return resource;
			}
			catch (InvalidFolderNameException e) {
				Debug.reportException("Document template not found.", e);
			}
			catch (ProviderException e) {
				Debug.reportException("Document template not found.", e);
			}
		}
		return null;
	}
	
	/**
	 * Normalises a path that references a data binding or template.
	 * A path starting with '\' is converted via its folder name; unless
	 * the result starts with "\library", its leading character is removed.
	 * Other paths are returned unmodified.
	 * 
	 * @param templateName The name of the template, path or absolute path.
	 * @return Normalised template, template path or absolute template path.
	 */
	private String updatePath(final String templateName) {
		String name = templateName;
		
		if (name.startsWith("\\")) {
			// Name is absolute, needs to be converted to project relative name ...
			name = FolderName.fromPath(name).getName();
			
			// Library paths keep their leading backslash; other paths lose their first character
			// and become relative to the project passed alongside them.
			if (!name.startsWith("\\library"))
				name = name.substring(1);
		}
		return name;
	}
}
