/*
 * Clears the page layout for one page type and restores the layout it was given on undo, both
 * through the designer's updatePageLayout.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutBundleDesigner;

import java.text.MessageFormat;

import org.eclipse.gef.commands.Command;

/**
 * Command to delete a page layout.
 */
public class DeleteLayoutCommand extends Command
{
    private final PageType mPageType;
    private final PageLayout mDeletedValue;
    private final LayoutBundleDesigner mDesigner;

    public DeleteLayoutCommand(LayoutBundleDesigner designer, PageType pageType, PageLayout deletedValue)
    {
        // The title pattern is filled with the localized page type name, looked up by a key that
        // ends in the page type's string form.
        super(MessageFormat.format(Messages.getString("DeleteLayoutCommand.Title"), Messages.getString("DeleteLayoutCommand.PageType." + pageType)));
        mPageType = pageType;
        mDeletedValue = deletedValue;
        mDesigner = designer;
    }

    @Override
    public void undo()
    {
        // Undo restores the layout passed at construction, so that layout must be the one that was
        // set for this page type before the delete.
        mDesigner.updatePageLayout(mPageType, mDeletedValue);
    }

    @Override
    public void execute()
    {
        redo();
    }
    
    @Override
    public void redo()
    {
        mDesigner.updatePageLayout(mPageType, null);
    }
}
