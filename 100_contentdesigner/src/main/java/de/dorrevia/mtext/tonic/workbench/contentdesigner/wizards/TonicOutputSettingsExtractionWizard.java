/*
 * Wizard that extracts the output settings of the current selection into a separate file. The page
 * proposes a folder and name from the first selected object's file. On finish, those values and
 * the OutputSettings from the first selected object go to the controller's extractOutputSettings
 * under a busy cursor. The file content comes from the controller, not from openContentStream.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class TonicOutputSettingsExtractionWizard extends TonicResourceExtractionWizard
{
    private static final String WINDOW_TITLE_MESSAGE_KEY = "ContentDesignerPage.ExtractOutputSettingsAction";
    private TonicOutputSettingsExtractionPage tonicOutputSettingsPage;

    public TonicOutputSettingsExtractionWizard(List<AbstractObject> selectedObjects,
            ContentDesigner designer, ContentDesignerController controller)
    {
        super(selectedObjects, designer, controller);
    }

    /**
     * The file is written by the controller on finish, so no content stream is provided.
     */
    @Override
    protected InputStream openContentStream(IContainer container, IFile file) throws IOException
    {
        return null;
    }

    @Override
    protected String getTitle()
    {
        return Messages.getString(WINDOW_TITLE_MESSAGE_KEY);
    }
    
    protected SimpleNewFileWizardMainPage createMainPage()
    {
        // The parent file of the first selected object decides the proposed folder.
        tonicOutputSettingsPage = new TonicOutputSettingsExtractionPage(getParentFile(getFirstSelectedObject()));
        return tonicOutputSettingsPage;
    }

    public boolean performFinish()
    {
        // Read before the runnable runs, as final locals that the anonymous class captures.
        final String containerName = tonicOutputSettingsPage.getContainerName();
        final String fileName = tonicOutputSettingsPage.getFileName();

        // The extraction runs synchronously on the current display thread. An
        // OperationFailedException is shown in an error dialog, and the wizard still closes
        // because true is returned.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
        {
            public void run()
            {
                try
                {
                    OutputSettings outputSettings = getSelectedOutputSettings();
                    getController().extractOutputSettings(outputSettings, containerName, fileName);
                }
                catch (OperationFailedException e)
                {
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages.getString("InsertElementAction.error") + e);
                }
            }
        });

        return true;
    }

    private OutputSettings getSelectedOutputSettings()
    {
        // Only the first selected object is examined, so the selection must not be empty. If that
        // object is not an OutputSettingsObject, null is returned and passed on to the controller.
        AbstractObject selectedObject = mSelectedObjects.get(0);
        if (selectedObject instanceof OutputSettingsObject)
        {
            return ((OutputSettingsObject) selectedObject).getElement();
        }
        return null;
    }
}
