/*
 * Creates a default page layout for one page type and clears it again on undo, passing both
 * through the designer's updatePageLayout. The default layout has the default page size and a
 * single region named "Body" with four anchors of 1 cm or 2 cm. On back pages the 2 cm anchor sits
 * in a different argument position.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.LayoutBundleDesigner;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.gef.commands.Command;

/**
 * Command to create a new page layout.
 */
public class CreateLayoutCommand extends Command
{
    private final LayoutBundleDesigner mDesigner;
    private final PageType mPageType;

    public CreateLayoutCommand(LayoutBundleDesigner designer, PageType pageType)
    {
        // The title is a message pattern filled with the localized name of the page type, looked
        // up by a key that ends in the page type's string form.
        super(MessageFormat.format(Messages.getString("CreateLayoutCommand.Title"), Messages.getString("CreateLayoutCommand.PageType." + pageType)));
        mDesigner = designer;
        mPageType = pageType;
    }

    @Override
    public void execute()
    {
        redo();
    }
    
    @Override
    public void redo()
    {
        mDesigner.updatePageLayout(mPageType, createEmptyPageLayout());
    }

    /**
     * Built fresh on each redo, so a redo after an undo hands the designer a new PageLayout
     * instance rather than the one from the previous run.
     */
    private PageLayout createEmptyPageLayout()
    {
        RegionAnchor oneCmAnchor = new RegionAnchor(UnitValue.valueOf(1d, UnitValue.Unit.CM), AnchorSide.SAME);
        RegionAnchor twoCmAnchor = new RegionAnchor(UnitValue.valueOf(2d, UnitValue.Unit.CM), AnchorSide.SAME);
        
        Region fullPageRegion;
        if(mPageType == PageType.BACK)
        {
            // mirrored anchors for back page
            fullPageRegion = new Region("Body", oneCmAnchor, oneCmAnchor, twoCmAnchor, oneCmAnchor);
        }
        else
        {
            // Pages other than back pages put the 2 cm anchor first, while the back page puts it
            // third.
            fullPageRegion = new Region("Body", twoCmAnchor, oneCmAnchor, oneCmAnchor, oneCmAnchor);
        }

        return new PageLayout(null, PageSize.DEFAULT, Boolean.FALSE, null, null, Arrays.asList(
                        fullPageRegion
        ));
    }

    @Override
    public void undo()
    {
        // Undo sets the layout for this page type to null, not to any layout that was there before
        // the command ran.
        mDesigner.updatePageLayout(mPageType, null);
    }
}
