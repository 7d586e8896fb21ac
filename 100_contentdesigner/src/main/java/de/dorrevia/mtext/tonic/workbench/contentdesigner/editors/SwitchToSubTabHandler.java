/*
 * Handles the commands that switch the active content designer editor to one of its four sub-tabs.
 * The command's id picks the page. Nothing happens when the active editor is not a
 * ContentDesigner, and an id matching no constant logs an error; the result is always null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class SwitchToSubTabHandler extends AbstractHandler
{
    /**
     * These must equal the ids of the commands this handler serves, since the switch compares
     * strings with equals.
     */
    private static final String DESIGN_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.designTab";
    private static final String CODE_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.codeTab";
    private static final String SCRIPTS_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.scriptsTab";
    private static final String METADATA_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.metadataTab";
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // The target is whatever editor is active on the active page when the command runs.
        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (activeEditor instanceof ContentDesigner)
        {
            ContentDesigner contentDesignerEditor = (ContentDesigner) activeEditor;
            switch (event.getCommand().getId())
            {
                case DESIGN_ID:
                    contentDesignerEditor.setActiveEditor(contentDesignerEditor.getDesigner());
                    return null;

                case CODE_ID:
                    contentDesignerEditor.setActiveEditor(contentDesignerEditor.getSourceEditor());
                    return null;

                case SCRIPTS_ID:
                    contentDesignerEditor.setActiveEditor(contentDesignerEditor.getScriptEditor());
                    return null;

                case METADATA_ID:
                    contentDesignerEditor.setActiveEditor(contentDesignerEditor.getMetadata());
                    return null;
            }
            // Reached only when the command id matched no case, because every case returns.
            CommonPlugin.logError(SwitchToSubTabHandler.class, "Unsupported sub-tab");
        }
        return null;
    }
}
