/*
 * A wizard page that lays out editors for the global section of a new configuration document held
 * by the wizard helper. Before any editor is built, it copies the JVM default locale into the
 * default-language element, but only when the language combo editor offers that locale. It then
 * asks the helper for one node editor per XPath expression, all placed into one three-column
 * container. The editors appear in the order of the XPath array, and the language editor sees the
 * value already written.
 */
package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.editor.xml.mtext.res.MTextEditorResources;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.LanguageComboNodeEditor;
import de.dorrevia.tools.xml.config.ui.wizards.AbstractSimpleXMLConfigWizardPage;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Node;

public class MTextXMLConfigPageGlobalSettings extends AbstractSimpleXMLConfigWizardPage {

	/**
	 * The page name is fixed, and the title, description and banner image come from the message
	 * bundle and the resource class.
	 */
	public MTextXMLConfigPageGlobalSettings(ISelection selection) {
		super("wizardPage");
		setTitle(Messages.getString("MTextXMLConfigPageGlobalSettings.MAIN_PAGE_TITLE"));
		setDescription(Messages.getString("MTextXMLConfigPageGlobalSettings.MAIN_PAGE_DESCRIPTION"));
		setImageDescriptor(ImageDescriptor.createFromFile(MTextEditorResources.class,	"newConfigWizBan.png"));
	}
	
	@Override
	public void createControl(Composite parent) {

		// SWT.NULL carries no style bits, so the container is a plain composite.
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		// Each editor the helper creates is placed into this three-column grid, row after row, in
		// array order.
		layout.numColumns = 3;
		layout.verticalSpacing = 5;

		container.setLayout(layout);

		NewXMLFileWizardHelper helper = getWizardHelper();

		// Check default locale against the available locales. If it is
		// supported, then set the default locale in element "default-language" to the 
		// value of the default locale:

        String defaultLanguageXPath = "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='default-language']";
                              
		// If the template has no default-language element, the result is null and the document
		// keeps its value unchanged.
		Node defaultLanguageNode = helper.findNodeByXPath(defaultLanguageXPath);
		
		if (defaultLanguageNode != null) {
			
			Locale defaultLocale = Locale.getDefault();
			Locale[] availableLocales = LanguageComboNodeEditor.getAvailableLocales();
			List availableLocaleList = Arrays.asList(availableLocales);
			
			// The contains check relies on Locale.equals, so language, country and variant must
			// all match; a default of de_DE is not found if only de is offered.
			if (availableLocaleList.contains(defaultLocale)) {
				
				// The locale is turned into the string form the language combo editor reads back,
				// so the editor below shows it as selected.
				String nodeValue = LanguageComboNodeEditor.getNodeValueFromLocale(defaultLocale);
				DOMUtils.setNodeValue(defaultLanguageNode, nodeValue);
				
			}
			
		}
                      	
                
        // The local-name() tests match elements whatever their namespace prefix. The last two
        // entries select the left and top attributes of default-text-offset rather than elements.
        String[] xpaths =             
                new String[] {"/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='long-date-format']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='short-date-format']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='time-format']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='decimal-separator']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='thousands-separator']",
                              defaultLanguageXPath,
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='sign-password-checked']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='source-resolution']",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='default-text-offset']/" +
                              "@left",
                              "/*[local-name()='configuration']/" +
                              "*[local-name()='global']/" +
                              "*[local-name()='default-text-offset']/" +
                              "@top"
                            }; 
        
        List<INodeEditorValueProvider> nodeValueProviderList = new ArrayList(xpaths.length);
        
		// The helper builds one editor inside the container for each XPath.
		for (String xpath: xpaths) {
			
			INodeEditorValueProvider nodeEditorByXPath = helper.createNodeEditorByXPath(container, xpath);
			nodeValueProviderList.add(nodeEditorByXPath);
        
		}      

        // The page shows nothing until the container is registered as its control.
        setControl(container);
		
	}

}
