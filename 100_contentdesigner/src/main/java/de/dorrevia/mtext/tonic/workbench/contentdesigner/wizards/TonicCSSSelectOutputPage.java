/*
 * Configures a new-file wizard page for a CSS file by reusing its superclass and only supplying a
 * localized title and description, a default file name read from the message bundle, and the
 * extension "css".
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;

/**
 * Wizard page that asks the user to enter the name of the CSS file to create.
 */

public class TonicCSSSelectOutputPage extends SimpleNewFileWizardMainPage {
    public TonicCSSSelectOutputPage(ISelection selection) {
        super(selection);
        setTitle(Messages.getString("TonicCSSSelectOutputPage.PageTitle"));
        setDescription(Messages.getString("TonicCSSSelectOutputPage.PageDesc"));
    }

    @Override
    protected String getDefaultFileName() {
        return Messages.getString("TonicCSSSelectOutputPage.DefaultTemplateName");
    }

    /**
     * The extension is given without a leading dot.
     */
    protected String getExtension() {
        return "css";
    }
}
