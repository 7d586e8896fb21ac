/*
 * Finds the base folder for resource lookups from the registered contexts. A base passed in is
 * used as is; for a null base, the last BaseContext in the registry list with a non-null base is
 * used. A registered FragmentsContext then adds its fragments to whichever base was found.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

public abstract class BaseContext implements Context {

    protected abstract FolderName getBase();

    public static FolderName checkBase(FolderName base) {

        if (base == null) {
            List<BaseContext> contexts = ContextRegistry.getInstance().getAll(BaseContext.class);
            // Walks the list from its end so later entries win; if every context returns null, the
            // base stays null.
            for (int index = contexts.size() -1; index >= 0; index--) {
                base = contexts.get(index).getBase();
                if (base != null) {
                    break;
                }
            }
        }

        FragmentsContext fragmentsContext = ContextRegistry.getInstance().get(FragmentsContext.class);
        // Fragments are applied to an explicit base as well as a looked-up one, and skipped when
        // no base was found at all.
        if (base != null && fragmentsContext != null) {
            base = base.getWithFragments(fragmentsContext.getFragments());
        }

        return base;
    }

    public interface FragmentsContext extends Context {

        List<String> getFragments();
    }
}
