/*
 * Page for the document tree. It fixes the file name to documenttree.dst and replaces the base
 * page's project table and file field with a single label. As a result, the target project comes
 * only from the selection passed to the constructor.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Main page of the new search tree wizard for documents.
 *
 */
public class DocumentSearchTreeWizardPage extends SearchTreeWizardPage {

    public DocumentSearchTreeWizardPage(ISelection sel) {
        super(Messages.getString("DocumentSearchTreeWizardPage.WIZARD_NAME"), sel);
        setTitle(Messages.getString("DocumentSearchTreeWizardPage.WIZARD_TITLE"));
        setDescription(Messages.getString("DocumentSearchTreeWizardPage.WIZARD_DESCRIPTION"));
    }

    @Override
    protected String getTreeFileName() {
        // Delegates to getFileName so the label shows the same fixed name that the wizard writes.
        return getFileName();
    }

    @Override
    public String getFileName() {
        return "documenttree.dst";
    }

    @Override
    public void createControl(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        mainComposite.setLayout(new GridLayout());
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label label = new Label(mainComposite, SWT.NONE);
        label.setText(Messages.format("DocumentSearchTreeWizardPage.WIZARD_LABEL", getTreeFileName()));

        // dialogChanged is not called here, so the page keeps the default complete state of
        // WizardPage and the constructor selection stays unchanged.
        setControl(mainComposite);
    }

}
