/*
 * Supplies the current-user access listener by looking up the part instance path registered in the
 * context registry. It uses the first instance of that path when the instance implements the
 * listener interface, and otherwise yields null.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class CurrentUserAccessListenerProvider implements de.dorrevia.mtext.tonic.data.CurrentUserAccessListenerProvider {
    public CurrentUserScriptableDecorator.CurrentUserAccessListener getCurrentUserAcessListener() {
        CurrentUserScriptableDecorator.CurrentUserAccessListener result = null;

        // When no path is registered, the result stays null.
        PartInstancePath partInstancePath = ContextRegistry.getInstance().get(PartInstancePath.class);
        if (partInstancePath != null) {
            AbstractPartInstance firstInstance = partInstancePath.getFirst();
            // Only the first instance of the path is checked; later instances are not examined.
            if (firstInstance instanceof CurrentUserScriptableDecorator.CurrentUserAccessListener) {
                result = (CurrentUserScriptableDecorator.CurrentUserAccessListener) firstInstance;
            }
        }

        return result;
    }
}
