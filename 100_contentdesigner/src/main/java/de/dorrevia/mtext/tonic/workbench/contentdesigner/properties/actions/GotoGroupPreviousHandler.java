/*
 * Handles the command that moves the Tonic property sheet to its previous group by resolving the
 * active workbench part to its TonicPropertySheetPage and calling gotoGroupPrevious. When the
 * active part has no such page, the command does nothing and returns null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.TonicPropertySheetPage;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;

public class GotoGroupPreviousHandler extends AbstractHandler
{
    /**
     * The constructor.
     */
    public GotoGroupPreviousHandler()
    {
    }

    /**
     * the command has been executed, so extract the needed information from the
     * application context.
     */
    @Override
	public Object execute(ExecutionEvent event) throws ExecutionException
    {
		IWorkbenchPart part = EclipseUtils.getActiveWorkbenchPart();
        TonicPropertySheetPage tonicPropertySheetPage = TonicPropertySheetPage.getTonicSheetPage(part);
		// A part without a Tonic sheet page makes this command a no-op.
		if (tonicPropertySheetPage != null)
		{
			tonicPropertySheetPage.gotoGroupPrevious();
		}
		return null;
    }
}
