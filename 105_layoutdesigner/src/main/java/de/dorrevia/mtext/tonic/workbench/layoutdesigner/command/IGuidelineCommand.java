package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;

import java.util.Map;

/**
 * Interface for commands, which contain a guideline.
 * 
 */
public interface IGuidelineCommand
{
    /**
     * Returns the guidelines associated with the command.
     * 
     * @return guideline object
     */
    public Guideline[] getGuidelines();

    /**
     * Replaces guideline objects by the corresponding entry in the replacement map.
     * 
     * @param replacements replacement map containing all replacements
     */
    public void replaceGuidelines(Map<Guideline, Guideline> replacements);
}
