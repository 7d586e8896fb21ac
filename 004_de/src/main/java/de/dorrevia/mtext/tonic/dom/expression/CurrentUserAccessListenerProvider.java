/*
 * Supplies the current-user access listener for the part instance being processed. It reads the
 * PartInstancePath stored in the ContextRegistry and uses its first instance when that instance
 * implements the listener interface.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class CurrentUserAccessListenerProvider implements de.dorrevia.mtext.tonic.data.CurrentUserAccessListenerProvider {
    @Override
    public CurrentUserScriptableDecorator.CurrentUserAccessListener getCurrentUserAcessListener() {
        // Stays null when no path is registered or when the first instance is not a listener, so
        // callers must handle a null result.
        CurrentUserScriptableDecorator.CurrentUserAccessListener result = null;
        PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
        if (partInstancePath != null) {
            AbstractPartInstance firstInstance = partInstancePath.getFirst();
            if (firstInstance instanceof CurrentUserScriptableDecorator.CurrentUserAccessListener) {
                result = (CurrentUserScriptableDecorator.CurrentUserAccessListener) firstInstance;
            }
        }
        return result;
    }
}
