/*
 * Holds a SpellCheckManager in the shared ContextRegistry so other code can fetch it through the
 * static get. The first push stores the manager in a new context. Later pushes overwrite the
 * manager in that same context instead of stacking another.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

//  SpellCheckManagerContext
/**
 * Context for making a spell check manager instance available.
 *
 */
public class SpellCheckManagerContext implements Context
{
    private SpellCheckManager mManager;

    public SpellCheckManagerContext(SpellCheckManager manager)
    {
        mManager = manager;
    }

    public SpellCheckManager getManager()
    {
        return mManager;
    }

    public static void push(SpellCheckManager manager)
    {
        SpellCheckManagerContext context = ContextRegistry.getInstance().get(SpellCheckManagerContext.class);
        if (context == null) {
            ContextRegistry.getInstance().push(SpellCheckManagerContext.class,
                    new SpellCheckManagerContext(manager));
        }
        else {
            context.mManager = manager;
        }
    }

    public static SpellCheckManager get()
    {
        SpellCheckManagerContext context = ContextRegistry.getInstance().get(SpellCheckManagerContext.class);
        // Null when no manager has been pushed yet.
        return context == null ? null : context.getManager();
    }
}
