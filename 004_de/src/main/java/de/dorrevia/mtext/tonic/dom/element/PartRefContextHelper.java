package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

import java.util.ArrayList;
import java.util.List;

public class PartRefContextHelper {
    private PartRefContextHelper() {
    }

    /**
     * Pushes contexts for the element and each ancestor, outermost first. The returned classes
     * must be handed to popContexts. A null element gives an empty list.
     */
    public static List<Class<? extends Context>> pushContexts(Element element) {
        List<Element> elements = new ArrayList<>();
        while (element != null) {
            elements.add(element);
            element = element.getParent();
        }
        List<Class<? extends Context>> result = new ArrayList<>();
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element e = elements.get(i);
            if (e instanceof ContextSource) {
                result.addAll(ContextRegistry.getInstance().pushContexts((ContextSource) e));
            }
        }
        return result;
    }

    public static void popContexts(List<Class<? extends Context>> contextClasses) {
        ContextRegistry.getInstance().popContexts(contextClasses);
    }
}
