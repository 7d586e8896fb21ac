/*
 * Holds one laid-out component together with four edge constraints and converts between the
 * component's bounds and inclusive edge coordinates. getInitialBounds loads the edges from the
 * current bounds, enlarged to at least the given minimum size. moveEdge then shifts an edge and
 * moves the opposite edge along when shouldMoveToo allows it; otherwise, with recompute set, a
 * negative delta makes it throw ResizeDimension. setFinalBounds writes the edges back to the
 * component.
 */
package de.dorrevia.mtext.util.gui.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Edge indices: 0 = top, 1 = left, 2 = bottom, 3 = right.
 */
class FormComponent
{
    Component component;
    /**
     * Indexed by the edge indices in the class comment; top and left start with factor 1, bottom
     * and right with -1.
     */
    EdgeConstraint constraints[] = new EdgeConstraint[4];

    FormComponent(Component component)
    {
        this.component = component;

        constraints[0] = new EdgeConstraint(1);
        constraints[1] = new EdgeConstraint(1);
        constraints[2] = new EdgeConstraint(-1);
        constraints[3] = new EdgeConstraint(-1);
    }

    void getInitialBounds(Dimension minimumSize)
    {
        Rectangle bounds = component.getBounds();
        if (bounds.width < minimumSize.width)
        {
            bounds.width = minimumSize.width;
        }
        if (bounds.height < minimumSize.height)
        {
            bounds.height = minimumSize.height;
        }

        constraints[0].location = bounds.y;
        constraints[1].location = bounds.x;
        // Edges are stored inclusively: x 10 and width 50 give left 10 and right 59.
        constraints[2].location = bounds.y + bounds.height - 1;
        constraints[3].location = bounds.x + bounds.width - 1;
    }

    void setFinalBounds()
    {
        int x = constraints[1].location;
        int y = constraints[0].location;
        // Inverse of the inclusive storage: right 59 and left 10 give width 59 - 10 + 1 = 50.
        int w = constraints[3].location - x + 1;
        int h = constraints[2].location - y + 1;
        component.setBounds(x, y, w, h);
    }

    void moveEdge(int edge, int where, boolean recompute)
            throws ResizeDimension
    {
        int diff = where - constraints[edge].location;
        // XOR with 2 pairs index 0 with 2 and index 1 with 3.
        int oppositeEdge = edge ^ 2; // LEFT-RIGHT, TOP-BOTTOM

        if (shouldMoveToo(oppositeEdge))
        {
            // move the opposite edge by the same amount
            constraints[oppositeEdge].location += diff;
        }
        else
        {
            if (recompute)
            {
                // If edge will invert [LEFT to right xor BOTTOM to top]
                // we must resize form.
                int delta = diff * constraints[oppositeEdge].factor;
                // With the initial factors, moving the top edge down by 10 gives delta 10 * -1 =
                // -10, so ResizeDimension(0, 10) is thrown and the edge keeps its location.
                if (delta < 0)
                {
                    switch (edge)
                    {
                    case 0:
                    case 2:
                        throw new ResizeDimension(0, -delta);

                    default:
                        throw new ResizeDimension(-delta, 0);
                    }
                }
            }
        } // move/recompute

        // Reached only when nothing was thrown.
        constraints[edge].location += diff;
    }

    /**
     * True for attachment type 0, for any state other than 2, or for type 2 attached to this same
     * component; false otherwise.
     */
    boolean shouldMoveToo(int edge)
    {
        int attachmentType = constraints[edge].attachmentType;
        if (attachmentType == 0)
        {
            return true;
        }
        if (constraints[edge].state != 2)
        {
            return true;
        }
        if (attachmentType == 2 &&
                constraints[edge].component == this)
        {
            return true;
        }
        return false;
    }
}
