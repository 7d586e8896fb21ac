package de.dorrevia.mtext.util.gui.layout;

/**
 * Thrown by {@link FormComponent#moveEdge} when moving an edge would shrink the component; it holds
 * the width and height that are missing.
 */
class ResizeDimension extends Exception
{
    private static final long serialVersionUID = 1L;

    int width, height;

    ResizeDimension(int w, int h)
    {
        width = w;
        height = h;
    }
}
