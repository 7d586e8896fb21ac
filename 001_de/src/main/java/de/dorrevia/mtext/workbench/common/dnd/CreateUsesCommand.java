/*
 * Adds a uses declaration for a model resource, under a given provider name, as an undoable GEF
 * command. execute builds the declaration from the source element's code and moves its line ahead
 * of the first dialog or form page in the root. undo removes it again, and mGenerated is the link
 * between the two calls.
 */
package de.dorrevia.mtext.workbench.common.dnd;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.workbench.common.syntax.AtomUsesSyntax;

import java.util.HashMap;

import org.eclipse.gef.commands.Command;

/**
 * Create a MText uses declaration for a given syntax element
 */
public class CreateUsesCommand extends Command
{
    private final String mModelResource;

    private final VariableName mProvider;

    private final ISyntaxElement mSource;

    /**
     * Null before execute and after undo, so undo before execute, or a second undo, does nothing.
     */
    private ISyntaxElement mGenerated;

    public CreateUsesCommand(String modelResource, VariableName provider, ISyntaxElement source)
    {
        this.mModelResource = modelResource;
        this.mProvider = provider;
        this.mSource = source;
    }

    @Override
    public void execute()
    {
        SingleLineSourceSnippet snippet = new SingleLineSourceSnippet(this.mSource.getSourceCode());
        this.mGenerated = new AtomUsesSyntax(this.mSource, snippet, this.mModelResource,
                null, this.mProvider, UsesInstance.REQUIRED, null);

        // Updated with an empty map, so no outside context reaches the new declaration.
        this.mGenerated.update(new HashMap<>());

        // Repositioning runs against the root, so the uses line ends up above any dialog or form
        // page.
        DropDataModelUtils.updateUsesSyntaxPosition(mGenerated, mSource.getRoot());
    }

    @Override
    public void undo()
    {
        if (this.mGenerated != null)
        {
            this.mSource.remove(this.mGenerated, true);
            this.mGenerated = null;
        }
    }
}
