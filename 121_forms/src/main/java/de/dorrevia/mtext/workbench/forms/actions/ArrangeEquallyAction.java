/*
 * Spaces three or more sibling edit parts evenly along x (horizontal) or y (vertical). The
 * selection is filtered, checked and sorted once and cached in operationSet. That cached list is
 * reused by the gap calculation and by command building. calculateAlignmentRectangle stores the
 * gap in an ArrangeEquallyRequest. createAlignmentCommand then fills the request with the count,
 * the current index and the first part's end edge, and asks each remaining part for its command.
 * Those commands are gathered into one compound command. calculateEnabled and run clear the cache
 * first, so each one works from the current selection.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ArrangeEquallyAction extends SelectionAction {
    
    /**
     * The static ID for the vertical arrangement.
     */
    public static final String ARRANGE_EQUALLY_VERTICAL =
        "de.dorrevia.mtext.workbenchc.forms.arrange_equally_vertical";//$NON-NLS-1$
    
    /**
     * The static ID for the horizontal arrangement.
     */
    public static final String ARRANGE_EQUALLY_HORIZONTAL =
        "de.dorrevia.mtext.workbench.forms.arrange_equally_horizontal";
    
    /**
     * Sorted sibling parts for the current run; null means recompute on the next getOperationSet
     * call. After dispose it is an empty list, so no command can be built.
     */
    private List operationSet;
    
    private final boolean mHorizontal;
    
    public ArrangeEquallyAction(IWorkbenchPart part, boolean horizontal) {
        super(part);
        mHorizontal = horizontal;
        initUI();
    }
    
    /**
     * Calculates the distance to place between all available selected parts. Will do nothing when
     * not all preconditions are met.
     *  
     * @param request the request object to receive the requested distance for building the
     *                matching change bounds commands
     */
    protected void calculateAlignmentRectangle(ArrangeEquallyRequest request) {
        List<GraphicalEditPart> editparts = getOperationSet(request);
        // Fewer than three parts leaves the requested distance at its default of zero;
        // createAlignmentCommand then returns null anyway.
        if (editparts == null || editparts.isEmpty() || editparts.size() < 3)
            return;
        boolean horizontal = request.isHorizontal();
        // Start at the extreme int values so the first figure always replaces both the minimum
        // start and the maximum end.
        double x = Integer.MAX_VALUE;
        double r = Integer.MIN_VALUE;
        double total = 0;
        for (int i = 0; i < editparts.size(); i++) {
            GraphicalEditPart part = editparts.get(i);
            IFigure figure = part.getFigure();
            Rectangle bounds = figure.getBounds();
            double w1 = (horizontal) ? bounds.preciseWidth() : bounds.preciseHeight();
            double x1 = horizontal ? bounds.preciseX() : bounds.preciseY();
            total += w1;
            double r1 = x1 + w1;
            if (r1 > r) {
                r = r1;
            }
            if (x1 < x) {
                x = x1;
            }
        }
        // The gap is the free space of the overall span, shared among size-1 gaps. Example with
        // horizontal parts at x=0 w=10, x=30 w=10, x=100 w=20: the span runs 0..120, the widths
        // total 40, and the gap is (120-40)/2 = 40. Overlapping parts can make the gap negative.
        request.setRequestedDistance(((r - x) - total) / (editparts.size() - 1));
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.gef.ui.actions.EditorPartAction#calculateEnabled()
     */
    protected boolean calculateEnabled() {
        // Clearing the cache makes the enabled state follow the current selection rather than the
        // list from an earlier evaluation.
        operationSet = null;
        Command cmd = createAlignmentCommand();
        if (cmd == null)
            return false;
        return cmd.canExecute();
    }
    
    /**
     * Returns the command that arranges the selected editparts at equal distances.
     * @return the created command
     */
    private Command createAlignmentCommand() {
        ArrangeEquallyRequest request  = new ArrangeEquallyRequest(mHorizontal);
        calculateAlignmentRectangle(request);
        List<GraphicalEditPart> editparts = getOperationSet(request);
        // The operation set is empty unless all checks in getOperationSet passed, so this is where
        // an unsuitable selection disables the action.
        if (editparts.size() < 3)
            return null;
        CompoundCommand command = new CompoundCommand();
        command.setDebugLabel(getText());
        request.setElementCount(editparts.size());
        {
            // first, get the first element to move...
            GraphicalEditPart part = editparts.get(0);
            IFigure figure = part.getFigure();
            Rectangle bounds = figure.getBounds();
            // The first part in sort order is not moved; its end edge (x+width or y+height)
            // anchors where the second part is placed.
            double pos = mHorizontal ? (bounds.preciseX() + bounds.preciseWidth()) : (bounds.preciseY() + bounds.preciseHeight());
            request.setPreviousPosition(pos);
        }
        // One request object is reused and changed before each getCommand call, so a handler must
        // read the index and positions during that call. It cannot keep the request and read them
        // later.
        for (int i = 1; i < editparts.size(); i++) {
            EditPart editpart = editparts.get(i);
            request.setEditParts(editpart);
            request.setElementIndex(i);
            command.add(editpart.getCommand(request));
        }
        return command;
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#dispose()
     */
    public void dispose() {
        // An empty list, not null, so a later getOperationSet returns it at once and yields no
        // command.
        operationSet = Collections.EMPTY_LIST;
        super.dispose();
    }
    
    /**
     * Returns a list of selected GraphicalEditParts.  This list can be further reduced if primary
     * is not 'draggable' based on the given Request.
     * @param request a Change Bounds Request
     * @return a list of <code>GraphicalEditParts</code>
     */
    protected List getOperationSet(Request request) {
        if (operationSet != null)
            return operationSet;
        // Make a copy
        List<EditPart> editparts = new ArrayList<EditPart>(getSelectedObjects());
        if (editparts.isEmpty())
            return Collections.EMPTY_LIST;
        // The last selected part counts as the primary selection; the arrangement is refused if
        // filtering drops it.
        EditPart primary = editparts.get(editparts.size() - 1);
        // Remove dependants and all that do not understand request
        editparts = ToolUtilities.getSelectionWithoutDependants(editparts);
        // Removes parts that do not accept an ArrangeEquallyRequest, so only parts that can build
        // the move command remain.
        ToolUtilities.filterEditPartsUnderstanding(editparts, request);
        if (editparts.size() < 3 || !editparts.contains(primary))
            return Collections.EMPTY_LIST;
        // Make sure all siblings
        EditPart parent = editparts.get(0).getParent();
        for (int i = 1; i < editparts.size(); i++) {
            EditPart part = editparts.get(i);
            if (part.getParent() != parent)
                return Collections.EMPTY_LIST;
        }
        // sort the sibling editparts
        Collections.sort(editparts, new Comparator() {
            public int compare(Object o1, Object o2) {
                EditPart p1 = (EditPart) o1;
                EditPart p2 = (EditPart) o2;
                DesignerObject m1 = (DesignerObject)p1.getModel();
                Rectangle b1 = m1.getBounds();
                DesignerObject m2 = (DesignerObject)p2.getModel();
                Rectangle b2 = m2.getBounds();
                final int i1;
                final int i2;
                if (mHorizontal) {
                    i1 = b1.x;
                    i2 = b2.x;
                }
                else {
                    i1 = b1.y;
                    i2 = b2.y;
                }
                return i1 - i2;
            }
        });
        return editparts;
    }
    
    /**
     * Initialize the UI.
     */
    protected void initUI() {
        // Id, text, tooltip and icon follow the orientation fixed in the constructor.
        if (mHorizontal) {
            setId(ARRANGE_EQUALLY_HORIZONTAL);
            setText(Messages.getString("ArrangeEquallyAction_HorizontalTitle"));
            setToolTipText(Messages.getString("ArrangeEquallyAction_HotizontalHint"));
            setImageDescriptor(Messages.getImageDescriptor(Messages.getString("ArrangeEquallyAction_HorizontalIcon")));
        }
        else {
            setId(ARRANGE_EQUALLY_VERTICAL);
            setText(Messages.getString("ArrangeEquallyAction_VerticalTitle"));
            setToolTipText(Messages.getString("ArrangeEquallyAction_VerticalHint"));
            setImageDescriptor(Messages.getImageDescriptor(Messages.getString("ArrangeEquallyAction_VerticalIcon")));
        }
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Rebuilds from the current selection, because the cache may still hold the list from the
        // last enablement check.
        operationSet = null;
        execute(createAlignmentCommand());
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.gef.ui.actions.EditorPartAction#getSelectedObjects()
     */
    protected List getSelectedObjects() {
        // A single selected object that is not an EditPart makes the whole selection empty, which
        // disables the action.
        List selectedObjects = super.getSelectedObjects();
        for (Object o : selectedObjects) {
            if (!(o instanceof EditPart))
                return Collections.EMPTY_LIST;
        }
        return selectedObjects;
    }
    
}
