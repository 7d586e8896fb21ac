package de.dorrevia.mtext.tonic.workbench.common;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.format.data.DataBindingDefinitionLoader;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;

/**
 * utils for the editor
 */
public class TonicWorkbenchCommonUtils {
	public static final String NODE_PATH_REGEX_INSTANCE_ITEM = "instance[(][0-9]+[)]";
	/**
	 * A node path starts with "$" followed by word characters, e.g. "$customer.address".
	 */
	public static final String NODE_PATH_REGEX = "[$]\\w+(([.]\\w+)|(" + NODE_PATH_REGEX_INSTANCE_ITEM + "))*";
	public static final String NODE_PATH_REGEX_STRING = "^" + NODE_PATH_REGEX + "$";
	/**
	 * A foreach script is understood only when the whole script is a node path. Any other
	 * expression yields no ForEachData.
	 */
	public static final String FOR_EACH_REGEX_STRING = NODE_PATH_REGEX_STRING;

	public static class ForEachData {
		public String[] nodePath;
		public String alias;

		public ForEachData(String[] nodePath, String alias) {
			this.nodePath = nodePath;
			// The alias is normalised here, but nodePath is kept as passed in.
			this.alias = DataNode.normalizeNodeName(alias);
		}

		/**
		 * The alias wins; otherwise the last path segment is used, e.g. ["customer", "address"]
		 * gives "address".
		 */
		public String getOutputNodeName() {
			return !StringUtilities.isEmpty(alias) ? alias : nodePath[nodePath.length - 1];
		}
	}

	/**
	 * Resolves the for each data of a part.
	 * 
	 * @param part
	 * @return
	 */
	public static ForEachData resolveForEachData(AbstractPart part) {
		ForEach forEach = part.getForEach();
		return getForEachData(forEach);
	}

	/**
	 * Returns null for a missing or empty script, or for a script that is not a plain node path.
	 */
	public static ForEachData getForEachData(ForEach forEach) {
		if(forEach == null || StringUtilities.isEmpty(forEach.getScript())) {
			return null;
		}

		boolean matchesPath = forEach.getScript().matches(FOR_EACH_REGEX_STRING);
		if(matchesPath) {
			// getNodePath trims, but the match above uses the untrimmed script, so surrounding
			// whitespace is already rejected.
			String[] nodePath = getNodePath(forEach.getScript());
			if(nodePath != null) {
				return new ForEachData(nodePath, forEach.getAlias());
			}
		}

		return null;
	}

	/**
	 * Find the name used for the loop.
	 * 
	 * @param forEach
	 * @return
	 */
	public static String getForEachOutputNodeName(ForEach forEach) {
		ForEachData forEachData = getForEachData(forEach);
		if(forEachData != null) {
			return forEachData.getOutputNodeName();
		}

		return null;
	}

	/**
	 * Adds the foreach node definition to the list of node definitions. The
	 * foreach may refer to a node within the list of definitions or to a node
	 * within the metadata definitions of the top most part.
	 * 
	 * @param result
	 * @param part
	 */
	public static void addForEachNodeDef(List<AbstractDataNodeDef> result, AbstractPart part) {
		// Lookup order is the definitions collected so far, then the root part's metadata
		// definition. If neither matches, nothing is added.
		ForEach forEach = part.getForEach();
		if(forEach != null) {
			ForEachData forEachData = getForEachData(part.getForEach());
			if(forEachData == null) {
				return;
			}

			// The data definition of the node referenced by the foreach is the definition
			// within
			// the current list of definitions or within the current part metadata.
			AbstractDataNodeDef def = findDefinition(result, Arrays.asList(forEachData.nodePath));

			if(def == null) {
				// we don't have a definition for the node, so try the metadata of the part
				ParamDef metadataDef = getMetadataDef(part);

				// The metadata definition is searched as a one-element list, so the first path
				// segment must equal its name.
				def = findDefinition(Arrays.asList(metadataDef), Arrays.asList(forEachData.nodePath));
			}

			addForEachNodeDefinition(result, forEachData, def);
		}
	}

	/**
	 * Adds the foreach node definition to the list of node definitions. The
	 * foreach must refer to a node within the list of definitions
	 * 
	 * @param result
	 * @param forEach
	 */
	public static void addTargetForEachNodeDef(List<AbstractDataNodeDef> result, ForEach forEach) {
		// Unlike addForEachNodeDef, this has no metadata fallback.
		if(forEach != null) {
			ForEachData forEachData = getForEachData(forEach);
			if(forEachData == null) {
				return;
			}

			// The data definition of the node referenced by the foreach is the definition
			// within the current list of definitions.
			AbstractDataNodeDef def = findDefinition(result, Arrays.asList(forEachData.nodePath));

			addForEachNodeDefinition(result, forEachData, def);
		}
	}

	/**
	 * Adds the data node definitions to the list of data node definitions. Whether
	 * a data node definition with the same name in the list is replaced depends on
	 * <code>overwrite</code>.
	 * 
	 * @param result
	 *          List of data node definitions.
	 * @param newDefs
	 *          New data node definitions to be added.
	 * @param overwrite
	 *          <code>true</code> existing definition with the same node name will be
	 *          overwritten by the new definition. <code>false</code> the new
	 *          definition will only be added if the definition can not be found in
	 *          the result
	 */
	public static void addDataNodeDefsUniqueName(List<AbstractDataNodeDef> result,
			Iterable<AbstractDataNodeDef> newDefs, boolean overwrite) {
		for(AbstractDataNodeDef dataNodeDef : newDefs) {
			addDataNodeDefUniqueName(result, dataNodeDef, overwrite);
		}
	}

	/**
	 * Adds the data node definition to the list of data node definitions. The new
	 * definition will be added to the list of definitions if no definition with
	 * the same node name exists or will replace an existing node definition with
	 * the same node name if <code>overwrite</code> is set.
	 * 
	 * @param result
	 *          List of data node definitions.
	 * @param newDef
	 *          The data node definition to be added.
	 * @param overwrite
	 *          <code>true</code> existing definition with the same node name will be
	 *          overwritten by the new definition. <code>false</code> the new
	 *          definition will only be added if the definition can not be found in
	 *          the result
	 */
	public static void addDataNodeDefUniqueName(List<AbstractDataNodeDef> result, AbstractDataNodeDef newDef, boolean overwrite) {
		// Null definitions and definitions without a name are silently skipped.
		if(newDef == null) {
			return;
		}

		String newName = newDef.getName();
		if(newName == null) {
			return;
		}

		// Replace existing definitions with the same name
		for(ListIterator<AbstractDataNodeDef> it = result.listIterator( ); it.hasNext( ); ) {
			AbstractDataNodeDef def = it.next( );
			// Names match case-insensitively and only the first match counts. With overwrite, the
			// new definition takes that slot, so list order is preserved; without it, the existing
			// one is kept.
			if(newName.equalsIgnoreCase(def.getName( ))) {
				if(overwrite) {
					it.set(newDef);
				}
				return;
			}
		}

		// Add the data definition to the list of data definitions
		result.add(newDef);
	}

	/**
	 * Returns the data definitions of all parts available in the parent parts and
	 * the current part. It includes all of the following :
	 * <ul>
	 * <li>data definitions of the current and parent parts</li>
	 * <li>data definitions of imported parts which are used in the parent parts</li>
	 * <li>the metadata Definition if addMetadata is set to true</li>
	 * </ul>
	 * 
	 * @param startElement
	 *          The element for which the data definitions should be retrieved.
	 * @param ignoreNodesOfStartElement
	 *          If value is <code>true</code> then the data definitions of the start
	 *          element will be ignored.
	 * @param ignoreForEachOfStartElement
	 *          If value is <code>true</code> then the for each of the start element
	 *          will be ignored.
	 * @param addMetadata
	 *          If value is <code>true</code> then the meta data definition will be
	 *          added as the last node of the result.
	 * @return ArrayList with all data definitions found.
	 */
	public static List<AbstractDataNodeDef> getDataNodeDefs(Element startElement, boolean ignoreNodesOfStartElement,
			boolean ignoreForEachOfStartElement, boolean addMetadata) {
		return getDataNodeDefs(startElement, null, ignoreNodesOfStartElement, ignoreForEachOfStartElement, addMetadata);
	}

	/**
	 * Returns the data definitions of all parts available in the parent parts and
	 * the current part. It includes all of the following :
	 * <ul>
	 * <li>data definitions of the current and parent parts</li>
	 * <li>data definitions of the output settings if outputSettings != null</li>
	 * <li>data definitions of imported parts which are used in the parent parts</li>
	 * <li>the metadata Definition if addMetadata is set to true</li>
	 * </ul>
	 * 
	 * @param startElement
	 *          The element for which the data definitions should be retrieved.
	 * @param outputSettings
	 *          The output settings from which the data node definitions should be
	 *          read.
	 * @param ignoreNodesOfStartElement
	 *          If value is <code>true</code> then the data definitions of the start
	 *          element will be ignored.
	 * @param ignoreForEachOfStartElement
	 *          If value is <code>true</code> then the for each of the start element
	 *          will be ignored.
	 * @param addMetadata
	 *          If value is <code>true</code> then the meta data definition will be
	 *          added as the last node of the result. Local definitions with the
	 *          same name take precedence over it.
	 * @return ArrayList with all data definitions found.
	 */
	public static List<AbstractDataNodeDef> getDataNodeDefs(Element startElement, OutputSettings outputSettings,
			boolean ignoreNodesOfStartElement, boolean ignoreForEachOfStartElement, boolean addMetadata) {
		// A null start element yields an empty list.
		List<AbstractDataNodeDef> result = new ArrayList<AbstractDataNodeDef>( );
		if(startElement == null) {
			return result;
		}

		// definitions of the parents of the extension part references, starting with the top most
		List<PartRef> extensionParts = AbstractPartInstance.getTopExtensionPartRefs((AbstractElement) startElement);
		// With overwrite false, the first definition added under a name is kept, so outer
		// definitions win over inner ones of the same name. Foreach loop nodes always replace.
		for(int i = extensionParts.size( ) - 1; i >= 0; i--) {
			PartRef part = extensionParts.get(i);
			boolean addFromOutputSettings = false;
			// Output settings are read only for the start element's own chain, never for the
			// extension parents.
			addAllDataNodeDefs(result, part.getParent( ), null, false, false,
					addFromOutputSettings);
		}

		// root part and all parents
		addAllDataNodeDefs(result, startElement, outputSettings, ignoreNodesOfStartElement, ignoreForEachOfStartElement, false);

		if(addMetadata) {
			// The metadata definition is appended without a name check. A local definition of the
			// same name stays earlier in the list, and findDefinition returns the first match.
			ParamDef metadataDef = getMetadataDef(startElement);
			// local definitions with the same name are found before the meta data
			result.add(metadataDef);
		}

		return result;
	}

	/**
	 * The chain covers element and its ancestors, up to and including the first PartRef.
	 */
	private static void addAllDataNodeDefs(List<AbstractDataNodeDef> result, Element element, OutputSettings outputSettings,
			boolean ignoreNodesOfStartElement, boolean ignoreForEachOfStartElement, boolean overwrite) {
		// Find the part chain starting at element
		List<Element> queue = new ArrayList<Element>( );
		// root part and the parents
		for(Element e = element; e != null; e = e.getParent( )) {
			queue.add(e);
			if(e instanceof PartRef) {
				break;
			}
		}

		// root dataNodeDefinition
		// The output settings are either contained in the RootPart or in the
		// child part attribute of the parent part ref. The output settings
		// take precedence over the node definitions of the root part.
		if(outputSettings != null && !ignoreNodesOfStartElement) {
			// Output settings are added before the part definitions, so with overwrite false they
			// take precedence.
			addDataNodeDefs(result, outputSettings, overwrite);
		}

		// start with the top most element and work down to element
		for(int i = queue.size( ) - 1; i >= 0; i--) {
			Element e = queue.get(i);
			// part definition is added to the end of the definitions
			if(e instanceof AbstractPart) {
				AbstractPart part = (AbstractPart) e;

				// ignore for each for the passed start node
				boolean addForEach = ignoreForEachOfStartElement ? (element != e) : true;
				boolean addLocalDataDef = ignoreNodesOfStartElement ? (element != e) : true;

				addDataNodeDefs(result, part, addLocalDataDef, addForEach, overwrite);
			}
		}
	}

	private static void addDataNodeDefs(List<AbstractDataNodeDef> result, AbstractPart part,
			boolean addLocalDataDef, boolean addForEachDataDef, boolean overwrite) {

		if(addLocalDataDef) {
			ItemList<AbstractDataNodeDef> dataDefinitions = part.getDataDefinition( );
			for(AbstractDataNodeDef dataNodeDef : dataDefinitions) {
				addDataNodeDefUniqueName(result, dataNodeDef, overwrite);
			}
		}

		if(addForEachDataDef) {
			addForEachNodeDef(result, part);
		}
	}

	/**
	 * Adds the data node definition of the output settings to the list of data node
	 * definitions. If a data node definition with the same name exists the entry
	 * will be replaced if <code>overwrite</code> is set.
	 * 
	 * @param result
	 * @param outputSettings
	 * @param overwrite
	 */
	public static void addDataNodeDefs(List<AbstractDataNodeDef> result, OutputSettings outputSettings, boolean overwrite) {
		ItemList<AbstractDataNodeDef> dataDefinitions = outputSettings.getDataDefinition( );
		for(AbstractDataNodeDef dataNodeDef : dataDefinitions) {
			addDataNodeDefUniqueName(result, dataNodeDef, overwrite);
		}
	}

	/**
	 * Checks whether an <code>element</code> belongs to the parent chain of another
	 * <code>Element</code> (<code>parent</code>).
	 * 
	 * @param element
	 *          The <code>Element</code> which should be a sub element of
	 *          <code>parent</code>.
	 * @param parent
	 *          The top <code>Element</code> of <code>element</code>.
	 * @return <code>true</code> if <code>parent</code> is <code>element</code>
	 *         or one of its parents
	 */
	public static boolean isElementChildOf(Element element, Element parent) {
		for(Element e = element; e != null; e = e.getParent( )) {
			// The element itself counts as a match.
			if(e.equals(parent)) {
				return true;
			}
		}

		return false;
	}

	public static ParamDef getMetadataDef(Element element) {
		// Assumes the element is attached to a document with a root part.
		return element.getRoot( ).getRootPart( ).getMetadataNodeDef( );
	}

	private static void addForEachNodeDefinition(List<AbstractDataNodeDef> result, ForEachData forEachData, AbstractDataNodeDef def) {
		// we found a matching definition, so create a corresponding node
		if(def != null) {
			String alias = forEachData.alias;
			String forEachDataNodeDefName;
			if(!Utils.isEmpty(alias)) {
				// Example: alias "$item" gives the node name "item".
				if(alias.startsWith("$")) {
					alias = alias.substring(1);
				}
				forEachDataNodeDefName = alias;
			}
			else {
				forEachDataNodeDefName = def.getName( );
			}
			// The loop node reuses the referenced definition but is single-valued, and it replaces
			// any definition of the same name.
			AbstractDataNodeDef forEachDef = new DataNodeDef.Builder( )
					.setDefinition(def)
					.setLoopNode(true)
					.setMultiple(false)
					.setName(forEachDataNodeDefName)
					.build( );
			addDataNodeDefUniqueName(result, forEachDef, true);
		}
	}

	/**
	 * Finds a <code>AbstractDataNodeDef</code> for the <code>path</code> inside
	 * the <code>definitions</code>.
	 * 
	 * @param definitions
	 *          The <code>AbstractDataNodeDef</code> objects in which it will search.
	 * @param path
	 *          The dot separated path of the <code>AbstractDataNodeDef</code> to be
	 *          searched for, optionally starting with "$".
	 * @return The <code>AbstractDataNodeDef</code> object corresponding to
	 *         <code>path</code>.
	 */
	public static AbstractDataNodeDef findDefinitionFromPath(Iterable<AbstractDataNodeDef> definitions, String path) {
		// Example: "$customer.address" gives ["customer", "address"]. Instance items are not
		// removed here.
		String initPath = path.toString( );
		if(initPath.startsWith("$")) {
			initPath = initPath.substring(1);
		}
		String[] strings = initPath.split("[.]");
		return findDefinition(definitions, Arrays.asList(strings));
	}

	/**
	 * Finds a <code>AbstractDataNodeDef</code> for the <code>path</code> inside
	 * the <code>definitions</code>.
	 * 
	 * @param definitions
	 *          The <code>AbstractDataNodeDef</code> objects in which it will search.
	 * @param path
	 *          The node names of the <code>AbstractDataNodeDef</code> to be
	 *          searched for.
	 * @return The <code>AbstractDataNodeDef</code> object corresponding to
	 *         <code>path</code>.
	 */
	public static AbstractDataNodeDef findDefinition(Iterable<AbstractDataNodeDef> definitions, List<String> path) {
		if(path == null || path.isEmpty( )) {
			return null;
		}

		// The first segment is matched by name, case-insensitively, among the definitions; later
		// segments are resolved through getChild.
		AbstractDataNodeDef def = findDefinition(definitions, path.get(0));

		int sizei = path.size( );
		for(int i = 1; i < sizei && def != null; i++) {
			String pathNodeName = path.get(i);
			def = def.getChild(pathNodeName);
			if(def == null) {
				return null;
			}
		}
		return def;
	}

	public static AbstractDataNodeDef findDefinition(Iterable<AbstractDataNodeDef> definitions, String nodeName) {

		if(nodeName == null) {
			return null;
		}

		for(AbstractDataNodeDef def : definitions) {
			// Returns the first match; definitions with a null name never match.
			if(nodeName.equalsIgnoreCase(def.getName( ))) {
				return def;
			}
		}

		return null;
	}

	public static String[] getNodePath(String pathExpression) {
		// The expression must be non-null, and after trimming it must match the path pattern
		// completely.
		pathExpression = pathExpression.trim( );
		boolean matchesShort = pathExpression.matches("^[$]\\w+(([.]\\w+)|(instance[(][0-9]+[)]))*$");
		if(!matchesShort) {
			return null;
		}

		String[] strings = pathExpression.split("[.]");
		// remove leading "$" sign
		if(strings[0].startsWith("$")) {
			strings[0] = strings[0].substring(1);
		}
		String[] nodePath = normalizeNodePath(Arrays.asList(strings), -1);
		return nodePath;
	}

	/**
	 * lastIndex is inclusive, and a negative value means the whole list. Processing stops at the
	 * first empty item, and instance items are dropped case-insensitively. Example: ["a",
	 * "instance(1)", "b"] with lastIndex 1 gives ["a"].
	 */
	public static String[] normalizeNodePath(List<String> nodePath, int lastIndex) {
		List<String> nodePathList = new ArrayList<String>(nodePath.size( ));
		int size = lastIndex >= 0 ? lastIndex + 1 : nodePath.size( );
		for(int i = 0; i < size; i++) {
			String item = nodePath.get(i);
			if(item.isEmpty( )) {
				break;
			}
			if(item.toLowerCase( ).matches(NODE_PATH_REGEX_INSTANCE_ITEM)) {
				continue;
			}
			nodePathList.add(item);
		}
		String[] result = nodePathList.toArray(new String[nodePathList.size( )]);
		return result;
	}

	public static String convertDataNodeExpressionToDefinitionPathExpression(String expression) {
		String[] split = expression.split("[.]");
		List<String> result = new ArrayList<String>(split.length);
		for(String item : split) {
			// Example: "a.instance(2).b" gives "a.b". Unlike normalizeNodePath, this match is
			// case-sensitive.
			if(item.matches(NODE_PATH_REGEX_INSTANCE_ITEM)) {
				continue;
			}
			result.add(item);
		}
		return StringUtilities.unsplit(result, ".");
	}

	public static Image getImage(AbstractDataNodeDef def) {

		if(def.isComputed( )) {
			return TonicCommonPlugin.getImage("/icons/public_computed.gif");
		}

		return TonicCommonPlugin.getImage("/icons/public.gif");
	}

	public static DocumentName getAbsoluteDocumentNameByBaseContext(String filename) {
		DocumentName result = DocumentName.fromPath(filename);

		if(!result.isAbsolute( )) {
			// Relative names are resolved against the folder returned by
			// BaseContext.checkBase(null).
			FolderName checkBase = BaseContext.checkBase(null);
			result = new DocumentName(checkBase, filename);
		}

		return result;
	}

	public static IFile getFile(String filename) {
		DocumentName documentName = TonicWorkbenchCommonUtils.getAbsoluteDocumentNameByBaseContext(filename);

		IPath path = PathUtil.fromDocumentName(documentName, null);
		IFile file = WorkspaceResourceUtils.getFile(path);

		return file;
	}

	public static IFile getTestCaseFile(IFile templateFile) {
		// The test cases live in a hidden sibling file, e.g. "letter.template" gives
		// ".letter.template.testcases".
		IPath testCaseFilePath = new Path("." + templateFile.getName( ) + ".testcases");
		return templateFile.getParent( ).getFile(testCaseFilePath);
	}

	public static IFile getTemplateFile(IFile testCaseFile) {
		// Returns null when the template file does not exist next to the test case file.
		return (IFile) testCaseFile.getParent( ).findMember(getTemplateFileName(testCaseFile));
	}

	public static TestCases loadTestCases(IFile testCasesFile) {
		TestCases result = null;

		if(testCasesFile != null && testCasesFile.exists( )) {
			try {
				// The file is refreshed first because reading an out-of-sync workspace file fails.
				if(!testCasesFile.isSynchronized(IResource.DEPTH_ZERO)) {
					testCasesFile.refreshLocal(IResource.DEPTH_ZERO, null);
				}

				// While reading, data exceptions are ignored and all other exceptions are logged.
				// Each pushed context is popped in a finally block, in reverse order of pushing.
				ContextRegistry.getInstance( )
						.push(ContextExceptionHandler.class, new DataExceptionHandler( ) {
							@Override
							public void handleUncategorizedException(Exception e) {
								CommonPlugin.logError(getClass( ), e.getLocalizedMessage( ), e);
							}

							@Override
							public void handleDataException(DataException e) {
								// ignore in this context
							}
						});

				try {
					IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider( );
					ContextRegistry.getInstance( )
							.push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(resourceProvider));

					// be sure the correct user information provider is used
					ContextRegistry.getInstance( ).push(UserInformation.class,
							new UserInformationProvider(CommonPlugin.getInstance( ).getDocumentUserInformationProvider( )));

					try {
						result = ReaderUtil.readResource(testCasesFile.getName( ), testCasesFile.getContents( ),
								TestCases.class, null);
					}
					finally {
						ContextRegistry.getInstance( ).pop(UserInformation.class);
						ContextRegistry.getInstance( ).pop(ResourceLoaderContext.class);
					}
				}
				finally {
					ContextRegistry.getInstance( ).pop(ContextExceptionHandler.class);
				}
			}
			catch(SerializationException | CoreException e) {
				CommonPlugin.logError(TonicWorkbenchCommonUtils.class, e.getLocalizedMessage( ), e);
			}
		}

		// A missing file or any read failure yields a new TestCases holding the default test case,
		// so the result is never null.
		if(result == null) {
			result = new TestCases( );
			result.createDefaultTestCase( );
		}

		return result;
	}

	public static String getTemplateName(IFile testCaseFile) {
		String result = getTemplateFileName(testCaseFile);
		// The check is "> 0", so a name whose only dot is the first character is kept whole.
		// Example: ".letter.template.testcases" gives "letter".
		int extensionStart = result.lastIndexOf(".");
		if(extensionStart > 0) {
			result = result.substring(0, extensionStart);
		}
		return result;
	}

	public static String getTemplateFileName(IFile testCaseFile) {
		String result = testCaseFile.getName( );
		// The name is stripped only when it both starts with "." and ends with ".testcases";
		// otherwise it is returned unchanged.
		if(result.endsWith(".testcases") && result.startsWith(".")) {
			result = result.substring(1, result.length( ) - ".testcases".length( ));
		}
		return result;
	}

	/**
	 * Loads a data binding definition. The data binding definition used for the
	 * template file will be loaded the same way as the BaseContext used in the
	 * engine. This is used for the test cases which do some validation on the
	 * expected values in the data binding. The data binding can be used by using
	 * the DataBinding script classes inside the value scripts.
	 * 
	 * @param currentFile
	 * @param rootPart
	 * @return
	 */
	public static DataBindingDefinition loadDataBindingDefinition(IFile currentFile, RootPart rootPart) {
		// Only files in the project root or in a subfolder of the project root
		// are handled.
		String templateName = "Temporary.template";
		// Without a file, the folder of the "Configuration" project and a fixed template name are
		// used.
		FolderName folder = FolderName.fromProjectName("Configuration");

		if(currentFile != null) {
			IProject project = currentFile.getProject( );
			if(project != null) {
				folder = FolderName.fromProjectName(project.getName( ));
				String subfolder = currentFile.getParent( ).getProjectRelativePath( ).toString( );
				if(subfolder.length( ) > 0) {
					// Project-relative separators become backslashes, e.g. "forms/letters" gives
					// "forms\letters".
					folder = new FolderName(folder, subfolder.replace('/', '\\'));
				}
			}
			templateName = currentFile.getName( );
			// Example: "a.txt" becomes "a.txt.template".
			if(!templateName.endsWith(".template")) {
				templateName += ".template";
			}
		}
		return new DataBindingDefinitionLoader( ).load(new DocumentName(folder, templateName), rootPart);
	}
}
