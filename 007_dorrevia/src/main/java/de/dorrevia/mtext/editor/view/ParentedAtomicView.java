package de.dorrevia.mtext.editor.view;

interface ParentedAtomicView
{
    /**
     * Returns the parent text line view, if the object is part of the view structure.
     * This method must return null, if the view is disconnected.
     * @return the parent element or null if the object is disconnected.
     */
    public FormattedView getParent();
    public void setParent(FormattedView parent);
}
