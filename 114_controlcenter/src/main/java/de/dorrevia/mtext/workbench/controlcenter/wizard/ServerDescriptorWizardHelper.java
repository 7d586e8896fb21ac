/*
 * Wraps the base XML template helper so that each document it returns has the name attribute of
 * its first configuration element set to the current descriptor name, which stays
 * "ServerDescriptor" until setDescriptorName is called.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ServerDescriptorWizardHelper extends NewXMLFileWizardHelper {
	
	private String mDescriptorName = "ServerDescriptor"; //$NON-NLS-1$
	
	public ServerDescriptorWizardHelper(String templateId) {
		super(templateId);
	}

	public ServerDescriptorWizardHelper(URL template) {
		super(template);
	}
	
	public void setDescriptorName(String descriptorName) {
		mDescriptorName  = descriptorName;
	}

	public Document getDocument() throws IOException {
		Document doc =  super.getDocument();
		setDocumentDescriptorName(doc);
		return doc;
	}

	private void setDocumentDescriptorName(Document doc) {
		// The template document must contain a configuration element that carries a name
		// attribute; only the first such element is changed.
		Node node = doc.getElementsByTagName("configuration").item(0); //$NON-NLS-1$
		NamedNodeMap nodemap = node.getAttributes();
		Node attribute = nodemap.getNamedItem("name"); //$NON-NLS-1$
		attribute.setNodeValue(mDescriptorName);		
	}
}
