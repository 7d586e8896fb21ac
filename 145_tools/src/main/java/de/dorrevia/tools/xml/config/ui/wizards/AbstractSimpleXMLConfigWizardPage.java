/*
 * Base class for pages of SimpleXMLConfigWizard, giving subclasses typed access to the owning
 * wizard and its NewXMLFileWizardHelper, plus one call that sets the error message and completion
 * state together.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;

public abstract class AbstractSimpleXMLConfigWizardPage extends
        WizardPage {
    /**
     * Create the wizard page.
     * 
     * @param pageName
     * @param title
     * @param titleImage
     */
    public AbstractSimpleXMLConfigWizardPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    /**
     * Create the wizard page.
     * 
     * @param pageName
     */
    public AbstractSimpleXMLConfigWizardPage(String pageName) {
        super(pageName);
    }

    /**
     * Casts getWizard, so it works only once the page belongs to a SimpleXMLConfigWizard; before
     * the page is added the result is null.
     */
    protected SimpleXMLConfigWizard getSimpleXMLConfigWizard() {
        return (SimpleXMLConfigWizard) getWizard();
    }

    protected NewXMLFileWizardHelper getWizardHelper() {
        NewXMLFileWizardHelper helper;
        helper = getSimpleXMLConfigWizard().getHelper();
        return helper;
    }
    
    /**
     * A null message clears the error and marks the page complete; any other message is shown and
     * blocks completion.
     */
    protected void updateStatus(String message) {
        setErrorMessage(message);
        setPageComplete(message == null);
    }
}
