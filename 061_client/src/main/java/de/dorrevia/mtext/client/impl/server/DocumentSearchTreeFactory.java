/*
 * Builds a tree of search folders from XML definition resources loaded through the resource
 * provider. loadDocumentSearchTreeFolders reads the default definition into a synthetic root. read
 * loads the definition for a folder's id and hands its DOM to parseRoot, which turns folder
 * elements into DocumentSearchTreeFolderImpl nodes and documentquery elements into filters via
 * parseQueryList. A nested folder that carries an id triggers a further read of its own
 * definition, so parseFolder and read recurse into each other. Role checks compare a query's users
 * attribute with the roles given at construction, and labels starting with "%" are localized
 * through a resolver cached per parsed definition.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AndFilter;
import de.dorrevia.mtext.api.CombinedFilter;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterComparison;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.api.OrFilter;
import de.dorrevia.mtext.api.StringFilter;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.DOMResource;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentSearchTreeFactory {

	/**
	 * Base project for every read, and the project name given to nested folder nodes in
	 * parseFolder.
	 */
	private static final String DEFAULT_PROJECT_NAME = "Configuration"; //$NON-NLS-1$

    private static final String ROLES_SEPARATOR = ";"; //$NON-NLS-1$

    /**
     * Atom names with this prefix become property-description filters instead of GUID string
     * filters.
     */
    private static final String METADATA_FIELD_PREFIX = "Metadata."; //$NON-NLS-1$
    
	private static final String TAG_DOCUMENTQUERY = "documentquery"; //$NON-NLS-1$
	private static final String TAG_QUERYAND = "queryand"; //$NON-NLS-1$
	private static final String TAG_QUERYOR = "queryor"; //$NON-NLS-1$
	private static final String TAG_QUERYATOM = "queryatom"; //$NON-NLS-1$
	private static final String TAG_FOLDER = "folder"; //$NON-NLS-1$

	private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
	private static final String ATTRIBUTE_OPERATOR = "operator"; //$NON-NLS-1$
	private static final String ATTRIBUTE_VALUE = "value"; //$NON-NLS-1$
	private static final String ATTRIBUTE_ROLES = "users" ;  //$NON-NLS-1$
	private static final String ATTRIBUTE_ID = "id" ;  //$NON-NLS-1$
	private static final String ATTRIBUTE_DSC = "dsc" ;  //$NON-NLS-1$
	
	
	/**
	 * Subfolder of the project that holds definitions addressed by id; the default definition lies
	 * directly in the project folder.
	 */
	protected static String FOLDER_CONTENT_PATH = ".documenttree"; //$NON-NLS-1$
	protected static String SEARCH_TREE_FILENAME = "documenttree"; //$NON-NLS-1$
	protected static String SEARCH_TREE_SUFFIX = ".dst"; //$NON-NLS-1$
	
	public final static String SEARCH_TREE_FULL_FILENAME = SEARCH_TREE_FILENAME + SEARCH_TREE_SUFFIX;
	
	private MTextImpl mText;
	
	private IResourceProvider mResourceProvider;

	private Set<String> mRoles;

	private final Locale mLocale;

	private DataProviderManager mDataProviderManager;
	
	/**
	 * The roles go into a sorted set, and EVERYONE is always added, so a query whose users
	 * attribute parseRoot maps to EVERYONE always passes isRoleAllowed.
	 */
	public DocumentSearchTreeFactory(MTextImpl mtext, IResourceProvider provider, String []roles, Locale locale) {
		mText = mtext;
		mResourceProvider = provider;
		mRoles = new TreeSet<String>(Arrays.asList(roles));
        mRoles.add(MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE);
		mLocale = locale;
		mDataProviderManager = new DataProviderManager(mText.getUserInformationProvider());
	}
	
    /**
     * True as soon as one given role is held; an empty array yields false.
     */
    private boolean isRoleAllowed(String[] roles) {
        for (String role : roles) {
            if (mRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }

	public DocumentSearchTreeFolderImpl createSearchTreeFolder(final String name, final Filter filter,
			final String[] roles, final String id) {
		final DocumentSearchTreeFolderImpl folder = new DocumentSearchTreeFolderImpl(mText, name, filter, id);
		return folder;
	}
	
	protected DocumentSearchTreeFolderImpl createSearchTreeRoot() {
		final DocumentSearchTreeFolderImpl folder = new DocumentSearchTreeFolderImpl(mText, "DocumentTree", null, null);
		return folder;
	}
	
	/**
	 * Example: a null id gives projectPath/documenttree.dst, the id "sales" gives
	 * projectPath/.documenttree/sales.dst, and an empty id gives null.
	 */
	protected DocumentName getSearchTreeDefinitionResourceName(final FolderName projectPath, String id) {		
		FolderName folder = projectPath;		
		String docName = "";
		if (id == null) {
			// no id: the default document tree document  
			docName = SEARCH_TREE_FULL_FILENAME;			
		}
		else {
			if (id.length() == 0) {
				return null;
			}
			folder = new FolderName(projectPath, FOLDER_CONTENT_PATH);
			docName = id + SEARCH_TREE_SUFFIX;			
		}
		return new DocumentName(folder, docName);
	}
	
	
	protected String getSearchTreeFileName() {
		return SEARCH_TREE_FULL_FILENAME;		
	}
	
	
	private ResourceType getSearchTreeDefinitionResourceType() {
		return ResourceType.DOCUMENT_SEARCH_TREE;		
	}
	
	
	/**
	 * Handles the top level of one definition: folder elements, matched case-insensitively, are
	 * added to parent and descended into, while a documentquery element either sets parent's
	 * virtual filter or marks parent as not allowed.
	 */
	private void parseRoot(final DocumentSearchTreeFolderImpl parent, final Node node, final FolderName project, final FolderName resourceProject) throws IOException {		
		final NodeList list = node.getChildNodes();
		final CachedLocalizator cachedLocalizator = new CachedLocalizator(); 
		
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			final String childName = child.getNodeName();
			if (TAG_FOLDER.equalsIgnoreCase(childName)) {
				final DocumentSearchTreeFolderImpl subFolder = createSearchTreeNode(child, project.getProjectName(), resourceProject, cachedLocalizator);
				parent.addFolder(subFolder);
				parseFolder(child, subFolder, resourceProject, cachedLocalizator);
			} else if (TAG_DOCUMENTQUERY.equalsIgnoreCase(childName)) {			
				String roles = getNamedAttribute(child.getAttributes(), ATTRIBUTE_ROLES);
				// A missing or empty users attribute counts as EVERYONE, which the constructor
				// always adds to mRoles.
				if (roles == null || roles.length() == 0) {
                    roles = MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE;
				}
				if (isRoleAllowed(roles.split(ROLES_SEPARATOR))) {					
					// The AndFilter only collects the parsed entries; just its first entry becomes
					// the virtual filter, and any further top-level entries are ignored.
					final CombinedFilter dummyQuery = new AndFilter(null);
					parseQueryList(child, dummyQuery);
					if (!dummyQuery.isEmpty()) {
						parent.setVirtualFilter(dummyQuery.get(0));
					}
				}
				else {
					// parseFolder reads this flag after read(stChild) and drops a folder that has
					// been marked this way.
					parent.setRolesAllowed(false);
				}
			}
		}		
		
	}	
	
	/**
	 * Walks child elements with lowercased names: atoms become leaf filters, while queryand and
	 * queryor become combined filters that are filled recursively.
	 */
	private void parseQueryList(final Node parent, final CombinedFilter parentQuery) throws IOException {		
		final NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			final String childName = child.getNodeName().toLowerCase();
			if (TAG_QUERYATOM.equals(childName)) {
				Filter query = createQueryAtomNode(child);
				addQuery(parentQuery, query);
			} else if (TAG_QUERYAND.equals(childName)) {
				CombinedFilter query = createQueryAndNode(child);
				// The combined filter is added before it is filled; the parent holds the same
				// object, so the entries added during recursion still show up in it.
				parentQuery.add(query); 
				parseQueryList(child, query);
			} else if (TAG_QUERYOR.equals(childName)){
				CombinedFilter query = createQueryOrNode(child);
				parentQuery.add(query);
				parseQueryList(child, query);
			}
		}
	}	
	
	private void addQuery(final CombinedFilter parent, final Filter child) {
		parent.add(child);
	}

	/**
	 * Copies text up to each '$' and lets DataProviderManager parse the expression after it,
	 * appending the parsed value and resuming at the position it reports.
	 */
	protected String parseValue(final String value) {
		if (value == null) {
			return null;
		}
		
		int idx = value.indexOf('$');
		if (idx < 0) {
			return value;
		}
		
		final StringBuilder result = new StringBuilder();
		int prev = 0;
		while (idx > -1) {
			if (prev < idx) {
				result.append(value.substring(prev, idx));
			}
			// Parsing starts at idx + 1, just past the '$'.
			final DataProviderManager.ParseResult parsed = mDataProviderManager.parse(0, value, idx + 1, null, null, false);
			if (parsed == null) {
				// With no parse result the '$' is kept literally and the scan resumes at the next
				// character, so for "x$y" with a null parse the output is "x$y".
				result.append('$');
				prev = idx + 1;
			}
			else {
				result.append(parsed.getValue());
				prev = parsed.getPos();
			}
			idx = value.indexOf('$', prev);
		}
		if (prev < value.length()) {
			result.append(value.substring(prev));
		}
		return result.toString();
	}
	
	
	private Filter createQueryAtomNode(final Node node) {
		final NamedNodeMap nodes = node.getAttributes();
		final String name = getNamedAttribute(nodes, ATTRIBUTE_NAME);
		final String operator = getNamedAttribute(nodes, ATTRIBUTE_OPERATOR);
		String value = getNamedAttribute(nodes, ATTRIBUTE_VALUE);
		final String description = getNamedAttribute(nodes, ATTRIBUTE_DSC);
		
		// valueOf throws IllegalArgumentException for an unknown operator, and also for a missing
		// one, because a missing attribute arrives as "".
		final ListFilterComparison comp = ListFilterComparison.valueOf(operator);

		value = parseValue(value);
		
		if (name.startsWith(METADATA_FIELD_PREFIX)) {
			return new PropertyDescriptionSimpleFilter(name, FilterComparison.fromIdent(comp.ident()), value, description);
		}
		else { 		
			// Only the first letter counts, so a name such as "Modified" maps to MODIFIER_GUID; an
			// empty name makes charAt throw StringIndexOutOfBoundsException.
			switch (name.toLowerCase().charAt(0)) {
			case 'c':
				return new StringFilter(FilterField.AUTHOR_GUID, 
						FilterComparison.fromIdent(comp.ident()), 
						value,
						false,
						true);				
			case 'm':
				return new StringFilter(FilterField.MODIFIER_GUID, 
						FilterComparison.fromIdent(comp.ident()), 
						value,
						false,
						true);
			case 'p':
				return new StringFilter(FilterField.PRINTER_GUID, 
						FilterComparison.fromIdent(comp.ident()), 
						value,
						false,
						true);
			}
		}
		
		// Other first letters give null, which parseQueryList passes unchanged into the combined
		// filter.
		return null;
	}
	
	private CombinedFilter createQueryAndNode(final Node dummy) {
		return new AndFilter(null);
	}

	private CombinedFilter createQueryOrNode(final Node dummy) {
		return new OrFilter(null);
	}
	
	
	/**
	 * Recurses over nested folder elements; unlike parseRoot it matches the folder tag
	 * case-sensitively.
	 */
	private void parseFolder(final Node node, final DocumentSearchTreeFolderImpl parent, final FolderName resourceProject, final CachedLocalizator cachedLocalizator) throws IOException {		
		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			final String childName = child.getNodeName();
			if (TAG_FOLDER.equals(childName)) {
				final DocumentSearchTreeFolderImpl stChild = createSearchTreeNode(child, DEFAULT_PROJECT_NAME, resourceProject, cachedLocalizator);
				// A nested folder with its parent's non-empty id is skipped. Only this direct
				// self-reference is caught.
				if (stChild.getId().length() == 0 || !stChild.getId().equals(parent.getId())) {
					// Loads the child's own definition by id, if it has one. That may mark it not
					// allowed, in which case it is neither added nor descended into.
					if (stChild.getId().length() > 0) {
						read(stChild);
					}
					if (stChild.isRolesAllowed()) {
						parent.addFolder(stChild);
						parseFolder(child, stChild, resourceProject, cachedLocalizator);
					}
				}
			}
		}		
	}
	
	/**
	 * Missing name or dsc attributes arrive as "", so the startsWith checks never see null from an
	 * absent attribute.
	 */
	private DocumentSearchTreeFolderImpl createSearchTreeNode(final Node node, 
			final String projectName, 
			final FolderName resourceProject,
			final CachedLocalizator cachedLocalizator) {
		final NamedNodeMap attributes = node.getAttributes();
		String name = getNamedAttribute(attributes, ATTRIBUTE_NAME);
		final String id = getNamedAttribute(attributes, ATTRIBUTE_ID);

		if (name.startsWith("%")) { //$NON-NLS-1$
			name = localize(resourceProject, cachedLocalizator, name);
		}
		
		String description = getNamedAttribute(attributes, ATTRIBUTE_DSC);
		// Is it a translation? //
		if (description.startsWith("%")) { //$NON-NLS-1$
			description= localize(resourceProject, cachedLocalizator, description);
		}		
		// The node starts without a filter; a filter can only come later, through setVirtualFilter
		// when read parses the node's own definition.
		final DocumentSearchTreeFolderImpl result = createSearchTreeFolder(name, null, null, id);
		result.setDescription(description);
		return result;
	}	
	
	/**
	 * Returns "" rather than null when the attribute is absent.
	 */
	private String getNamedAttribute(final NamedNodeMap nodes, final String attrName) {
		String result = ""; //$NON-NLS-1$
		final Node attr = nodes.getNamedItem(attrName);
		if (attr != null) {
			result = attr.getNodeValue();
		}
		return result;
	}	

	/**
	 * Loads the definition selected by parent's id from the Configuration project and parses it
	 * into parent.
	 */
	public void read(final DocumentSearchTreeFolderImpl parent) throws IOException {
		Exception error = null;
		final FolderName base = FolderName.fromProjectName(DEFAULT_PROJECT_NAME);
		// The root has a null id and so reads the default file, while an id selects a file under
		// .documenttree.
		final DocumentName treeName = getSearchTreeDefinitionResourceName(base, parent.getId());						
		final ResourceType resourceType = getSearchTreeDefinitionResourceType();
		try {			
			final IResource resource = mResourceProvider.loadResource(base, treeName, resourceType);		
			if (resource instanceof DOMResource) {
				final Document document = ((DOMResource) resource).getDocument();
				if (document != null) {
					// The resource's own project folder, not base, becomes the source for
					// localizing "%" labels.
					parseRoot(parent, document, base, resource.getName().getFolderName().getProjectFolder());
				}
			}
		}
		catch(ResourceNotFoundException ex) {                                     
			// A missing definition is only logged; parent keeps whatever it already held and no
			// exception is raised.
			Debug.message("Search tree "+treeName+" was not found. Base project is "+DEFAULT_PROJECT_NAME, 5); //$NON-NLS-1$ //$NON-NLS-2$ 
			Debug.message(ex.getMessage(), 5);
		}
		catch(ProviderException ex) {
			error = ex;
		}
		finally {
			// Only a ProviderException reaches this point as an error; it is logged and rethrown
			// as an IOException, while other runtime exceptions pass through uncaught.
			if (error != null) {
				final String message = "Error reading search tree "+treeName+". Base project is "+DEFAULT_PROJECT_NAME+". "+error.getMessage();				                       //$NON-NLS-1$ //$NON-NLS-2$
				Debug.reportException(message, error);
				throw new IOException(message);
			}
		}
	}

	/**
	 * Holds the resolver for one parseRoot call so that the label bundle is read at most once per
	 * definition, even across recursive parseFolder calls.
	 */
	private static class CachedLocalizator {
		
		private LocalizedStringResolver mResolver;

		public LocalizedStringResolver getResolver() {
			return mResolver;
		}

		public void setResolver(final LocalizedStringResolver resolver) {
			mResolver = resolver;
		}
	}

	/**
	 * The resolver is loaded on first use and then stored in the cache; later calls reuse it.
	 */
	private LocalizedStringResolver getLocalizator(final CachedLocalizator localizator, final FolderName resourceProject) {
		LocalizedStringResolver result = localizator.getResolver();
		if (result == null) {
			// The bundle name always uses the default file name under resourceProject, even for
			// definitions that were loaded by id.
			final DocumentName docName = DocumentName.fromResourceName(resourceProject.toString() + "\\" + getSearchTreeFileName()); //$NON-NLS-1$
			result = LocalizedStringResolver.readResourceBundle(mResourceProvider, docName.toString(), mLocale);
			localizator.setResolver(result);
		}
		return result;
	}
	
	private String localize(final FolderName resourceProject, final CachedLocalizator cachedLocalizator, String name) {
		final LocalizedStringResolver localizator = getLocalizator(cachedLocalizator, resourceProject);
		name = localizator.resolve(new InternationalLabel(name));
		return name;
	}

	/**
	 * Returns the children of the first top-level folder, an empty list when the definition
	 * produced no folders, or null when reading failed.
	 */
	public List<DocumentSearchTreeFolderImpl> loadDocumentSearchTreeFolders() {
		final DocumentSearchTreeFolderImpl root = createSearchTreeRoot();
		try {
			read(root);
			// Remove base level, that contains only one element... 
			// if every search tree root folder has just one subfolder  
			if (!root.isLeaf()) {
				// The synthetic root and its first child are both dropped: with root → Main → [A,
				// B], the result is [A, B], and any further top-level folders are not returned.
				return ((DocumentSearchTreeFolderImpl) root.getSubfolder(0)).getSubfolderList();
			}
			return Collections.EMPTY_LIST;
		}
		catch (IOException ex) {
			Debug.message("Error loading document tree", 5); //$NON-NLS-1$
			Debug.message(ex.getMessage(), 5);
			return null;
		}		
	}
}
