/*
 * Wizard page for the portal layout that takes no input: the folder and file name are fixed
 * constants, and the page shows only a label naming them. createControl builds its own composite
 * without calling the base version, and the overridden getters always return the constants.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TonicPortalLayoutWizardPage extends SimpleNewFileWizardMainPage
{
    /** Basis-Pfad des Verzeichnis. */
    private static final String CONTAINER_NAME = "Configuration/ui";

    /** Die Datei zu erstellen. */
    private static final String FILE_NAME = "default.portal.layout.xml";

    public TonicPortalLayoutWizardPage()
    {
        super(null);
        setTitle(Messages.getString("TonicPortalLayoutWizardPage.PageTitle"));
        setDescription(Messages.getString("TonicPortalLayoutWizardPage.PageDescription"));
    }

    protected String getDefaultFileName()
    {
        // Delegates to getFileName, so the default name is the fixed file name.
        return getFileName();
    }

    protected String getExtension()
    {
        return "xml";
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite mainControl = createLayoutControl(parent);
        setControl(mainControl);
    }

    private Composite createLayoutControl(Composite parent)
    {
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        comp.setLayout(layout);
        // The composite fills its parent, and its single label is formatted with the fixed file
        // name and folder.
        GridData data = new GridData(GridData.FILL_BOTH);
        comp.setLayoutData(data);
        
        Label label = new Label(comp, SWT.NONE);
        label.setText(Messages.format("TonicPortalLayoutWizardPage.CreatePortalLayoutFileDescription",
                        getDefaultFileName(), getContainerName()));

        return comp;
    }
    
    @Override
    public String getContainerName()
    {
        return CONTAINER_NAME;
    }
    
    public String getFileName()
    {
        return FILE_NAME;
    }
}
