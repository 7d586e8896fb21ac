/*
 * Edits an XML server configuration and rewrites it on load into the current layout. Notification
 * and package-numbering sections are dropped, and the client defaults are forced to REST, carrying
 * a WS host over as the REST url. The rewrite runs when the design page is connected, as one
 * undoable change, and leaves a message on the design page that doSave clears. getServerDescriptor
 * turns the current document text into a server descriptor, updating the registry's descriptor in
 * place for workspace files. dispose asks the registry to refresh the descriptor of the edited
 * file.
 */
package de.dorrevia.mtext.workbench.controlcenter.editor;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.DocumentReader;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorFactory;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.util.context.ContextException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Element;

/**
 * Editor for server configurations of type server. It also creates and updates
 * the server descriptor of the edited configuration.
 * 
 */
public class ServerConfigurationEditor extends XMLMultiPageEditor {

	/**
	 * Element names of the configuration layout that afterSetInput reads, removes or creates.
	 */
	final private static String ELEMENT_CONFIGURATION = "configuration";
	final private static String ELEMENT_NOTIFICATIONS = "notifications";
	final private static String ELEMENT_PACKAGE_NUMBERING = "packagenumbering";
	final private static String ELEMENT_MTEXTCLIENT = "mtextclient";
	final private static String ELEMENT_DEFAULTS = "defaults";
	final private static String ELEMENT_URL = "Url";
	final private static String ELEMENT_WSDLHOST = "wsdlHost";
	final private static String ELEMENT_COMMUNICATION = "communication";
	
	
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor#connectDesignPage(org.eclipse.jface.text.IDocument, org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument)
	 * remove some elements
	 */
	@Override
	protected IXMLSchemaQuery connectDesignPage(IDocument pDocument, IDOMDocument pRoot) {
		// The document is normalised before the superclass builds the design page, so the page
		// shows the corrected tree.
		afterSetInput();
		return super.connectDesignPage(pDocument, pRoot);
	}

	private void afterSetInput() {

		// Grouping the edits into one compound change makes the whole rewrite a single undo step,
		// and the finally block always closes the group.
		getTextEditor().beginCompoundChange();
		try {
			IDOMDocument domDocument = getDOMDocument();
			Element documentElement = domDocument.getDocumentElement();

			if(documentElement == null) {
				// A document without a root gets a configuration element created on the document,
				// which then receives the client section below.
				documentElement = DOMUtils.createElement(domDocument, ELEMENT_CONFIGURATION);
			}
			else {
				// In an existing root, the notifications and package numbering sections are
				// removed if present.
				Element notificationsNode = DOMUtils.getChildElement(documentElement, ELEMENT_NOTIFICATIONS);
				if(notificationsNode != null) {
					DOMUtils.removeElement(notificationsNode);
				}
				Element packageNumberingNode = DOMUtils.getChildElement(documentElement, ELEMENT_PACKAGE_NUMBERING);
				if(packageNumberingNode != null) {
					DOMUtils.removeElement(packageNumberingNode);
				}
			}
			
			Element domMTextClientNode = DOMUtils.getChildElement(documentElement, ELEMENT_MTEXTCLIENT);
			// A missing client section is created so the defaults check below always has a parent
			// element.
			if (domMTextClientNode == null) {
				domMTextClientNode = DOMUtils.createElement(documentElement,ELEMENT_MTEXTCLIENT);
			}
				
			Element domDefaultsNode = DOMUtils.getChildElement(domMTextClientNode, ELEMENT_DEFAULTS);

			if (domDefaultsNode == null) {
				domDefaultsNode = DOMUtils.createElement(domMTextClientNode,ELEMENT_DEFAULTS);
				// A newly created defaults element starts as REST, so nothing needs converting.
				DOMUtils.setNodeValue(domDefaultsNode, "REST");
			}
			else {
				String domDefaults = DOMUtils.getNodeValue(domDefaultsNode);
				// Any value other than REST triggers conversion. For example, defaults WS with
				// wsdlHost h ends as defaults REST plus communication/Url h, and any other value
				// ends as defaults REST alone.
				if(!"REST".equals(domDefaults)) {
					
					String newRestUrl = null;
					if("WS".equals(domDefaults)) {
						// take over the WSDL host as new REST url
						Element communicationElement = DOMUtils.getChildElement(domMTextClientNode, ELEMENT_COMMUNICATION);
						Element wsdlHostNode = DOMUtils.getChildElement(communicationElement, ELEMENT_WSDLHOST);
						newRestUrl = DOMUtils.getNodeValue(wsdlHostNode);
					}
					
					// remove all child elements and set the new default
					DOMUtils.removeAllChildNodes(domMTextClientNode);
					
					domDefaultsNode = DOMUtils.createElement(domMTextClientNode,ELEMENT_DEFAULTS);
					DOMUtils.setNodeValue(domDefaultsNode, "REST");					
					
					if(newRestUrl != null) {
						Element communicationNode = DOMUtils.createElement(domMTextClientNode,ELEMENT_COMMUNICATION);
						Element urlNode = DOMUtils.createElement(communicationNode,ELEMENT_URL);
						DOMUtils.setNodeValue(urlNode,newRestUrl);
					}
										
					// Re-indents the rewritten tree in the text view.
					getTextEditor().formatNode(documentElement);
					// This warning is set before the check below, so it takes precedence over the
					// generic correction notice.
					setDesignMessage(Messages.getString("ServerConfigurationEditor.message.ConfigurationConvertToRESTType"), IMessageProvider.WARNING);
				}
			}
		
		}
		finally {
			getTextEditor().endCompoundChange();
		}

		String message = getDesignMessage();
		// Any edit made by the rewrite, such as a removed notifications element, leaves the editor
		// dirty. The information message appears only when no warning is already set, and it stays
		// until doSave clears it.
		if(isDirty() && message == null) {
			// if the configuration has been changed set an information message until saving is 
			// complete
			setDesignMessage(Messages.getString("ServerConfigurationEditor.message.ConfigurationCorrectedToNewSpecification2024"), IMessageProvider.INFORMATION);
		}		
	}
	
	/**
	 * Saves the contents of this part.
	 * <p>
	 * If the save is successful, the part fires a property changed event
	 * (<code>PROP_DIRTY</code>).
	 * </p>
	 * 
	 * @param monitor
	 *            the progress monitor
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		super.doSave(monitor);
		// Clears the conversion or correction message once the content has been saved.
		setDesignMessage(null, IMessageProvider.NONE);
	}
	
	/**
	 * This method returns the current Server data in a descriptor.
	 * 
	 * @return Server descriptor
	 * @throws ServerDescriptorFactory.ConfigurationParserException
	 * @throws ContextException
	 */
	public ServerDescriptor getServerDescriptor()
	throws ServerDescriptorFactory.ConfigurationParserException, ContextException {
		
		IDocument document = getDocument();
		// Without a document there is nothing to read, so null is returned.
		if(document == null) {
			return null;
		}
		
		DocumentReader rdr = new DocumentReader(document);
		ServerDescriptorFactory factory = new ServerDescriptorFactory();
		ServerDescriptor serverDescriptor = null;
		IEditorInput file = getEditorInput();
		
		if(file instanceof FileEditorInput) {
			IFile fileToRead = ((FileEditorInput)file).getFile();
			ServerDescriptorRegistry registry = ControlCenterPlugin.getDefault().getServerDescriptorRegistry();
			// For a workspace file, the registry's existing descriptor for that file is updated
			// from the editor text, so callers get the same object the registry holds.
			serverDescriptor = registry.getDescriptor(fileToRead);
			factory.updateConfiguration(serverDescriptor, rdr);
			
		} else {
			// Any other input gets a new descriptor built from the document text.
			serverDescriptor = factory.getConfiguration(rdr);
		}
		
		return serverDescriptor;
	}

	/**
	 * Overwrites the Dispose to perform uncommitted updates on the descriptor registry.
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	@Override
	public synchronized void dispose() {
		IEditorInput file = getEditorInput();
		// Only workspace-file inputs have a registry descriptor to refresh. The update runs before
		// super.dispose, while the editor input is still available.
		if(file instanceof FileEditorInput) {			
			IFile fileToRead = ((FileEditorInput)file).getFile();
			ControlCenterPlugin.getDefault().getServerDescriptorRegistry()
				.updateDescriptorFile(fileToRead);
		
		}
		super.dispose();
	}
}
