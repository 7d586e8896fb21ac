package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.Map;

/**
 * Interface for designer commands which works on designer objects.
 */
public interface IDesignerObjectCommand {

    /**
     * Returns the contained designer objects of this command.
     * @return designer objects
     */
    public DesignerObject[] getDesignerObjects();

    /**
     * Replaces designer objects using the specified mapping.
     * @param objects a mapping from old objects to new objects
     */
    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects);
}
