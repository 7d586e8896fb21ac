package de.dorrevia.mtext.util.gui.layout;

/**
 * The constraint of one edge of a {@link FormComponent}: its location, the factor that points into
 * the component, and what the edge is attached to.
 */
class EdgeConstraint
{
    int location;
    int attachmentType = 0;
    int factor;
    FormComponent component = null;
    int state = 0;

    EdgeConstraint(int factor)
    {
        this.factor = factor;
    }
}
