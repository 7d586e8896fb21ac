/*
 * Loads a project configuration XML document, edits its nodes and writes it back to the project.
 * The document comes from the project's configuration file when that file exists and passes schema
 * validation, and from a registered default template otherwise. Each constructor keeps the loaded
 * document in mDocument and wraps it in a ProjectConfigurationXMLReader. Section nodes such as
 * templates, folders, languages and data provisioning are found through that reader. The add and
 * remove methods change mDocument in place, and nothing reaches disk until saveConfiguration
 * serializes the whole document.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.ProjectConfigurationXMLReader;
import de.dorrevia.mtext.workbench.project.Messages;
import de.dorrevia.mtext.workbench.project.ProjectPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.wizards.DocumentTemplateResolver;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wizard helper that holds one configuration document per instance and exposes node lookup, node
 * editors and structural edits on it.
 */
public class ProjectConfigurationXmlHelper extends NewXMLFileWizardHelper
		implements IProjectConfigurationXmlHelper {
	/**
	 * Name of the configuration file, resolved relative to the project root.
	 */
	private static final String PROJECT_CONFIG_FILE = ".project.configuration";
	/**
	 * Path of the XSD inside this plugin's bundle, used to validate an existing configuration file
	 * before it is loaded.
	 */
	private static final String PROJECT_CONFIG_SCHEMA = "xmlSchemas/projectRuntimeConfiguration.xsd";
	private static final String NAME = "name";
	private static final String FOLDER = "folder";
	private static final String RESTRICTIONS = "restrictions";
	private static final String VALIDATION = "validation";
	private static final String IMAGE = "image";
	private static final String TESTDOCUMENT = "testDocument";
	private static final String TEMPLATE_FOLDER = "templateFolder";
	private static final String EXPRESSION = "expression";
	private static final String ONLINE_TEMPLATE = "onlineTemplate";
	private static final String TEMPLATE = "template";
	private static final String DATA_BINDING = "dataBinding";
	private static final String DESCRIPTION = "description";
	private static final String TYPE = "type";
	private static final String ICON = "icon";
	private static final String TENANT_FRAGMENTS = "tenants";
	private static final String TENANT_ID = "tenantId";

	/**
	 * Template id used both by the no-argument constructor and as the fallback when the project
	 * file is missing or fails validation.
	 */
	private static final String TEMPLATE_ID = "de.dorrevia.mtext.workbench.controlcenter.template.mtextProjectConfiguration";
	/**
	 * Stays null when the no-argument constructor is used, and is then passed as null to the
	 * inherited editor factory.
	 */
	private IProject mProject;
	/**
	 * The single document that every lookup, add, remove and save in this class acts on; mReader
	 * reads the same instance.
	 */
	private Document mDocument;
	private ProjectConfigurationXMLReader mReader;

	/**
	 * Loads the default template. If getDocument fails, the error is logged and mDocument and
	 * mReader stay unset.
	 */
	public ProjectConfigurationXmlHelper() {
		super(TEMPLATE_ID);
		try {
			mDocument = getDocument();
			mReader = new ProjectConfigurationXMLReader(mDocument);
		} catch (IOException e) {
			ProjectPlugin.logError(
					ProjectConfigurationXmlHelper.class,
					Messages.getString("ProjectConfigurationXmlHelper.ERROR_LOADING")
							+ " " + getTemplate().toString(), e);
		}
	}

	/**
	 * The source URL must be resolved before super runs, so validation happens in a static method
	 * and mProject is only assigned afterwards.
	 */
	public ProjectConfigurationXmlHelper(IProject project) {
		super(getProjectConfigurationFileURL(project));
		mProject = project;
		try {
			mDocument = getDocument();
			mReader = new ProjectConfigurationXMLReader(mDocument);
		} catch (IOException e) {
			ProjectPlugin.logError(
					ProjectConfigurationXmlHelper.class,
					Messages.getString("ProjectConfigurationXmlHelper.ERROR_LOADING")
							+ " " + getTemplate().toString(), e);
		}
	}

	/**
	 * Returns the project file's URL only when the file exists and validates against the bundled
	 * schema. In every other case it returns the template URL, after logging and showing a dialog
	 * that says the default configuration is used.
	 */
	private static URL getProjectConfigurationFileURL(IProject project) {
		IFile file = project.getFile(PROJECT_CONFIG_FILE);
		if (file.exists()) {
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema");
			// The handler is attached to the factory, so it receives problems found while
			// compiling the schema; it only logs them and does not rethrow.
			schemaFactory.setErrorHandler(new ErrorHandler() {
				@Override
				public void error(SAXParseException arg0) throws SAXException {
					ProjectPlugin.logError(ProjectConfigurationXmlHelper.class,
							Messages.getString("ProjectConfigurationXmlHelper.ERROR")
									+ " " + arg0.getMessage(), arg0);
				}

				@Override
				public void fatalError(SAXParseException arg0)
						throws SAXException {
					ProjectPlugin
							.logError(
									ProjectConfigurationXmlHelper.class,
									Messages.getString("ProjectConfigurationXmlHelper.FATAL_ERROR")
											+ " " + arg0.getMessage(), arg0);
				}

				@Override
				public void warning(SAXParseException arg0) throws SAXException {
					ProjectPlugin
							.logError(
									ProjectConfigurationXmlHelper.class,
									Messages.getString("ProjectConfigurationXmlHelper.WARNING")
											+ " " + arg0.getMessage(), arg0);
				}
			});
			try {
				URL xsd = ProjectPlugin.getDefault().getBundle()
						.getEntry(PROJECT_CONFIG_SCHEMA);
				Schema schemaXSD = schemaFactory.newSchema(xsd);
				Validator validator = schemaXSD.newValidator();
				Source source = new StreamSource(file.getLocation().toFile());
				// The validator has no handler of its own, so a validation error surfaces as a
				// SAXException and leads to the default-configuration dialog below.
				validator.validate(source);
				return file.getRawLocationURI().toURL();
			} catch (SAXException e) {
				ProjectPlugin.logError(ProjectConfigurationXmlHelper.class,
						e.getMessage(), e);
				CommonPlugin
						.errorMessage(
								ProjectConfigurationXmlHelper.class,
								Display.getDefault().getActiveShell(),
								Messages.getString("ProjectConfigurationXmlHelper.PROJECT_CONFIGURATION_ERROR"),
								e.getLocalizedMessage()
										+ "\n"
										+ Messages.getString("ProjectConfigurationXmlHelper.USING_DEFAULT_CONFIGURATION"));
			} catch (IOException e) {
				ProjectPlugin.logError(ProjectConfigurationXmlHelper.class,
						e.getMessage(), e);
				CommonPlugin
						.errorMessage(
								ProjectConfigurationXmlHelper.class,
								Display.getDefault().getActiveShell(),
								Messages.getString("ProjectConfigurationXmlHelper.IO_ERROR"),
								e.getLocalizedMessage()
										+ "\n"
										+ Messages.getString("ProjectConfigurationXmlHelper.USING_DEFAULT_CONFIGURATION"));
			}
		}
		// Reached when the file does not exist or when validation or URL conversion failed.
		return DocumentTemplateResolver.getURL(TEMPLATE_ID);
	}

	private String buildXPath(String[] path) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < path.length; i++) {
			result.append("/*[local-name()='");
			result.append(path[i]);
			result.append("']");
		}
		return result.toString();
	}

	@Override
	public Node getNodeByXpath(String[] xpathParts) {

		String xpath = buildXPath(xpathParts);
		return DOMUtils.findNodeByXPath(mDocument, xpath);
	}

	/**
	 * Same path construction as above, but the search is handed to DOMUtils with the given node
	 * instead of the document.
	 */
	@Override
	public Node getNodeByXpath(Node parent, String[] xpathParts) {

		String xpath = buildXPath(xpathParts);
		return DOMUtils.findNodeByXPath(parent, xpath);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.project.wizard.IProjectConfigurationXmlHelper#createNodeEditor(org.eclipse.swt.widgets.Composite,
	 *      org.w3c.dom.Node)
	 */
	@Override
	public INodeEditorValueProvider createNodeEditor(Composite parent,
			Node node) {
		// Delegates to the inherited three-argument factory with this helper's project.
		return createNodeEditor(parent, node, mProject);
	}

	/**
	 * Finds configuration/<nodeName> in the document. If it is missing, an empty element is
	 * created first, so the returned editor is always bound to an existing node. For example
	 * createProjectTypeEditor on a document without a type element appends an empty type element
	 * and edits it.
	 */
	public INodeEditorValueProvider createNodeEditor(Composite parent,
			String nodeName) {
		String xpath = buildXPath(new String[] { "configuration", nodeName });
		Node editorNode = findNodeByXPath(xpath);
		if (editorNode == null) {
			editorNode = createEditorNode(nodeName);
		}
		return createNodeEditor(parent, editorNode);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.project.wizard.IProjectConfigurationXmlHelper#createDescriptionEditor(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public INodeEditorValueProvider createDescriptionEditor(Composite parent) {
		return createNodeEditor(parent, DESCRIPTION);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.project.wizard.IProjectConfigurationXmlHelper#createProjectTypeEditor(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public INodeEditorValueProvider createProjectTypeEditor(Composite parent) {
		return createNodeEditor(parent, TYPE);
	}

	/**
	 * @see de.dorrevia.mtext.workbench.project.wizard.IProjectConfigurationXmlHelper#createIconEditor(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public INodeEditorValueProvider createIconEditor(Composite parent) {
		return createNodeEditor(parent, ICON);
	}

	@Override
	public INodeEditorValueProvider createLanguageEditor(Composite parent) {
		// Uses a literal element name, where the sibling methods use constants.
		return createNodeEditor(parent, "languages");
	}

	/**
	 * @see de.dorrevia.mtext.workbench.project.wizard.IProjectConfigurationXmlHelper#createTestDocumentEditor(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public INodeEditorValueProvider createTestDocumentEditor(Composite parent) {
		return createNodeEditor(parent, TESTDOCUMENT);
	}

	public INodeEditorValueProvider createTenantFragmentsDocumentEditor(
			Composite parent) {
		return createNodeEditor(parent, TENANT_FRAGMENTS);
	}

	public INodeEditorValueProvider createTenantFragmentIdDocumentEditor(
			Composite parent) {
		return createNodeEditor(parent, TENANT_ID);
	}

	public INodeEditorValueProvider createValidationEditor(Composite parent) {
		return createNodeEditor(parent, VALIDATION);
	}

	/**
	 * Appends a new empty node with the given name to the configuration root
	 * node. The configuration node will be created if it does not exist
	 * already.
	 */
	public Node createEditorNode(String nodeName) {
		// The new element is created before the configuration root is located, and is always
		// appended as that root's last child.
		Node node = mDocument.createElement(nodeName);
		Node root;
		// Scans only direct children of the document and matches "configuration"
		// case-insensitively.
		for (root = mDocument.getFirstChild(); root != null; root = root
				.getNextSibling()) {
			if ("configuration".equalsIgnoreCase(root.getNodeName())) {
				break;
			}
		}
		// No matching child exists, so a configuration element is appended to the document and
		// becomes the parent.
		if (root == null) {
			Node configuration = mDocument.createElement("configuration");
			root = mDocument.appendChild(configuration);
		}
		root.appendChild(node);
		return node;
	}

	public Node getTemplatesNode() {
		return mReader.getTemplatesNode();
	}

	@Override
	public Node addTemplateNode(String templateName, Node parent) {
		if (parent == null) {
			parent = getTemplatesNode();
		}
		Element templateNode = mDocument
				.createElement(TEMPLATE);
		templateNode.setAttribute(EXPRESSION, templateName);
		templateNode.setAttribute(ONLINE_TEMPLATE, "true");
		templateNode.appendChild(mDocument
				.createElement(DESCRIPTION));
		templateNode
				.appendChild(mDocument.createElement(ICON));
		templateNode.appendChild(mDocument
				.createElement(IMAGE));
		parent.appendChild(templateNode);
		return templateNode;
	}

	@Override
	public Node addDataBindingNode(String templateName, Node parent) {
		if (parent == null) {
			parent = getTemplatesNode();
		}
		Element templateNode = mDocument
				.createElement(DATA_BINDING);
		templateNode.setAttribute(EXPRESSION, templateName);
		templateNode.appendChild(mDocument
				.createElement(DESCRIPTION));
		templateNode
				.appendChild(mDocument.createElement(ICON));
		templateNode.appendChild(mDocument
				.createElement(IMAGE));
		parent.appendChild(templateNode);
		return templateNode;
	}

	@Override
	public Node addTemplateFolderNode(String templateFolderName, Node parent) {
		if (parent == null) {
			parent = getTemplatesNode();
		}
		Element templateFolder = mDocument
				.createElement(TEMPLATE_FOLDER);
		templateFolder.setAttribute(NAME, templateFolderName);

		templateFolder.appendChild(mDocument
				.createElement(DESCRIPTION));
		templateFolder.appendChild(mDocument
				.createElement(ICON));
		templateFolder.appendChild(mDocument
				.createElement(IMAGE));
		Node nextSibling = parent.getFirstChild();
		if (nextSibling != null) {
			parent.insertBefore(templateFolder, nextSibling);
		} else {
			parent.appendChild(templateFolder);
		}
		return templateFolder;
	}

	@Override
	public void initFoldersEditing() {
		getFoldersNode();
	}

	/**
	 * Appends an empty restrictions element as the last child of the given folder node.
	 */
	protected void addRestrictionsNode(Node folderNode) {
		Element restrictionsNode = mDocument.createElement(RESTRICTIONS);
		folderNode.appendChild(restrictionsNode);
	}

	@Override
	public Node getFoldersNode() {
		return mReader.getFoldersNode();
	}

	public Node getLanguagesNode() {
		return mReader.getLanguagesNode();
	}

	@Override
	public void addFolderNode(String folder) {
		Node foldersNode = getFoldersNode();
		Element folderNode = mDocument.createElement(FOLDER);
		folderNode.setAttribute(EXPRESSION, folder);
		foldersNode.appendChild(folderNode);
	}

	/**
	 * Appends a definition element with empty name and path children under the data provisioning
	 * node and returns it.
	 */
	public Node addDataProvisioningDefinitionNode() {
		Node dataProvisioningNode = getDataProvisioningNode();
		Element newNode = mDocument.createElement("definition");
		dataProvisioningNode.appendChild(newNode);
		Element nameNode = mDocument.createElement(NAME);
		newNode.appendChild(nameNode);
		Element pathNode = mDocument.createElement("path");
		newNode.appendChild(pathNode);
		return newNode;
	}

	@Override
	public void removeFolderNode(String folder) {
		boolean folderRemoved = false;
		NodeList nodes = getFoldersNode().getChildNodes();
		int childCount = nodes.getLength();
		for (int i = 0; i < childCount; i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				String attribute = DOMUtils.getAttributeValue((Element) node,
						EXPRESSION, "");
				if (attribute != null && attribute.equalsIgnoreCase(folder)) {
					DOMUtils.removeNode(node);
					folderRemoved = true;
				}
				break;
			case Node.TEXT_NODE:
				break;
			default:
				// The node list is live, so removing a node shifts later items left; i and
				// childCount are decremented so the shifted item is visited next.
				removeNode(node);
				i--;
				childCount--;
			}
			// No index adjustment is needed after an element removal, because the loop ends right
			// away.
			if (folderRemoved) {
				break;
			}
		}
		if (checkEmptyList(nodes)) {
			removeFoldersNode();
		}
	}

	/**
	 * True when every child is a text node, whitespace included, and also for an empty list.
	 */
	private boolean checkEmptyList(NodeList nodes) {
		int nodesCount = nodes.getLength();
		for (int i = 0; i < nodesCount; i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.TEXT_NODE) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void removeNode(Node node) {
		DOMUtils.removeNode(node);
	}

	@Override
	public void removeTemplatesNode() {
		Node templatesNode = getTemplatesNode();
		// A missing templates section is ignored rather than passed to removeNode.
		if (templatesNode != null) {
			removeNode(templatesNode);
		}

	}

	@Override
	public void removeFoldersNode() {
		removeNode(mReader.getFoldersNode());
	}

	public void removeDataProvisioningNode() {
		removeNode(mReader.getDataProvisioningNode());
	}

	@Override
	public Node getTemplatesRoot() {
		return mDocument.getDocumentElement();
	}

	/**
	 * Serializes the whole document through the inherited createContentStream. A new file is
	 * created with force set; an existing one is overwritten with force set and without keeping
	 * local history.
	 */
	private void saveDocument(IFile configFile) throws CoreException {
		InputStream contentStream = createContentStream();
		if (!configFile.exists()) {
			configFile.create(contentStream, true, null);
		} else {
			configFile.setContents(contentStream, true, false, null);

		}
	}

	@Override
	public boolean saveConfiguration(IProject project) throws CoreException {
		IFile configFile = project.getFile(PROJECT_CONFIG_FILE);
		IStatus validation = CommonPlugin.validateEdit(configFile);
		if (validation.isOK()) {
			saveDocument(configFile);
			return true;
		}
		return false;

	}

	@Override
	public IProject getProject() {
		return mProject;
	}

	public Node getDataProvisioningNode() {
		return mReader.getDataProvisioningNode();
	}

	public Node getValidationNode() {
		return mReader.getValidationNode();
	}

}
