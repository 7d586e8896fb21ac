/*
 * Builds the page for creating a server descriptor: a file selection row, then a two-column area
 * holding node editors for the configuration description and the server URL. The editors are
 * created by the wizard's XML helper from XPath expressions built out of element-name paths, so
 * the page must be hosted by a ServerDescriptorWizard. Before the URL editor is created, its
 * element path is made to exist in the helper's document so the XPath has a node to bind to.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerDescriptorWizardPage extends SimpleNewFileWizardMainPage {

	// configuration paths 
	private static final String[] REST_URL_XPATH = new String[] {"configuration", "mtextclient", "communication", "Url"} ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	// default values 
	private static final HashMap<String, String> DEFAULT_URLS = new HashMap<String, String>();
	static {
		DEFAULT_URLS.put("REST", "http://localhost:8080");	 //$NON-NLS-1$ //$NON-NLS-2$
	}

	private INodeEditorValueProvider mUrlEditor;

	/**
	 * Each constant supplies the element path of its URL setting; REST is the only constant.
	 */
	private enum UrlConfigType {
		REST {
			public String[] getUrlConfigPath() {
				return REST_URL_XPATH;
			}
		};

		public abstract String[] getUrlConfigPath();
	}

	private UrlConfigType mUrlEditorType;

	public ServerDescriptorWizardPage(IStructuredSelection selection) {
		super(selection);
		setTitle(Messages.getString("ServerDescriptorWizardPage.TITLE")); //$NON-NLS-1$
		setDescription(Messages.getString("ServerDescriptorWizardPage.DESCRIPTION")); //$NON-NLS-1$
		setImageDescriptor(ImageDescriptor.createFromFile(ControlCenterPlugin.class, "icons/new_server_wiz.png")); //$NON-NLS-1$
	}
	
	/**
	 * Walks nodePath from the document node, reusing an existing child element of each name and
	 * creating it only when absent, so existing content is kept and repeated calls add nothing.
	 */
	private void createNode(Document doc, String[] nodePath) {
		Node currNode = doc;
		for (int i = 0; i < nodePath.length; i++) {
			Element node = DOMUtils.getChildElement(currNode,
					nodePath[i]);
			if (node == null) {
				node = DOMUtils.createElement(currNode, nodePath[i]);
			}
			currNode = node;
		}
	}

	private void switchUrlEditor(Composite parent, UrlConfigType type) {
		// Returns without change when the requested type is already shown; otherwise the old
		// editor's value is cleared and its control disposed before the new editor is built.
		if (type != mUrlEditorType) {
			if (mUrlEditor != null) {
				mUrlEditor.setValue(""); //$NON-NLS-1$
				mUrlEditor.getNodeEditor().dispose();
				mUrlEditor = null;
			}
			try {
				createNode(getXmlHelper().getDocument(), type.getUrlConfigPath());
			} catch (IOException e) {
			}
			String xpath = buildXPath(type.getUrlConfigPath());		
			
			mUrlEditor = getXmlHelper().createNodeEditorByXPath(parent, xpath);
			mUrlEditorType = type;
			// Lays the parent out again so the new editor's controls take the place of the
			// disposed ones.
			parent.layout(true);
		}
	}

	public void createControl(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		HelpIds.setHelpContextId(result, "ID_ServerDescriptorWizardSelectionPage"); //$NON-NLS-1$
		result.setLayout(new GridLayout(1, false));

		// create file selection entry 
		createFileSelectionComposite(result, new GridData(GridData.FILL_HORIZONTAL));

		Composite entryComposite = new Composite(result, SWT.NONE);
		entryComposite.setLayout(new GridLayout(2, false));
		entryComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// create description entry
		createDescriptionEditor(entryComposite);

		// create Mtext server url entry
		switchUrlEditor(entryComposite, UrlConfigType.REST);

		initializeFromSelection();
		setControl(result);
	}

	/**
	 * Casts the hosting wizard, so this page works only inside a ServerDescriptorWizard, and
	 * returns that wizard's one lazily created helper.
	 */
	NewXMLFileWizardHelper getXmlHelper() {
		ServerDescriptorWizard wizard = (ServerDescriptorWizard) getWizard();
		return ((NewXMLFileWizardHelper)wizard.getHelper());
	}

	private String buildXPath(String[] nodePath) {
		StringBuffer xpath = new StringBuffer();
		for(int i = 0; i< nodePath.length; i++) {
			xpath.append("/*[contains(local-name(),'"); //$NON-NLS-1$
			xpath.append(nodePath[i]);
			xpath.append("')]"); //$NON-NLS-1$
		}
		return xpath.toString();
	}

	private void createDescriptionEditor(Composite parent) {
		String xpath = buildXPath(new String[] {"configuration","description"}); //$NON-NLS-1$ //$NON-NLS-2$
		getXmlHelper().createNodeEditorByXPath(parent, xpath);
	}

	protected String getDefaultFileName() {
		return Messages.getString("ServerDescriptorWizardPage.default_descriptor_name"); //$NON-NLS-1$
	}

	protected String getExtension() {
		return "serverconfig";  //$NON-NLS-1$
	}
}
