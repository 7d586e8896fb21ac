/*
 * Specialises ElementScriptable for parts: ids are matched only on parts, found elements are
 * wrapped as PartScriptable again, and children are the nearest descendant parts rather than
 * direct DOM children. It adds the properties uri, modified, added and data, a function to find a
 * part by URI, and access to the part's instances through the root's part instance index.
 * Modification status comes from the ActionLinkExecutor, which is handed on to every
 * PartScriptable this class creates.
 */
package de.dorrevia.mtext.tonic.dom.expression;

import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;
import de.dorrevia.mtext.tonic.data.script.ActionLinkExecutor;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.ArrayList;
import java.util.List;

@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class PartScriptable extends ElementScriptable {
    private List<AbstractPart> mChildrenList;
    private ActionLinkExecutor mActionLinkExecutor;

    public PartScriptable(AbstractPart root, ActionLinkExecutor actionLinkExecutor) {
        super(root);
        mDynamicPropertiesNames.add("uri");
        mDynamicPropertiesNames.add("modified");
        mDynamicPropertiesNames.add("added");
        mDynamicPropertiesNames.add("data");
        mActionLinkExecutor = actionLinkExecutor;
    }

    @Override
    public Properties getDynamicProperties() {
        // Unknown names fall through to the base properties; getNames comes from the base
        // unchanged because the extra names were appended to the shared list in the constructor.
        final Properties dynamicProperties = super.getDynamicProperties();
        return new Properties() {
            @Override
            public String[] getNames() {
                return dynamicProperties.getNames();
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch(name) {
                    case "uri":
                        // A PartRef reports its own URI, and any other part is cast to Part and
                        // reports its resolved URI.
                        return getPart() instanceof PartRef ? ((PartRef) getPart()).getUri(): ((Part) getPart()).getResolvedUri();
                    case "modified":
                        return mActionLinkExecutor.isModified(getPart());
                    case "added":
                        return mActionLinkExecutor.isAdded(getPart());
                    case "data":
                        // Data comes from the first instance in the index, and a part without
                        // instances has null data.
                        return getPartInstanceList().isEmpty() ? null : new DataContainerScriptable(getPartInstanceList().get(0));
                    default:
                        break;
                }
                return dynamicProperties.get(scriptable, name);
            }
        };
    }

    private AbstractPart getPart() {
        return (AbstractPart) mRoot;
    }

    @Override
    protected boolean filterElement(AbstractElement element) {
        // Non-part elements can never match an id, though getByIdInt still searches inside them.
        return !(element instanceof AbstractPart);
    }

    /**
     * Depth-first pre-order search matching a Part by its resolved URI or a PartRef by its URI;
     * the first match in document order wins.
     */
    private AbstractElement getByReferenceInt(String uri, AbstractElement root) {
        for(Object elementObj: root.getChildren()) {
             AbstractElement element = (AbstractElement) elementObj;
             if ((element instanceof Part && uri.equals(((Part) element).getResolvedUri())) ||
                (element instanceof PartRef && uri.equals(((PartRef) element).getUri()))) {
                return element;
            }
            element = getByReferenceInt(uri, element);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    @Function
    Scriptable getByReference(String uri) {
        AbstractElement element = getByReferenceInt(uri, mRoot);
        if (element != null) {
            return createScriptable(element);
        }
        return null;
    }

    private List<AbstractPartInstance> getPartInstanceList() {
        return mRoot.getRoot().getPartInstanceIndex().getPartInstanceList((AbstractPart) mRoot);
    }

    @Function
    public int instanceCount() {
        return getPartInstanceList().size();
    }

    @Function
    public PartInstanceScriptable instance(int index) {
        if (index >= 0 && index < getPartInstanceList().size()) {
            return new PartInstanceScriptable(getPartInstanceList().get(index));
        }
        return null;
    }

    @Override
    protected Scriptable createScriptable(AbstractElement element) {
        if (element instanceof AbstractPart) {
            return new PartScriptable((AbstractPart) element, mActionLinkExecutor);
        }
        return super.createScriptable(element);
    }

    /**
     * Collects the nearest part descendants: recursion stops at each part, so parts nested inside
     * another part are left out, while non-part containers are looked through.
     */
    protected void getParts(List<AbstractPart> result, AbstractElement root) {
        for(Object child: root.getChildren()) {
            if (child instanceof AbstractPart) {
                result.add((AbstractPart) child);
            } else {
                getParts(result, (AbstractElement) child);
            }
        }
    }

    protected List<AbstractPart> getChildrenList() {
        // Built on first use and then kept, so later changes to the subtree are not reflected in
        // childCount or child.
        if (mChildrenList == null) {
            mChildrenList = new ArrayList<>();
            getParts(mChildrenList, getPart());
        }
        return mChildrenList;
    }

    @Function
    @Override
    public int childCount() {
        return getChildrenList().size();
    }

    @Function
    @Override
    public Scriptable child(int index) {
        if (index >= 0 && index < getChildrenList().size()) {
            return createScriptable(getChildrenList().get(index));
        }
        return null;
    }
}
