package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.DataProviderFunction;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DictionaryDataModelNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

/**
 * Cache for data model definitions.
 */
public class DataModelCache implements IDataModelResolver {
	/**
	 * Maps a workspace file to its loaded model root or metadata node. The resource listener below
	 * removes entries when the file, or a model it depends on, changes.
	 */
	private final HashMap<IFile, DataModelNode> mCache;
	/**
	 * Built-in models have no file behind them and are never evicted.
	 */
	private final HashMap<String, DataModelNode> mBuiltIn;

	public DataModelCache() {
		mCache = new HashMap<IFile, DataModelNode>();
		mBuiltIn = new HashMap<String, DataModelNode>();

		// register listener to remove cached entries if corresponding resource
		// has been changed in workspace
		ResourcesPlugin.getWorkspace().addResourceChangeListener(new CommonResourceChangeListener() {
			// The handle is valid only during one resourceChanged call, and processResource reads
			// it to find dependents.
			private SourceIndexHandle mSearchHandle;
			
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				IModelSourceIndexer indexer = CommonPlugin.getInstance().getModelSourceIndexer();
				if (indexer != null) {
					try {
						// If opening fails, the handle stays null, so the changed file is still
						// evicted but its dependents are not.
						mSearchHandle = indexer.openSearch();
					} catch (IOException e) {
						mSearchHandle = null;
					}
				}
				try {
					super.resourceChanged(event);
				}
				finally {
					// The finally block closes the handle even when the base listener throws.
					// Resetting the handle keeps a later event from using a closed one.
					if (indexer != null)
						indexer.closeSearch(mSearchHandle);
					mSearchHandle = null;
				}
			}

			@Override
			protected void evictResource(IResource resource) {
				// The visited set stops endless recursion when dependents form a cycle, e.g. A
				// depends on B and B depends on A.
				HashSet processed = new HashSet();
				processResource(resource, processed);
			}
			
			private void processResource(IResource resource, Set processed) {
				if (processed.contains(resource))
					return;
				processed.add(resource);
				
				if (resource instanceof IFile) {
					IFile file = (IFile) resource;

					WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IFile) resource);
					if (WorkbenchResourceType.DATA_MODEL.equals(resourceType) || WorkbenchResourceType.METADATA_CONTAINER.equals(resourceType)) {						
						// Models depending on this file may embed its nodes, so they are evicted
						// recursively as well.
						mCache.remove(resource);
					
						IModelSourceIndexer indexer = CommonPlugin.getInstance().getModelSourceIndexer();
						if (indexer != null && mSearchHandle != null) {
							List<IFile> result = indexer.getModelDependents(mSearchHandle, file.getFullPath().toString(), false);
							for (IFile dependent: result)
								processResource(dependent, processed);
						}
					}
				}
			}

			// Document name changes are ignored, because eviction happens per resource in
			// evictResource.
			@Override
			protected void resourceChanged(DocumentName resourceName) {
			}
		});
		
		// keys are lower case, lookups use the lower-cased model path
		mBuiltIn.put("users", createUsersNode());
		// Users and Roles each have an unnamed child, which matches any step name during path
		// resolution.
		mBuiltIn.put("currentuser", createCurrentUserModel());
		mBuiltIn.put("roles", createRolesNode());
	}

	/**
	 * Get the data model defined in the given resource.
	 * @param resource resource to load  
	 * @return data model defined in resource, <code>null</code> if resource is
	 * not a data model file
	 */
	private DataModelNode getDataModel(IFile resource) {
		// Only successful loads are cached. A missing or unloadable file returns null and is
		// retried on the next call.
		DataModelNode result = mCache.get(resource);

		if (result == null) {
			try {
				if (resource.exists()) {
					IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
					DataModelNode rootNode = DataModelLoader.loadDataModel(resource, workbenchResourceProvider);
					if (rootNode == null) {
						return null;
					}
					// The root is named after the file name without its last extension, e.g.
					// "Orders.xml" becomes "Orders". A leading dot, as in ".x", gives an empty
					// name.
					String rootName = resource.getName();
					int idx = rootName.lastIndexOf('.');
					if (idx > -1)
						rootName = rootName.substring(0, idx);
					rootNode.setName(rootName);
					result = rootNode;
					mCache.put(resource, result);
				}
			}
			catch (CoreException ex) {
				CommonPlugin.logError(getClass(), "Cannot load data model.", ex);
			}
			catch (SAXException ex) {
				CommonPlugin.logError(getClass(), "Cannot load data model.", ex);
			} catch (IOException ex) {
				CommonPlugin.logError(getClass(), "Cannot load data model.", ex);
			} catch (ProviderException ex) {
				CommonPlugin.logError(getClass(), "Cannot load data model.", ex);
			}
		}
		
		return result;
	}
	
	/**
	 * Get the data model file with given path.
	 * @param project current project
	 * @param modelPath data model file path
	 * @param mustExist <code>true</code> if data model file must exist,
	 * <code>false</code> otherwise
	 * @return found data model file, <code>null</code> if no such data model file
	 * was found
	 */
	private IFile findDataModelFile(IProject project, IPath modelPath, boolean mustExist) {
		IFile result;

		// Absolute paths are resolved against the workspace root only, never against related
		// projects.
		if (modelPath.isAbsolute()) {
			result = ResourcesPlugin.getWorkspace().getRoot().getFile(modelPath);
			// With mustExist false, a handle is returned even for a file that does not exist, so
			// the first candidate wins.
			if (result.exists() || !mustExist)
				return result;
			return null;
		}
		else {
			// check data model source in same project
			result = project.getFile(modelPath);
			if (result.exists() || !mustExist)
				return result;

			// check data model source in related projects
			Set processed = new HashSet();
			processed.add(project);
			
			// Related projects are tried in the returned order, and the first acceptable file
			// wins.
			List<IProject> relatedProjects = WorkspaceResourceUtils.getRelatedProjects(project);
			for (IProject p: relatedProjects) {
				// check if project has been checked yet
				if (!processed.contains(p)) {
					result = p.getFile(modelPath);
					if (result.exists() || !mustExist)
						return result;
				}
			}

			return null;
		}
	}

	/**
	 * Get the data model above data model file with given path.
	 * @param project current project
	 * @param modelPath data model file path
	 * @param globalOnly <code>true</code> if only built-in models and the
	 * project metadata may be resolved
	 * @return data model definition
	 */
	private DataModelDesc getDataModelDesc(IProject project, String modelPath, boolean globalOnly) {
		// first check if we have a built-in model with given name
		DataModelNode builtIn = (DataModelNode) mBuiltIn.get(modelPath.toLowerCase());
		// Built-ins match case-insensitively and take precedence over any file with the same name.
		// They have no resource.
		if (builtIn != null)
			return new DataModelDesc(null, builtIn);
		
		// Without a project, only built-ins can be resolved.
		if (project == null)
			return null;
		
		IFile modelFile = null;
		ResourceType resourceType = ResourceType.DOCUMENT_DATA_BINDING;
		// "METADATA" in any case maps to project.metadata relative to the project. It is the only
		// file-based model allowed when globalOnly is set.
		if ("METADATA".equalsIgnoreCase(modelPath))
			modelPath = "project.metadata";
		else {
			if (globalOnly)
				return null;
		}

		// A name as the workbench writes it (\\project\file, \library\project\file) is read as
		// its workspace path (//project/file, /project/file).
		modelPath = PathUtil.toWorkspacePath(modelPath);
		// Paths ending in ".metadata" (case-sensitive) are loaded through the metadata provider
		// instead of DataModelLoader.
		if (modelPath.endsWith(".metadata")) { //NON-NLS
			try {
				modelFile = findDataModelFile(project, new Path(modelPath), false);
				if (modelFile != null) {
				    DataModelNode result = (DataModelNode) mCache.get(modelFile);
					if (result == null) {
						// The provider receives the workspace path prefixed with "\library", e.g.
						// "/P/project.metadata" becomes "\library/P/project.metadata".
						String path = "\\library" + modelFile.getFullPath().toString(); //NON-NLS
						MetadataNodeInstance loadResourceMetadata = ResourceMetadataProvider.loadResourceMetadata(DocumentName.fromPath(path), resourceType, CommonPlugin.getWorkbenchResourceProvider(), true, false);
						result = loadResourceMetadata.getNode();
						// Metadata nodes share mCache with data models, so the same eviction
						// removes them.
						mCache.put(modelFile, result);
					}
					return new DataModelDesc(modelFile, result);
				}
			} catch (InvalidFolderNameException e) {
				CommonPlugin.logError(getClass(), "Cannot resolve metadata.", e);
				return null;
			} catch (ProviderException ex) {
				CommonPlugin.logError(getClass(), "Cannot resolve metadata.", ex);
				return null;
			} catch (IOException e) {
				CommonPlugin.logError(getClass(), "Cannot resolve metadata.", e);
				return null;
			}
		}

		// All other paths get the data model extension and must name an existing file.
		modelPath = WorkspaceResourceUtils.fixFileExtension(modelPath, ResourceType.DATA_MODEL);
		modelFile = findDataModelFile(project, new Path(modelPath), true);
		if (modelFile != null)
			return new DataModelDesc(modelFile, getDataModel(modelFile));
		
		return null;
	}

	/**
	 * Get the data model above data model file with given path.
	 * @param project current project
	 * @param modelPath data model file path
	 * @param globalOnly <code>true</code> if only built-in models and the
	 * project metadata may be resolved
	 * @return data model definition
	 */
	public DataModelNode getDataModel(IProject project, String modelPath, boolean globalOnly) {
		DataModelDesc desc = getDataModelDesc(project, modelPath, globalOnly);
		return desc == null ? null : desc.getNode();
	}

	@Override
	public boolean isDataModelNodeDefined(IProject project, String modelResourceName, String modelPath, boolean globalOnly) {
		if  (findDataModelByPath(project, modelResourceName, modelPath, globalOnly) != null)
			return true;
		return false;
	}

	/**
	 * Get data model description with given path.
	 * @param project current project
	 * @param modelResourceName data model source path
	 * @param modelPath entry point into data model
	 * @param globalOnly <code>true</code> if only built-in models and the
	 * project metadata may be resolved
	 * @return found data model description, <code>null</code> if given data
	 * model description does not exist
	 */
	private DataModelDesc findDataModelByPath(IProject project, String modelResourceName, String modelPath, boolean globalOnly) {
		DataModelDesc rootDesc = getDataModelDesc(project, modelResourceName, globalOnly);
		if (rootDesc == null)
			return null;
		
    	// if we have a model path, we get the corresponding node inside the data
    	// model
	   	DataModelNode root = rootDesc.getNode();
		DataModelNode node;
    	// Without a model path, the root itself is the result.
    	if (!StringUtilities.isEmpty(modelPath))
    		node = findDataModelNodeByPath(root, modelPath, false);
    	else
    		node = root;
    	return node == null ? null : new DataModelDesc(rootDesc.getResource(), node);
	}

	/**
	 * Get the position of the next dot outside quotes in an expression.
	 * @param expression current expression
	 * @param pos current start position
	 * @return next dot position in expression
	 */
	private int getNextDotOutsideQuotes(String expression, int pos) {
		int dotIdx = expression.indexOf('.', pos);
		int qStartIdx = expression.indexOf('"', pos);
		
		// If there is no quote, or the dot comes before the first quote, that dot (or -1) is the
		// answer.
		if (qStartIdx == -1 || dotIdx < qStartIdx)
			return dotIdx;
		
		int qEndIdx = expression.indexOf('"', qStartIdx + 1);
		// An unterminated quote does not hide the dot.
		if (qEndIdx == -1)
			return dotIdx;
		// For GET("a.b").c, the dot at index 6 lies inside quotes, so the search resumes at 9 and
		// returns 10.
		return getNextDotOutsideQuotes(expression, qEndIdx + 1);
	}
	
	/**
	 * Get a data model node by its XPath containing data provider tokens like
	 * GET() / INSTANCE() / ITEMS().
	 * 
	 * @param root the data model node at which to start
	 * @param modelPath the XPath navigation expression starting from the data
	 * model node root
	 * @param exact <code>true</code> if only exact step names should be used
	 * (e.g. to evaluate GET() functions).
	 * @return the data model node or <code>null</code> if a part of the XPath
	 * expression could not be resolved 
	 */
	private DataModelNode findDataModelNodeByPath(DataModelNode root, String modelPath, boolean exact) {
		// A universal node accepts any remaining path, so anything below Attribute, Role, User or
		// ReportsTo resolves to it.
		if (root instanceof UniversalNode)
			return root;
		
		int cnt;
		try {
			// A node whose children cannot be determined counts as unresolved.
			cnt = root.getChildLength();
		}
		catch (RuntimeException ex) {
			return null;
		}
		
		String childName;
		int idx = getNextDotOutsideQuotes(modelPath, 0);
		if (idx > -1) {
			childName = modelPath.substring(0, idx);
			// "A.B.C" splits into step "A" and rest "B.C". A trailing dot leaves an empty rest.
			modelPath = (idx + 1) < modelPath.length() ? modelPath.substring(idx + 1) : "";
		
			// Special code for ReportsTo(BP).*.Bank.Country
			// "***"-path may skip intermediate nodes; the corresponding model
			// path will start with a '.'.
			if (childName.startsWith(Character.toString('*')) && modelPath.startsWith("."))
				modelPath = modelPath.substring(1);
		}
		else {
			// This is the last step, so nothing remains.
			childName = modelPath;
			modelPath = "";
		}
		
		// check if we have a data provider function
		DataProviderFunction func = DataProviderFunction.decode(childName);
	
		// If we have a data provider function, we just take the first
		// child as resulting node, because the data model includes only the structure.
		if (func != null) {
			switch (func) {
				case INSTANCE:
					// Strips "INSTANCE(" and ")", e.g. "INSTANCE(3)" gives "3". The rest is
					// resolved against the same root, because the model holds only structure.
					if (!validateIndex(childName.substring(9, childName.length() - 1)))
						return null;
					if (modelPath.length() == 0)
						return root;
					return findDataModelNodeByPath(root, modelPath, exact);

				case ITEMS:
					// ITEMS descends into the first child, skipping nested dictionary nodes to the
					// innermost first child.
					if (modelPath.length() == 0)
						return root;
					
					if (root.getChildLength() > 0) {
						DataModelNode node = root.getChild(0);
						while ((node instanceof DictionaryDataModelNode) && (node.getChildLength() > 0)) {
							node = node.getChild(0);
						}
						
						return findDataModelNodeByPath(node, modelPath, exact);
					}
					// A root without children cannot supply items.
					return null;
					
				case GET:
					// get name of GET parameter
					String indexString = childName.substring(4, childName.length() - 1);
					
					// GET("xxx") is used to access a dictionary with non-alpha characters as name.
					// If we find such a construct, we select the dictionary node and for further use it as parent
					// node for evaluating the rest of the model path below
					if (indexString.startsWith("\"") && indexString.endsWith("\"")) {
						// GET("a-b") becomes a-b and is resolved in exact mode against dictionary
						// exact names.
						indexString = indexString.substring(1, indexString.length() - 1);
						DataModelNode result = findDataModelNodeByPath(root, indexString, true);
						if (result != null)
							return result;
						return null;
					}

					if (!validateIndex(indexString))
						return null;
					// A non-numeric index (a back reference) becomes Integer.MAX_VALUE, so the
					// search starts at the last child. GET(2) with 5 children tries 2, 1, 0.
					// GET(9) with 3 children tries 2, 1, 0.
					int index = getIndex(indexString);
					
					// we iterate over child nodes backward and use the first one that
					// resolves the rest of the model path
					for (int i = Math.min(cnt - 1, index); i >= 0; i--) {
						// if we have a dictionary, we need
						// to get the dynamic child
						DataModelNode child = root.getChild(i);
						while ((child instanceof de.dorrevia.mtext.format.datamapping.DictionaryDataModelNode) && (child.getChildLength() > 0)) {
							child = child.getChild(0);
						}

						if (modelPath.length() == 0) {
							// With nothing left to resolve, the child at min(cnt - 1, index) is
							// returned. With no children at all, the result is null.
							return child;
						}
						
						DataModelNode result = findDataModelNodeByPath(child, modelPath, exact);
						if (result != null) {
							return result;
						}
					}
					return null;

				default:
					// Other functions are accepted only as the final step.
					if (modelPath.length() == 0)
						return root;
					return null;
			}
		}
		
		DataModelNode result = null;
		
		// we iterate over all child nodes and check for the one that corresponds to the specified path token
		for (int i = 0; i < cnt && result == null; i++) {
			DataModelNode child = root.getChild(i);
			
			// either use node name or exact name for comparison, depending on current mode
			String name = child.getName();
			// Exact mode is used only for GET("..."). There, a dictionary node is compared by its
			// exact name when it has one.
			if (exact && (child instanceof DictionaryDataModelNode)) {
				String exactName = ((DictionaryDataModelNode) child).getExactName();
				if (exactName != null && exactName.length() > 0)
					name = exactName;
			}
			
			// Because name of dictionary entries which is "" has to match all elements.
			// Furthermore, we also use a simple support for wildcard selectors
			if (name.length() == 0 || (childName.equalsIgnoreCase(name)
					|| childName.startsWith(Character.toString('*')))) {
				// Names compare ignoring case, and a step starting with '*' matches every child.
				// With no rest, the first match is returned at once.
				if (modelPath.length() == 0)
					return child;
				
				result = findDataModelNodeByPath(child, modelPath, exact);
			}
		}

		return result;
	}
	
	/**
	 * Validate an index string.
	 * @param index index to validate
	 * @return <code>true</code> if index is valid, <code>false</code> otherwise
	 */
	private boolean validateIndex(String index) {
		// Integers, including negative ones, are valid. Otherwise, the first '*' (or, if there is
		// no '*', the first '$') must not be the last character, e.g. "$i" is valid, "x$" is not,
		// and "abc" is not.
		try {
			Integer.valueOf(index);
		}
		catch (NumberFormatException ex) {
			int vx = index.indexOf("*");
			if (vx < 0)
				vx = index.indexOf("$");
			if (vx < 0 || vx == index.length() - 1)
				return false;
		}
			
		return true;
	}
	
	/**
	 * Convert an index string to a numeric value.
	 * @param index index to translate
	 * @return translated index value, <code>Integer.MAX_VALUE</code> if value
	 * could not be translated into an integer
	 */
	private int getIndex(String index) {
		try {
			return Integer.valueOf(index).intValue();
		}
		catch (NumberFormatException ex) {
		}

		// we have an index with back reference to other variable
		return Integer.MAX_VALUE;
	}
	
	public Iterator<DataModelNode> getBuiltInDataModels() {
		// The iterator runs over the live map values in HashMap order, which is unspecified.
		return mBuiltIn.values().iterator();
	}
	
	/**
	 * Create built-in data model for "CurrentUser" data model. 
	 * @return data model node
	 */
	private DataModelNode createCurrentUserModel() {
		DataModelNode result = new DataModelNode("CurrentUser");
		
		appendUserAttributes(result);
		
		return result;
	}
	
	/**
	 * Append role attributes to data model node.
	 * @param result data model node to append to
	 */
	public static void appendRoleAttributes(DataModelNode result) {
		DataModelNode node = new DataModelNode("fullName");
		result.appendChild(node);

		node = new UniversalNode("Attribute");
		result.appendChild(node);
		
		// user
		node = new UniversalNode("User");
		result.appendChild(node);
	}

	/**
	 * Append user attributes to data model node.
	 * @param result data model node to append to
	 */
	public static void appendUserAttributes(DataModelNode result) {
		DataModelNode node = new DataModelNode("loginId");
		result.appendChild(node);

		node = new DataModelNode("firstName");
		result.appendChild(node);

		node = new DataModelNode("title");
		result.appendChild(node);

		node = new DataModelNode("lastName");
		result.appendChild(node);

		node = new DataModelNode("loginName");
		result.appendChild(node);

		node = new DataModelNode("presentationName");
		result.appendChild(node);

		node = new DataModelNode("language");
		result.appendChild(node);

		node = new DataModelNode("location");
		result.appendChild(node);

		node = new DataModelNode("position");
		result.appendChild(node);

		node = new DataModelNode("room");
		result.appendChild(node);

		node = new DataModelNode("telephone");
		result.appendChild(node);

		node = new DataModelNode("fax");
		result.appendChild(node);

		node = new DataModelNode("email");
		result.appendChild(node);

		node = new DataModelNode("absentFrom");
		result.appendChild(node);

		node = new DataModelNode("absentTo");
		result.appendChild(node);

		node = new DataModelNode("absentReason");
		result.appendChild(node);

		node = new DataModelNode("positionNr");
		result.appendChild(node);

		node = new DataModelNode("guid");
		result.appendChild(node);

		node = new DataModelNode("userClass");
		result.appendChild(node);

		node = new DataModelNode("validAlways");
		result.appendChild(node);

		node = new DataModelNode("validFrom");
		result.appendChild(node);

		node = new DataModelNode("validTo");
		result.appendChild(node);
		
		// attribute
		node = new UniversalNode("Attribute");
		result.appendChild(node);
		
		// role
		node = new UniversalNode("Role");
		result.appendChild(node);

		// reports to
		node = new UniversalNode(REPORTS_TO);
		result.appendChild(node);
	}
	
	/**
	 * Only REPORTS_TO is used when building nodes. Changing the other constants does not rename
	 * the nodes, which use literals.
	 */
	public static final String REPORTS_TO = "ReportsTo";
	public static final String ROLE = "Role";
	public static final String ATTRIBUTE = "Attribute";
	public static final String USER = "User";
	
	/**
	 * Create built-in data model for "Users" data model. 
	 * @return data model node
	 */
	private DataModelNode createUsersNode() {
		DataModelNode result = new DataModelNode("Users");
		// The empty name matches any step, so Users.<anything>.loginId resolves.
		DataModelNode all = new DataModelNode("");
		result.appendChild(all);
		
		appendUserAttributes(all);
		
		return result;
	}
	
	/**
	 * Create built-in data model for "Roles" data model. 
	 * @return data model node
	 */
	private DataModelNode createRolesNode() {
		DataModelNode result = new DataModelNode("Roles");
		DataModelNode all = new DataModelNode("");
		result.appendChild(all);
		
		appendRoleAttributes(all);
		
		return result;
	}
	
	/**
	 * Builds a canonical name for compatibility checks. It is the node's refFile path, or the
	 * nearest ancestor's refFile or resource name plus a dotted path, or the model file path. It
	 * is null for built-ins or unresolved paths.
	 */
	private String getAbsDataModelName(IProject project, String modelResource, String modelPath) {
		DataModelDesc desc = findDataModelByPath(project, modelResource, modelPath, false);
		if (desc == null)
			return null;
		String refFile = desc.getNode().getRefFile();
		if (refFile != null && !"".equals(refFile)) {
			return PathUtil.toMTextPath(new Path(refFile), true);
		}
		else {
			String path = desc.getNode().getName();
			DataModelNode node = desc.getNode().getParentNode();
			while (node != null) {
				String file = node.getRefFile();
				if (!StringUtilities.isEmpty(file)) {
					file = PathUtil.toMTextPath(new Path(file), true);
					// If Address sits under Customer and Customer refers to file F, the result is
					// "F:Address". If only Customer's parent refers to F, the result is
					// "F:Customer.Address".
					return file + ":" + path;
				}
				else {
					if (node instanceof DataModel) {
						file = node.getResourceName();
						if (!StringUtilities.isEmpty(file)) {
							file = PathUtil.toMTextPath(new Path(file), true);
							return file + ":" + path;
						}
					}
				}
				path = node.getName() + '.' + path;
				node = node.getParentNode();
			}
			
			if (desc.getResource() == null)	// model is builtin?
				return null;
			
			return PathUtil.toMTextPath(desc.getResource().getFullPath(), true);
		}
	}

	@Override
	public boolean isCompatible(IProject project, String modelResource1, String modelPath1, String modelResource2,
			String modelPath2) {
		String absName1 = getAbsDataModelName(project, modelResource1, modelPath1);
		String absName2 = getAbsDataModelName(project, modelResource2, modelPath2);
		// References are compatible when their canonical names are equal, ignoring case.
		return StringUtilities.equalsIgnoreCase(absName1, absName2);
	}
	
	public DataModelNode getDataModelNode(IProject project, String modelResource, String modelPath) {
		DataModelDesc dataModel = findDataModelByPath(project, modelResource, modelPath, false);
		return dataModel == null ? null : dataModel.mNode;
	}
	
	private static class DataModelDesc {
		private final IFile mResource;
		private final DataModelNode mNode;
		
		DataModelDesc(IFile resource, DataModelNode node) {
			mResource = resource;
			mNode = node;
		}

		/**
		 * @return the resource of the data model description
		 */
		public IFile getResource() {
			return mResource;
		}

		/**
		 * @return the node of the data model description
		 */
		public DataModelNode getNode() {
			return mNode;
		}
	}

	/**
	 * Marker type. Path resolution stops at such a node and returns it for any remaining path.
	 */
	private static class UniversalNode extends DataModelNode {

		public UniversalNode(String name) {
			super(name);
		}
	}
}
