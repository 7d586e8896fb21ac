/*
 * Stand-in for the rename wizard of JSDT's refactoring support (org.eclipse.wst.jsdt.ui, which no
 * registry serves): a dialog based refactoring wizard whose input page asks for the new name of a
 * refactoring whose processor is an INameUpdating.
 */
package org.eclipse.wst.jsdt.internal.ui.refactoring.reorg;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.jsdt.internal.corext.refactoring.tagging.INameUpdating;

/**
 * Runs as a dialog and adds at most one input page of its own. The page exists only when the
 * refactoring yields an INameUpdating, either as its processor or through its adapter.
 */
public class RenameRefactoringWizard extends RefactoringWizard
{
    /**
     * The constructor stores this so the inner page can read it later, when addUserInputPages
     * builds the page.
     */
    private final String fInputPageDescription;
    /**
     * When null, no context help is attached to the page.
     */
    private final String fPageContextHelpId;

    public RenameRefactoringWizard(Refactoring refactoring, String defaultPageTitle, String inputPageDescription,
        ImageDescriptor inputPageImageDescriptor, String pageContextHelpId)
    {
        // DIALOG_BASED_USER_INTERFACE makes the wizard show as a dialog rather than as a
        // multi-page wizard.
        super(refactoring, DIALOG_BASED_USER_INTERFACE);
        setDefaultPageTitle(defaultPageTitle);
        fInputPageDescription = inputPageDescription;
        fPageContextHelpId = pageContextHelpId;
        // A null descriptor leaves the wizard's default page image as it was.
        if (inputPageImageDescriptor != null)
        {
            setDefaultPageImageDescriptor(inputPageImageDescriptor);
        }
    }

    @Override
    protected void addUserInputPages()
    {
        // When neither the processor nor the adapter gives an INameUpdating, no input page is
        // added.
        INameUpdating nameUpdating = getNameUpdating();
        if (nameUpdating != null)
        {
            addPage(new RenameInputPage(nameUpdating));
        }
    }

    /**
     * Checks the processor first and falls back to the refactoring's adapter. That adapter lookup
     * may return null, which addUserInputPages handles.
     */
    private INameUpdating getNameUpdating()
    {
        Refactoring refactoring = getRefactoring();
        if (refactoring instanceof ProcessorBasedRefactoring)
        {
            Object processor = ((ProcessorBasedRefactoring) refactoring).getProcessor();
            if (processor instanceof INameUpdating)
            {
                return (INameUpdating) processor;
            }
        }
        return refactoring.getAdapter(INameUpdating.class);
    }

    /**
     * Asks for the new name; the page is complete once the processor accepts the name.
     */
    private class RenameInputPage extends UserInputWizardPage
    {
        /**
         * Is the same object that validate writes the typed name into, so the processor always
         * holds the latest text.
         */
        private final INameUpdating fNameUpdating;

        RenameInputPage(INameUpdating nameUpdating)
        {
            super("RenameInputPage"); //$NON-NLS-1$
            fNameUpdating = nameUpdating;
            setDescription(fInputPageDescription);
        }

        /**
         * Builds a two-column grid: the label, then a text field that fills the rest of the row.
         * The field starts with the current name fully selected, so typing replaces it.
         */
        public void createControl(Composite parent)
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(2, false));
            Label label = new Label(composite, SWT.NONE);
            label.setText("New name:"); //$NON-NLS-1$
            final Text text = new Text(composite, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            text.setText(fNameUpdating.getCurrentElementName());
            text.selectAll();
            // Validates on every change, so the page state follows each keystroke.
            text.addModifyListener(e -> validate(text.getText()));
            setControl(composite);
            if (fPageContextHelpId != null)
            {
                PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, fPageContextHelpId);
            }
            // Starts incomplete, because no modify event has run yet and the unchanged current
            // name would be rejected anyway.
            setPageComplete(false);
        }

        /**
         * Stores the name before checking it, so an invalid name is also handed to the processor.
         * A CoreException from the check becomes a status built from its IStatus.
         */
        private void validate(String newName)
        {
            fNameUpdating.setNewElementName(newName);
            RefactoringStatus status;
            try
            {
                // For example, if the current name is foo and the user types foo, the result is a
                // fatal error and the page stays incomplete. Any other name goes to the
                // processor's own check.
                status = newName.equals(fNameUpdating.getCurrentElementName())
                    ? RefactoringStatus.createFatalErrorStatus("Enter a new name.") //$NON-NLS-1$
                    : fNameUpdating.checkNewElementName(newName);
            }
            catch (CoreException e)
            {
                status = RefactoringStatus.create(e.getStatus());
            }
            // Completes the page unless the status holds a fatal error.
            setPageComplete(status);
        }
    }
}
