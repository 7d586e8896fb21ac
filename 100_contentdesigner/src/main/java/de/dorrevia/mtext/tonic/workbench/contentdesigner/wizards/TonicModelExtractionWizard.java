/*
 * Wizard that extracts the selected content-designer elements into a new model file.
 * createMainPage derives the model type from the element class of the first selected object's
 * parent. It hands that type, with the object's file, to a TonicModelExtractionPage. On finish,
 * the page's type, folder and name are passed with the selected elements to the controller's
 * extractModel while a busy cursor is shown.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class TonicModelExtractionWizard extends TonicResourceExtractionWizard
{
    private TonicModelExtractionPage mTonicModelPage;

    public TonicModelExtractionWizard(List<AbstractObject> selectedObjects, ContentDesigner designer, ContentDesignerController controller)
    {
        super(selectedObjects, designer, controller);
    }

    protected SimpleNewFileWizardMainPage createMainPage()
    {
        // Both arguments come from the first selected object only, so the rest of the selection
        // affects neither the folder nor the type.
        mTonicModelPage = new TonicModelExtractionPage(null, getParentFile(getFirstSelectedObject()),
                getSelectedObjectParentClass(getFirstSelectedObject()));
        return mTonicModelPage;
    }

    private Class getSelectedObjectParentClass(AbstractObject selectedObject)
    {
        // Needs a parent that holds an element; the runtime class of that element decides the
        // model type.
        return selectedObject.getParent().getElement().getClass();
    }

    protected String getTitle()
    {
        return Messages.getString("TonicModelWizard.Title");
    }

    public boolean performFinish()
    {
        // The page values are read before the runnable runs, as final locals that the anonymous
        // class can capture.
        final Class currentModelType = mTonicModelPage.getCurrentModelType();
        final String containerName = mTonicModelPage.getContainerName();
        final String fileName = mTonicModelPage.getFileName();

        // Records the chosen folder; the extraction page prefills from getLastContainerName when
        // that value is not empty.
        setLastContainerName(containerName);

        // showWhile runs the work synchronously on the current display thread with a busy cursor.
        // A failed extraction is reported in an error dialog, and true is still returned, so the
        // wizard closes.
        BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
        {
            public void run()
            {
                try
                {
                    List<Element> selectedElements = getSelectedElements();
                    getController().extractModel(selectedElements, currentModelType, containerName, fileName);
                }
                catch (OperationFailedException e)
                {
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"),
                            Messages.getString("InsertElementAction.error") + e);
                }
            }
        });

        return true;
    }

    protected List<Element> getSelectedElements()
    {
        // Keeps only the objects that wrap an element, in selection order; any others are skipped,
        // so the list can be empty.
        List<Element> elements = new ArrayList<Element>();
        for (AbstractObject o : mSelectedObjects)
        {
            if (o instanceof AbstractElementObject)
            {
                elements.add(((AbstractElementObject) o).getElement());
            }
        }
        return elements;
    }
}
