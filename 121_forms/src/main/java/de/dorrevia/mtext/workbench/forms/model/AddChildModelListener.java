package de.dorrevia.mtext.workbench.forms.model;

/**
 * Listener that is notified after a child has been added.
 */
public interface AddChildModelListener
{
   /**
    * Called after a child has been added.
    * @param object Newly created object
    */
   public void childAdded (DesignerObject object);
}
