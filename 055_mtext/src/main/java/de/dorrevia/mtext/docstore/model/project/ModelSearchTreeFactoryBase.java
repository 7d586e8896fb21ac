/*
 * Creates the search tree pieces for model resources. It resolves where each search tree
 * definition document lives, and it creates folders and roots that report the MODEL type and use
 * the MODEL user role filter. It also creates merged folders. The folders report MODEL whatever
 * ResourceType was passed to the constructor. That value is available only through this factory's
 * getResourceType().
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Locale;

/**
 * Subtype of search tree factory for support of physical model search trees
 * and model search tree folder objects.
 */
public class ModelSearchTreeFactoryBase extends SearchTreeFactoryBase {
	/**
	 * Subfolder of a project that holds the definition documents of individual folders.
	 */
	protected static String FOLDER_CONTENT_PATH=".modelsearchtree";
	protected static String SEARCH_TREE_FILENAME="modelsearchtree";
	protected static String SEARCH_TREE_SUFFIX=".mst";
	/**
	 * Evaluated once at class initialisation, giving "modelsearchtree.mst".
	 */
	public static final String SEARCH_TREE_FULL_FILENAME=SEARCH_TREE_FILENAME+SEARCH_TREE_SUFFIX;

	private final ResourceType mResourceType; 
	
	public ModelSearchTreeFactoryBase(IResourceProvider provider, String[] roles, Locale locale, ResourceType resourceType) {
		super(provider, roles, locale);
		mResourceType=resourceType;
	}

	/**
	 * A null id means the root tree, resolved by path alone without projectPath. An empty id marks
	 * a manual folder, which has no definition document. Any other id maps to
	 * projectPath/.modelsearchtree/<id>.mst, so id "sales" gives "sales.mst" in that folder.
	 */
	@Override
	protected DocumentName getSearchTreeDefinitionResourceName(FolderName projectPath, String id) {
		String docName="";
		if (id==null) {
			docName=SEARCH_TREE_FULL_FILENAME;
			return DocumentName.fromPath(docName);
		} else if (id.length()==0) { // It is a manual folder
			return null;
		} else {
			FolderName folder=new FolderName(projectPath, FOLDER_CONTENT_PATH);
			docName = id+SEARCH_TREE_SUFFIX;
			return new DocumentName(folder, docName);
		}
	}
	
	@Override
	public AbstractSearchTreeFolderBase createSearchTreeFolder(String project, String expression, String sortOrder, DocumentName id) {
		// An anonymous subclass fixes both the resource type and the role filter type to MODEL for
		// every folder this factory creates.
		return new AbstractSearchTreeFolderBase(this, project, expression, sortOrder, id, getRoles()) {
			@Override
			protected UserRolesFilterType getUserRolesFilterType() {
				return UserRolesFilterType.MODEL;
			}
			
			@Override
			public ResourceType getResourceType() {
				return ResourceType.MODEL;
			} 
		};
	} 
	
	@Override
	protected SearchTreeFolderBase createSearchTreeRoot(String project) {
		// The root uses the same MODEL overrides as ordinary folders, so a whole tree filters
		// consistently.
		return new AbstractSearchTreeFolderBase(this, project, getRoles()) {
			@Override
			protected UserRolesFilterType getUserRolesFilterType() {
				return UserRolesFilterType.MODEL;
			}
			
			@Override
			public ResourceType getResourceType() {
				return ResourceType.MODEL;
			} 
		};
	}
	
	@Override
	public SearchTreeFolderBase createMergedFolder(String name, Object parent, SearchTreeFolderBase[] originals) {
		return new SearchTreeMergedFolderBase(name, this, parent, originals, getRoles());
	}

	@Override
	protected String getSearchTreeFileName() {
		return SEARCH_TREE_FULL_FILENAME;
	}
	
	protected ResourceType getResourceType() {
		return mResourceType;
	}
}
