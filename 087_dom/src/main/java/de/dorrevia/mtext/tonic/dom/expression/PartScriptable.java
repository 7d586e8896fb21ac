/*
 * Specializes the element wrapper for parts. Ids are matched only on parts, found parts are
 * wrapped as PartScriptable, and child navigation skips non-part elements to reach the nearest
 * nested parts. Extra properties report a part's URI, its modified and added state from the action
 * link executor, and the data of its first instance. Instances are looked up through the document
 * root's part instance index on each call, while the list of child parts is gathered once and
 * cached.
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

    /**
     * Filled on the first call to getChildrenList and not rebuilt afterwards, so it reflects the
     * part tree as it was at that first call.
     */
    private List<AbstractPart> mChildrenList;

    private ActionLinkExecutor mActionLinkExecutor;

    public PartScriptable(AbstractPart root, ActionLinkExecutor actionLinkExecutor) {
        super(root);
        // With these additions, getNames reports id, type, uri, modified, added and data, in that
        // order.
        mDynamicPropertiesNames.add("uri");

        mDynamicPropertiesNames.add("modified");
        mDynamicPropertiesNames.add("added");

        mDynamicPropertiesNames.add("data");

        mActionLinkExecutor = actionLinkExecutor;
    }

    @Override
    public Scriptable.Properties getDynamicProperties() {
        // Names are passed through unchanged because the constructor already appended the extra
        // names to the shared list.
        Scriptable.Properties dynamicProperties = super.getDynamicProperties();
        return new Scriptable.Properties() {

            @Override
            public String[] getNames() {
                return dynamicProperties.getNames();
            }

            @Override
            public Object get(Scriptable scriptable, String name) {
                switch (name) {
                    case "uri":
                        // A part reference reports its own URI. Any other part is cast to Part and
                        // reports its resolved URI.
                        return getPart() instanceof PartRef ? ((PartRef) getPart()).getUri() : ((Part) getPart()).getResolvedUri();
                    case "modified":
                        return mActionLinkExecutor.isModified(getPart());
                    case "data":
                        // Only the first instance's data is exposed; a part with no instances
                        // gives null.
                        return getPartInstanceList().isEmpty() ? null : new DataContainerScriptable(getPartInstanceList().get(0));
                    case "added":
                        return mActionLinkExecutor.isAdded(getPart());
                    default:
                        // The names id and type, and any unknown name, fall back to the element
                        // properties.
                        return dynamicProperties.get(scriptable, name);
                }
            }
        };
    }

    private AbstractPart getPart() {
        return (AbstractPart) mRoot;
    }

    @Override
    protected boolean filterElement(AbstractElement element) {
        // Non-part elements never match an id, although the inherited search still walks through
        // them.
        return !(element instanceof AbstractPart);
    }

    private AbstractElement getByReferenceInt(String uri, AbstractElement root) {
        for (Object elementObj : root.getChildren()) {
            AbstractElement element = (AbstractElement) elementObj;
            // Because && binds tighter than ||, this reads as: a Part whose resolved URI matches,
            // or a PartRef whose URI matches.
            if (element instanceof Part && uri.equals(((Part) element).getResolvedUri()) || element instanceof PartRef
                    && uri.equals(((PartRef) element).getUri())) {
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
        // Searches depth first like getByIdInt and gives null when no descendant matches the URI.
        AbstractElement element = getByReferenceInt(uri, mRoot);
        if (element != null) {
            return createScriptable(element);
        }
        return null;
    }

    private List<AbstractPartInstance> getPartInstanceList() {
        // Fetched afresh on every call through the root's instance index, so the count and items
        // follow the current instances.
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
        return element instanceof AbstractPart ? new PartScriptable((AbstractPart) element, mActionLinkExecutor) : super.createScriptable(element);
    }

    /**
     * A part is collected but not descended into, so only the outermost parts under each non-part
     * branch are gathered.
     */
    protected void getParts(List<AbstractPart> result, AbstractElement root) {
        for (Object child : root.getChildren()) {
            if (child instanceof AbstractPart) {
                result.add((AbstractPart) child);
            } else {
                getParts(result, (AbstractElement) child);
            }
        }
    }

    protected List<AbstractPart> getChildrenList() {
        if (mChildrenList == null) {
            mChildrenList = new ArrayList<>();
            getParts(mChildrenList, getPart());
        }
        return mChildrenList;
    }

    @Override
    @Function
    public int childCount() {
        // Counts the nearest nested parts, not the direct children. For example, a part whose only
        // child is a paragraph that holds two parts reports 2.
        return getChildrenList().size();
    }

    @Override
    @Function
    public Scriptable child(int index) {
        if (index >= 0 && index < getChildrenList().size()) {
            return createScriptable(getChildrenList().get(index));
        }
        return null;
    }
}
