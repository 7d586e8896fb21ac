/*
 * Wraps a DOM element for scripts, offering id and type as dynamic properties and functions to
 * search descendants by id and to read direct children. Subclasses adjust the behaviour through
 * two hooks: filterElement excludes elements from id matching, and createScriptable decides which
 * wrapper is returned for a found element.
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
     * Subclasses append further names here in their constructors, so getNames reports them while
     * get answers only id and type unless overridden.
     */
    protected ArrayList<String> mDynamicPropertiesNames = new ArrayList<>();

    public ElementScriptable(AbstractElement root) {
        mRoot = root;
        mDynamicPropertiesNames.add("id");
        mDynamicPropertiesNames.add("type");
    }

    @Override
    public Properties getDynamicProperties() {
        return new Properties() {
            @Override
            public String[] getNames() {
                return mDynamicPropertiesNames.toArray(new String[mDynamicPropertiesNames.size()]);
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch(name) {
                    case "id":
                        return mRoot.getId();
                    case "type":
                        return mRoot.getClass().getSimpleName();
                    default:
                        return null;
                }
            }
        };
    }

    /**
     * Depth-first pre-order search: each child is tested before its own subtree and the first
     * match in document order is returned; filtered elements are never matched, but their subtrees
     * are still searched.
     */
    private AbstractElement getByIdInt(String id, AbstractElement root) {
        for(Object elementObj: root.getChildren()) {
             AbstractElement element = (AbstractElement) elementObj;
             if (!filterElement(element) && id.equals(element.getId())) {
                 return element;
             }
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
     * Unlike getByIdInt, a matching element's subtree is not searched, so same-id elements nested
     * below a match are not collected; non-matching and filtered elements are descended into.
     */
    private ArrayList<Scriptable> getAllByIdInt(String id, AbstractElement root, ArrayList<Scriptable> result) {
        for(Object elementObj: root.getChildren()) {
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
        // Out-of-range indexes, including negative ones, return null rather than throwing.
        if (index >= 0 && index < mRoot.getChildren().size()) {
            return createScriptable((AbstractElement) mRoot.getChildren().get(index));
        }
        return null;
    }

    protected boolean filterElement(AbstractElement element) {
        return false;
    }

    protected Scriptable createScriptable(AbstractElement element) {
        return new ElementScriptable(element);
    }
}
