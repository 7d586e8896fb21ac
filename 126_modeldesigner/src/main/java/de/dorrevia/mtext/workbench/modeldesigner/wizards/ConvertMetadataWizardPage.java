/*
 * Selection page for the conversion. It reuses the export-resource page but is limited to model
 * resources, and its destination area is left empty. The options group offers three radio buttons,
 * each carrying a MetadataNotFoundHandling value as widget data. A shared listener copies the
 * clicked button's value into mNotFoundHandling, which the wizard reads when it finishes.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.wizards.ConvertMetadataJob.MetadataNotFoundHandling;

import java.util.Collections;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;

public class ConvertMetadataWizardPage extends MTextWizardExportResourcePage
{
    /**
     * Starts as error to match the radio button preselected below; change both together.
     */
    private MetadataNotFoundHandling mNotFoundHandling = MetadataNotFoundHandling.error;
    
    public ConvertMetadataWizardPage(IStructuredSelection selection)
    {
        super(Messages.getString("ConvertMetadataWizardPage.Title"), selection, Collections.singleton(WorkbenchResourceType.MODEL)); //$NON-NLS-1$
        
        setDescription(Messages.getString("ConvertMetadataWizardPage.Description")); //$NON-NLS-1$
        setTitle(Messages.getString("ConvertMetadataWizardPage.WindowTitle")); //$NON-NLS-1$
    }
    
    /**
     * Ignores every event, so nothing on this page reacts through this listener.
     */
    @Override
    public void handleEvent(Event event)
    {
    }

    /**
     * Left empty because the job writes its results back into the selected files and their
     * metadata, so no destination is chosen.
     */
    @Override
    protected void createDestinationGroup(Composite parent)
    {   
    }

    @Override
    protected void createOptionsGroupButtons(Group parent)
    {
        parent.setText(Messages.getString("ConvertMetadataWizardPage.MissingMetadataHandlingTitle")); //$NON-NLS-1$
        SelectionListener buttonClicked = new SelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                mNotFoundHandling = (MetadataNotFoundHandling) e.widget.getData();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // A default selection is handled exactly like a normal click.
                widgetSelected(e);
            }
        };
        
        // The error button is the preselected one, matching the initial value of
        // mNotFoundHandling.
        Button stop = new Button(parent, SWT.RADIO);
        stop.setText(Messages.getString("ConvertMetadataWizardPage.AbortTitle")); //$NON-NLS-1$
        stop.setData(MetadataNotFoundHandling.error);
        stop.setSelection(true);
        stop.addSelectionListener(buttonClicked);
        
        Button ignore = new Button(parent, SWT.RADIO);
        ignore.setText(Messages.getString("ConvertMetadataWizardPage.IgnoreTitle")); //$NON-NLS-1$
        ignore.setData(MetadataNotFoundHandling.ignore);
        ignore.addSelectionListener(buttonClicked);
        
        Button autoCreate = new Button(parent, SWT.RADIO);
        autoCreate.setText(Messages.getString("ConvertMetadataWizardPage.DefineTitle")); //$NON-NLS-1$
        autoCreate.setData(MetadataNotFoundHandling.autocreate);
        autoCreate.addSelectionListener(buttonClicked);
    }

    /**
     * The button is still created and returned, only hidden, so the parent page keeps receiving it
     * for that id.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
        Button result = super.createButton(parent, id, label, defaultButton);
        
        if (id == 20) 
            // Hide the button with id 20 in this wizard
            result.setVisible(false);
        
        return result;
    }

    public MetadataNotFoundHandling getNotFoundHandling()
    {
        return mNotFoundHandling;
    }
}
