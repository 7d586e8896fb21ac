package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;

import java.util.Map;

/**
 * Interface for commands, which contain an AbstractBoundsModel.
 * 
 */
public interface IDesignerObjectCommand
{
    /**
     * Returns the designer objects associated with the command.
     * 
     * @return designer objects
     */
    public AbstractBoundsModel[] getDesignerObjects();

    /**
     * Replaces designer objects by the corresponding entry in the replacement map.
     * 
     * @param replacements replacement map containing all replacements
     */
    public void replaceDesignerObjects(Map<AbstractBoundsModel, AbstractBoundsModel> replacements);
}
