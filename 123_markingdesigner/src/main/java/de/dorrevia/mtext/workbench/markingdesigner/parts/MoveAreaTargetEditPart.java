/*
 * A green, black-bordered marker for the target of a move area, tied to a source part among its
 * siblings in the same container. The target draws more opaquely whenever it or its source is
 * selected. When it is selected, it repaints the source's figure. When its bounds change, it
 * repaints the parent's figure. The source is found again on each call by scanning the container's
 * children, so nothing about the pairing is cached here.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaTargetDesignerObject;

import java.util.Iterator;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;

public class MoveAreaTargetEditPart extends AbstractModificationEditPart
{
    public MoveAreaTargetEditPart( AbstractDesignerObject model )
    {
        super( model );
    }

    protected Color getBorderColor()
    {
        return SystemColor.BLACK;
    }

    protected Color getBackgroundColor()
    {
        return SystemColor.GREEN;
    }

    @Override
    protected void refreshVisualProperties()
    {
        // The model's bounds are recomputed from its location first, so the following
        // refreshBounds applies up-to-date bounds to the figure.
        MoveAreaTargetDesignerObject model = (MoveAreaTargetDesignerObject)getModel();
        model.updateBoundsFromLocation();
        refreshBounds();
    }

    @Override
    protected void refreshBounds()
    {
        // The parent figure is repainted as well, so the area around the old position is redrawn
        // after a move.
        super.refreshBounds();
        ( (AbstractEditPart)getParent() ).getFigure().repaint();
    }

    private AbstractModificationEditPart getMoveAreaSourceEditPart()
    {
        // Linear scan over the container's child parts. The first child whose model equals the
        // target's source wins, and null is returned when no sibling holds that model.
        Iterator iterator = ( (ModelContainerEditPart)getParent() ).getChildren().iterator();
        while( iterator.hasNext() )
        {
            Object part = iterator.next();
            if( ( (AbstractEditPart)part ).getModel().equals(
                ( (MoveAreaTargetDesignerObject)mModelObject ).getSource() ) )
            {
                return( (AbstractModificationEditPart)part );
            }
        }
        return( null );
    }

    @Override
    protected int getAlpha()
    {
        AbstractModificationEditPart source = getMoveAreaSourceEditPart();
        // Example: target unselected and source unselected, or no source found, gives 100;
        // selecting either one gives 150.
        return( ( getSelected() == EditPart.SELECTED_NONE )
            && ( ( source == null ) || ( source.getSelected() == EditPart.SELECTED_NONE ) ) ? 100 : 150 );
    }

    @Override
    public void setSelected( int value )
    {
        super.setSelected( value );

        // Source-Figur neu zeichnen
        AbstractModificationEditPart source = getMoveAreaSourceEditPart();
        if( source != null )
        {
            // The source figure is repainted so it reflects the target's new selection state,
            // because its drawing may depend on it.
            source.getFigure().repaint();
        }
    }
}
