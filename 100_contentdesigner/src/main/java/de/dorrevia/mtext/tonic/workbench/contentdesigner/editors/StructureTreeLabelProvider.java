/*
 * Supplies the styled text, tooltip and hand-drawn checkbox for rows of the structure tree. For
 * column 0, update asks the AbstractObject for its label, passing the expanded state and whether
 * paintImage allows a checkbox; any other element gets empty text. After default painting, paint
 * draws the checkbox image at the cell's left edge for part objects whose parent has a visible
 * instance and that paintImage allows. paintImage decides from design mode and from the visibleIf
 * conditions of a part and its next sibling.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.util.StringUtilities;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

@SuppressWarnings("restriction")
public class StructureTreeLabelProvider
    extends StyledCellLabelProvider
{
    private ResourceManager mResourceManager;
    /**
     * Only column 0 receives an image and styled text; other columns are left to the superclass.
     */
    private int mColumnIndex;
    
    private ContentDesignerPage mContentDesignerPage;
    
    public StructureTreeLabelProvider(int columnIndex, ContentDesignerPage contentDesignerPage)
    {
        // COLORS_ON_SELECTION keeps the styled colors when a row is selected.
        super(StyledCellLabelProvider.COLORS_ON_SELECTION);
        mColumnIndex = columnIndex;
        mContentDesignerPage = contentDesignerPage;
    }

    /**
     * Gives no image, so the only picture in a row is the checkbox drawn in paint.
     */
    private Image getImage(Object element)
    {
        return null;
    }

    protected StyledString getText(Object element, boolean isExpanded, int width)
    {
        StyledString text;
        if (element instanceof AbstractObject)
        {
        	AbstractObject object = (AbstractObject) element;
        	// The label is also told whether paintImage allows a checkbox for this object.
        	text = object.getLabel(isExpanded, paintImage(object));
        }
        else
        {
            text = new StyledString("");
        }
        
        return text;
    }

    @Override
    public void dispose()
    {
        if (mResourceManager != null)
        {
            mResourceManager.dispose();
        }
        mResourceManager = null;

        super.dispose();
    }

    @Override
    public void update(ViewerCell cell)
    {
        if (mColumnIndex == 0)
        {
            Object element = cell.getElement();

            Image image = getImage(element);
            cell.setImage(image);

            TreeItem treeItem = (TreeItem) cell.getItem();
            // The cast requires a tree-based viewer; the item's expanded state feeds the label.
            StyledString text = getText(element, treeItem.getExpanded(), treeItem.getBounds(mColumnIndex).width);
            cell.setStyleRanges(text.getStyleRanges());
            // Each tab becomes exactly one space, so the character offsets of the style ranges
            // still match the text.
            cell.setText(text.getString().replaceAll("\t", " "));

        }

        super.update(cell);
    }

    @Override
    protected void measure(Event event, Object element)
    {
        super.measure(event, element);
    }

    @Override
    protected void paint(Event event, Object element)
    {
        super.paint(event, element);
        
        if (element instanceof AbstractPartObject)
        {
            AbstractPartObject part = (AbstractPartObject) element;
            // A checkbox needs both a parent with a visible instance and paintImage's approval.
            boolean showCheckbox = part.hasParentVisibleInstance() && paintImage(part);
            if (showCheckbox)
            {
                Image image = StructureTreeUtils.getCheckBoxImage((AbstractPartObject) element);
                
                Rectangle bounds = image.getBounds();
                // Centers the image vertically, then shifts it one pixel down. Example: a 20 pixel
                // row and a 16 pixel image give y = event.y + 2 + 1.
                int y = event.y + (event.height - bounds.height) / 2 + 1;
                event.gc.drawImage(image, event.x, y);
            }
        }
    }
    
    /**
     * Outside design mode every object may show a checkbox. In design mode only a PartObject may,
     * either when its own visibleIf is else (in any case) or when it has a non-empty visibleIf and
     * its next sibling's visibleIf is else.
     */
    private boolean paintImage(AbstractObject element)
    {
        if (mContentDesignerPage.mDesignModeEnabled)
        {
            if (element instanceof PartObject)
            {
                PartObject part = (PartObject) element;
                if (part.getElement() instanceof AbstractPart && "else".equalsIgnoreCase(((AbstractPart) part.getElement()).getVisibleIf()))
                {
                    return true;
                }

                int i = element.getParent().getChildren().indexOf(part);
                boolean hasElse = false;
                // The bounds check covers a part that is not found (index -1) and a part that is
                // the last child; both leave hasElse false.
                if (i >= 0 && i + 1 < element.getParent().getChildren().size())
                {
                    AbstractObject nextOne = element.getParent().getChildren().get(i + 1);
                    if (nextOne.getElement() instanceof AbstractPart)
                    {
                        hasElse = "else".equalsIgnoreCase(((AbstractPart) nextOne.getElement()).getVisibleIf());
                    }
                }
                // Example: for siblings A with visibleIf x > 1 and B with else, both return true.
                // A conditioned part with no else right after it returns false.
                boolean result = !StringUtilities.isEmpty(part.getElement().getVisibleIf());
                result &= hasElse;

                return result;
            }
            return false;
        }
        return true;
    }
    
    @Override
    public String getToolTipText(Object element)
    {
        // Elements that are not model objects get null, which shows no tooltip.
        if (element instanceof AbstractObject)
        {
            return ((AbstractObject) element).getTooltipText();
        }
        return null;
    }
}
