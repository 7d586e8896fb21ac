package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.model.Guideline;

import java.util.Map;

/**
 * Guideline counterpart of IDesignerObjectCommand: exposes the command's guidelines and swaps them
 * using an old-to-new mapping.
 */
public interface IGuidelineCommand {

    /**
     * Returns the contained guidelines of this command.
     * @return guidelines
     */
    public Guideline[] getGuidelines();

    /**
     * Replaces guidelines using the specified mapping.
     * @param objects a mapping from old guidelines to new guidelines
     */
    public void replaceGuidelines(Map<Guideline, Guideline> objects);
}
