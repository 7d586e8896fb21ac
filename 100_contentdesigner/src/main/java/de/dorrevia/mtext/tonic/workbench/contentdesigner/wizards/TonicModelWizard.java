/*
 * Wizard that creates a new model file holding an empty Part of the type chosen on a
 * TonicModelPage. openContentStream builds that part and serializes it as the file's initial
 * content.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

public class TonicModelWizard extends SimpleNewFileWizard
{
    protected TonicModelPage mModelPage;

    protected InputStream openContentStream(IContainer container, IFile file) throws IOException
    {
        Class modelType = mModelPage.getCurrentModelType();
        // When no type is available, no part is built and a null stream is returned.
        if (modelType != null)
        {
            Element part = ContentDesignerDOMUtils.createEmptyPart(modelType);
            return ContentDesignerDOMUtils.elementToStream(part);
        }
        return null;
    }

    protected String getTitle()
    {
        return Messages.getString("TonicModelWizard.Title");
    }

    protected SimpleNewFileWizardMainPage createMainPage()
    {
        // The page is kept so that openContentStream can read the selected type.
        mModelPage = new TonicModelPage(mWorkbenchSelection);
        return mModelPage;
    }

    protected String getPluginId()
    {
        return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
    }
}
