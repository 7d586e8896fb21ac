/*
 * Declares access to a project's configuration as a DOM document, with XPath-style node lookup,
 * editors bound to particular nodes, folder and template node editing, and saving back to a
 * project. AddLanguagesPage builds its language editor through createLanguageEditor, reads the
 * languages from getDocument and persists them with saveConfiguration.
 */
package de.dorrevia.mtext.workbench.project.wizard;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helper for configure xml access.
 */
public interface IProjectConfigurationXmlHelper
{
	/**
	 * The only member that throws IOException; when it does, AddLanguagesPage treats the project
	 * as having no languages.
	 */
	Document getDocument() throws IOException;

	Node getNodeByXpath(String ... aName);

	Node getNodeByXpath(Node aParent, String ... aName);

	INodeEditorValueProvider createNodeEditor(Composite aParent, Node aNode);

	INodeEditorValueProvider createDescriptionEditor(Composite aParent);

	INodeEditorValueProvider createProjectTypeEditor(Composite aParent);

	INodeEditorValueProvider createIconEditor(Composite aParent);

	INodeEditorValueProvider createLanguageEditor(Composite aParent);

	INodeEditorValueProvider createTestDocumentEditor(Composite aParent);

	void initFoldersEditing();

	void addFolderNode(String aSelectedFolderName);

	void removeFolderNode(String aSelectedFolderName);

	void removeFoldersNode();

	void removeNode(Node aNode);

	boolean saveConfiguration(IProject aProject) throws CoreException;

	Node getFoldersNode();

	Node addTemplateNode(String aName, Node aParent);

	Node addDataBindingNode(String aName, Node aParent);

	Node addTemplateFolderNode(String aName, Node aParent);

	void removeTemplatesNode();

	Node getTemplatesRoot();

	IProject getProject();
}
