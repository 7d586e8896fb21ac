/*
 * Loads an XML template from a URL into a DOM document, lets wizard pages edit nodes of that
 * document, and turns it back into the bytes of the new file. The document is parsed on first use
 * and cached, so XPath lookups, node editors and createContentStream all work on one tree. Editors
 * reach their nodes through NodeValueProvider objects, which are built from each node's schema
 * declaration and cached per node, along with the providers of its ancestors. createContentStream
 * serializes the document in whatever state it has when called.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorPage;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.WorkspaceFileNodeEditor;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;
import de.dorrevia.tools.xml.model.tree.NodeValueProviderTreeBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NewXMLFileWizardHelper {
	private final URL mTemplate;

	/**
	 * Null until a load succeeds. Once set it is never replaced, so every caller shares the same
	 * tree.
	 */
	private Document mDocument;

	private FormToolkit mFormToolkit;

	/**
	 * Holds one provider per node. A child's provider is built on its parent's, so the parents'
	 * providers land here too.
	 */
	private Map<Node, NodeValueProvider> mNodeValueProviderMap = new HashMap<>();

	public NewXMLFileWizardHelper(String templateId) {
		mTemplate = DocumentTemplateResolver.getURL(templateId);
	}

	public NewXMLFileWizardHelper(URL template) {
		mTemplate = template;
	}

	/**
	 * Returns an empty string when the template cannot be read, and turns serialization failures
	 * into unchecked exceptions.
	 */
	private String getContent() {
		Document document;
		try {
			document = getDocument();
		} catch (IOException e) {
			return "";
		}

		String content;

		try {

			// The document's own line separator is preferred; the editor setting is used only when
			// the document reports none.
			String lineSeparator = DOMUtils.getLineSeparatorDOM(document);

			if (lineSeparator == null) {
				lineSeparator = EclipseUtils.getLineSeparatorForEditor();
			}

			content = DOMUtils.serializeDocument(document, lineSeparator, false);

		} catch (TransformerException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		String processedContent;

		// Carriage returns serialized as the XML character reference &#xD; are dropped, so that
		// only real line breaks remain for the normalization below.
		processedContent = content.replaceAll("&#xD;", "");

		// Whichever separator was used to serialize, the text then goes through
		// replaceLineSeparators with the editor's separator as the target.
		String lineSeparator = EclipseUtils.getLineSeparatorForEditor();
		processedContent = StringUtilities.replaceLineSeparators(processedContent, lineSeparator);

		return processedContent;
	}

	/**
	 * The template is always decoded as UTF-8, whatever its XML declaration says. Open and read
	 * failures are rethrown as they are; close failures are rethrown unchecked.
	 */
	private void loadDocument() throws IOException {
		InputStream inputStream = null;

		try {
			inputStream = mTemplate.openStream();
			inputStream = new BufferedInputStream(inputStream);

			byte[] bytes = StreamUtilities.readBytes(inputStream);

			String content = new String(bytes, "UTF-8");

			Document document = ContentModelUtils.createXMLDocument(content);

			// Set only after parsing returns, so a failed load leaves mDocument null and the next
			// getDocument call tries again.
			mDocument = document;

		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public Document getDocument() throws IOException {
		if (mDocument == null) {
			loadDocument();
		}

		return mDocument;
	}

	/**
	 * The bytes are UTF-8, the same encoding loadDocument assumes for the template; an unreadable
	 * template yields an empty stream.
	 */
	public InputStream createContentStream() {
		String xmlString = getContent();
		byte[] bytes;
		try {
			bytes = xmlString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = xmlString.getBytes();
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Returns null when the XPath matches nothing, or when createNodeEditor finds no provider for
	 * the match.
	 */
	public INodeEditorValueProvider createNodeEditorByXPath(Composite parent, String xpathExpression, IProject project) {
		Node node = findNodeByXPath(xpathExpression);
		if (node == null) {
			return null;
		}

		return createNodeEditor(parent, node, project);
	}

	public Node findNodeByXPath(String xpathExpression) {
		return findNodeByXPath(null, xpathExpression);
	}

	/**
	 * A null base node means the search starts at the document; if the template cannot be loaded,
	 * the result is null.
	 */
	public Node findNodeByXPath(Node baseNode, String xpathExpression) {
		if (baseNode == null) {
			try {
				baseNode = getDocument();
			} catch (IOException e) {
				return null;
			}
		}
		return DOMUtils.findNodeByXPath(baseNode, xpathExpression);
	}

	public INodeEditorValueProvider createNodeEditorByXPath(Composite parent, String xpath) {
		return createNodeEditorByXPath(parent, xpath, null);
	}

	/**
	 * The node's provider supplies the tree declaration that becomes the editor settings, and
	 * NodeEditorPage picks the editor type. A workspace file editor also gets the project, which
	 * may be null. Returns null for a null or Document node.
	 */
	public INodeEditorValueProvider createNodeEditor(Composite parent, Node node, IProject project) {
		NodeValueProvider nodeValueProvider = getNodeValueProvider(node);
		if (nodeValueProvider == null) {
			return null;
		}

		ITreeNodeDeclaration treeNodeDeclaration = nodeValueProvider.getTreeNodeDeclaration();

		NodeEditorSettings nodeEditorSettings = new NodeEditorSettings(treeNodeDeclaration);

		INodeEditor nodeEditor = NodeEditorPage.createNodeEditor(nodeEditorSettings, parent, null, null);

		if (nodeEditor instanceof WorkspaceFileNodeEditor) {
			((WorkspaceFileNodeEditor) nodeEditor).setProject(project);
		}

		// The provider is attached before refreshValue, and the caller receives the editor's own
		// value provider, not this one.
		nodeEditor.setValueProvider(nodeValueProvider);
		nodeEditor.refreshValue();

		INodeEditorValueProvider nodeEditorValueProvider = nodeEditor.getNodeEditorValueProvider();

		return nodeEditorValueProvider;
	}

	public FormToolkit getFormToolkit() {
		if (mFormToolkit == null) {
			mFormToolkit = new FormToolkit(Display.getDefault());
			mFormToolkit.setBorderStyle(SWT.BORDER);
		}
		return mFormToolkit;
	}

	/**
	 * Recurses up the parents until it reaches null or the document, then builds providers from
	 * the top down and caches each one. Example: for item under root config, the call for item
	 * asks for config, and config gets null for the document. So config's provider is built with
	 * no parent, then item's is built on config's, and a later call for item is a map hit.
	 */
	private NodeValueProvider getNodeValueProvider(Node node) {
		if (node == null || node instanceof Document) {
			return null;
		}

		NodeValueProvider result = mNodeValueProviderMap.get(node);
		if (result != null) {
			return result;
		}

		Node parentNode = DOMUtils.getParentNode(node);

		NodeValueProvider parentNodeValueProvider = getNodeValueProvider(parentNode);

		INodeDeclaration nodeDeclaration = XMLSchemaQueryUtil.getNodeDeclaration(node);
		result = NodeValueProviderTreeBuilder.createNodeValueProvider(nodeDeclaration, parentNodeValueProvider);

		result.setNode(node);

		mNodeValueProviderMap.put(node, result);

		return result;
	}

	public URL getTemplate() {
		return mTemplate;
	}
}
