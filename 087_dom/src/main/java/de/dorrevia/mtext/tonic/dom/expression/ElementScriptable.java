/*
 * Wraps a DOM element tree for scripts. Each element gets the dynamic properties "id" and "type",
 * plus script functions that find descendants by id and step through children. Subclasses append
 * property names, narrow id matches through filterElement and choose the wrapper type through
 * createScriptable. The search and child functions send their results through these hooks.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;

import java.util.ArrayList;
import java.util.List;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class ElementScriptable extends AbstractScriptable {

    protected AbstractElement mRoot;

    /**
     * Subclasses append to this list in their constructors, and getNames reports it in insertion
     * order.
     */
    protected ArrayList<String> mDynamicPropertiesNames = new ArrayList<>();

    public ElementScriptable(AbstractElement root) {
        this.mRoot = root;
        mDynamicPropertiesNames.add("id");
        mDynamicPropertiesNames.add("type");
    }

    public Scriptable.Properties getDynamicProperties() {
        return new Scriptable.Properties() {

            @Override
            public String[] getNames() {
                return mDynamicPropertiesNames.toArray(new String[mDynamicPropertiesNames.size()]);
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch (name) {
                    case "id":
                        return mRoot.getId();
                    case "type":
                        // The type is the simple name of the element's runtime class.
                        return mRoot.getClass().getSimpleName();
                    default:
                        return null;
                }
            }
        };
    }

    /**
     * Searches depth first in pre-order, so the first match in document order wins. The starting
     * element itself is never compared.
     */
    private AbstractElement getByIdInt(String id, AbstractElement root) {
        for (Object elementObj : root.getChildren()) {
            AbstractElement element = (AbstractElement) elementObj;
            if (!filterElement(element) && id.equals(element.getId())) {
                return element;
            }
            // Elements rejected by filterElement are still descended into, so a match below them
            // is still found.
            element = getByIdInt(id, element);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    @Function
    public Object getById(String id) {
        AbstractElement element = getByIdInt(id, mRoot);
        if (element != null) {
            return createScriptable(element);
        }
        return null;
    }

    /**
     * Unlike getByIdInt, this does not search a matching element's subtree. An element with the
     * same id nested inside a match is therefore not collected.
     */
    private ArrayList<Scriptable> getAllByIdInt(String id, AbstractElement root, ArrayList<Scriptable> result) {
        for (Object elementObj : root.getChildren()) {
            AbstractElement element = (AbstractElement) elementObj;
            if (!filterElement(element) && id.equals(element.getId())) {
                result.add(createScriptable(element));
            } else {
                getAllByIdInt(id, (AbstractElement) elementObj, result);
            }
        }
        return result;
    }

    @Function
    public List<Scriptable> getAllById(String id) {
        ArrayList<Scriptable> result = new ArrayList<>();
        getAllByIdInt(id, mRoot, result);
        return result;
    }

    @Function
    public int childCount() {
        return mRoot.getChildCount();
    }

    @Function
    public Scriptable child(int index) {
        // An index outside 0 to size minus one yields null instead of throwing.
        if (index >= 0 && index < mRoot.getChildren().size()) {
            return createScriptable((AbstractElement) mRoot.getChildren().get(index));
        }
        return null;
    }

    /**
     * Returning true keeps an element from matching an id. The base class excludes none.
     */
    protected boolean filterElement(AbstractElement element) {
        return false;
    }

    protected Scriptable createScriptable(AbstractElement element) {
        return new ElementScriptable(element);
    }
}
