/*
 * Provides helpers for the MOMS configuration editor. It builds namespace-independent XPath
 * expressions that locate a named stack or extension pack, and reads stack and extension pack
 * names from DOM elements or their nearest ancestors. It also collects the extension pack
 * reference elements under a node and loads the file behind an editor into a DOM document through
 * the workbench resource provider.
 */
package de.dorrevia.tools.xml.config.moms.model;

import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IFileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlEditorUtils {
	public static final String CONFIGURATION = "Configuration"; //$NON-NLS-1$
	public static final String STACK = "Stack"; //$NON-NLS-1$
	public static final String STACKS = "Stacks"; //$NON-NLS-1$
	public static final String STACK_NAME = "name"; //$NON-NLS-1$
	public static final String STACK_EXTENSIONS = "StackExtensions"; //$NON-NLS-1$
	public static final String EXTENSION_PACK_REFERENCE_IN_STACK = "ExtensionPackReference"; //$NON-NLS-1$
	public static final String EXTENSION_PACK = "ExtensionPack"; //$NON-NLS-1$
	public static final String EXTENSION_PACKS = "ExtensionPacks"; //$NON-NLS-1$
	public static final String EXTENSION_PACK_NAME = "name"; //$NON-NLS-1$
	public static final String EXTENSION_PACK_REFERENCE_NAME = "extensionPackName"; //$NON-NLS-1$

	public static final String PACKED_STACK_EXTENSIONS = "PackedStackExtensions"; //$NON-NLS-1$
	public static final String EXTENSION_PACK_REFERENCE_IN_EXTENSION_PACK = "ExtensionPackReferenceBase"; //$NON-NLS-1$

	public static String getLocalNameXPath(String nodeName) {
		// checks if the local name matches
		return "/*[(local-name()='" + nodeName + "')]";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static ConfigPath getConfigPath(String name, ConfigElementType type) {
		String xpath = getLocalNameXPath(CONFIGURATION);
		switch (type) {
		case STACK:
			xpath += getLocalNameXPath(STACKS);
			break;
		case EXTENSION_PACK:
			xpath += getLocalNameXPath(EXTENSION_PACKS);
			break;
		// Types other than STACK and EXTENSION_PACK have no container here, so callers must handle
		// a null result.
		default:
			return null;
		}
		xpath += "/*[@name='" + name + "']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new ConfigPath(name, xpath);
	}

	/**
	 * Climbs from the given node through element ancestors and returns the first name
	 * getExtensionPackName finds. It stops at a non-element parent such as the document node, or
	 * after checking 15 nodes (the start node included), and returns null in either case.
	 */
	public static String getCurrentOrParentExtensionPackName(Node current) {
		// check at most 15 levels of ancestors
		Integer maxDepth = 15;
		while (current != null && current.getNodeType() == Node.ELEMENT_NODE && maxDepth > 0) {
			String foundName = getExtensionPackName(current);
			if (foundName != null) {
				return foundName;
			}
			current = current.getParentNode();
			maxDepth--;
		}

		return null;
	}

	/**
	 * Matches on getNodeName, so a prefixed element name matches no case and yields null. A
	 * matched element must carry its name attribute, because the result of getNamedItem is used
	 * without a null check.
	 */
	public static String getExtensionPackName(Node foundNode) {
		if (foundNode == null || foundNode.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}

		String packName = null;
		switch (foundNode.getNodeName()) {
		case XmlEditorUtils.EXTENSION_PACK_REFERENCE_IN_STACK:
		case XmlEditorUtils.EXTENSION_PACK_REFERENCE_IN_EXTENSION_PACK:
			packName = foundNode.getAttributes().getNamedItem(EXTENSION_PACK_REFERENCE_NAME).getNodeValue();
			break;
		case XmlEditorUtils.EXTENSION_PACK:
			packName = foundNode.getAttributes().getNamedItem(EXTENSION_PACK_NAME).getNodeValue();
			break;
		}

		return packName;
	}

	/**
	 * Only a Stack element gives a name; any other element, or a non-element node, gives null.
	 */
	public static String getStackName(Node foundNode) {
		if (foundNode == null || foundNode.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}

		String stackName = null;
		switch (foundNode.getNodeName()) {
		case XmlEditorUtils.STACK:
			stackName = foundNode.getAttributes().getNamedItem(STACK_NAME).getNodeValue();
			break;
		}

		return stackName;
	}

	/**
	 * Uses only the first StackExtensions or PackedStackExtensions child and returns its direct
	 * children that are references of either kind. A null node or a missing container gives an
	 * empty list.
	 */
	public static List<Element> getChildrenExtensionPackReferences(Node node) {
		if (node == null) {
			return Collections.emptyList();
		}

		// get stack-extensions or packed-stack-extensions node
		Node extensionsNode = List.of(DOMUtils.getChildElements(node)).stream()
				.filter(n -> STACK_EXTENSIONS.equals(n.getNodeName()) || PACKED_STACK_EXTENSIONS.equals(n.getNodeName()))
				.findFirst().orElse(null);

		if (extensionsNode == null) {
			return Collections.emptyList();
		}

		return List.of(DOMUtils.getChildElements(extensionsNode)).stream()
				.filter(n -> EXTENSION_PACK_REFERENCE_IN_STACK.equals(n.getNodeName())
						|| EXTENSION_PACK_REFERENCE_IN_EXTENSION_PACK.equals(n.getNodeName()))
				.collect(Collectors.toList());
	}

	public static Document loadDocumentFromPart(XMLMultiPageEditor part) {

		// Requires the editor input to be file based; any other input fails this cast.
		IFile file = ((IFileEditorInput) part.getEditorInput()).getFile();

		BaseDefaultResourceProvider provider = (BaseDefaultResourceProvider) CommonPlugin.getWorkbenchResourceProvider();
		IPath filePath = file.getFullPath();
		// Turns the workspace path into a resource name so the provider can load the file as a
		// CONFIGURATION resource.
		String strPath = PathUtil.toMTextPath(filePath, true);
		DocumentName docName = DocumentName.fromResourceName(strPath);

		try {
			IResource res = provider.loadResource(null, docName, ResourceType.CONFIGURATION);
			return DOMUtils.loadDocument(res.getSource());
		} catch (Exception e) {
			// Any load or parse failure is logged and ends in null rather than an exception.
			CommonPlugin.logError(MomsConfigurationProvider.class,
					"Failed to load configuration data from file '" + file.getFullPath().toOSString() + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return null;
	}
}
