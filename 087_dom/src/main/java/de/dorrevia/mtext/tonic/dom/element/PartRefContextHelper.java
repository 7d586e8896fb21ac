package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The context for a part ref is computed differently: Instead of using the pushed inherited context, the
 * contexts of all enclosing context sources of an element are pushed directly.
 */
public class PartRefContextHelper {

    private PartRefContextHelper() {

    }

    /**
     * Collects the element and all its ancestors, innermost first, and pushes the contexts of
     * every ContextSource outermost first, so the element's own contexts end up on top. A null
     * element yields an empty list. The returned classes must be handed to popContexts.
     */
    public static List<Class<? extends Context>> pushContexts(Element element) {
        List<Element> parents = new ArrayList<>();
        while (element != null) {
            parents.add(element);
            element = element.getParent();
        }

        List<Class<? extends Context>> result = new ArrayList<>();
        for (int i = parents.size() - 1; i >= 0; i--) {
            Element p = parents.get(i);
            if (p instanceof ContextSource) {
                result.addAll(ContextRegistry.getInstance().pushContexts(new ContextSource[]{(ContextSource) p}));
            }
        }
        return result;
    }

    public static void popContexts(List<Class<? extends Context>> contexts) {
        ContextRegistry.getInstance().popContexts(contexts);
    }
}
