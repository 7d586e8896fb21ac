/*
 * Exposes each dynamic style reference of a content element as its own editable script: the
 * visible-if condition of that reference. The factory makes one contributor per reference. Each
 * contributor keeps the reference but hands the reference's parent content element to the base
 * class as its element. Reading goes through the reference's visible-if text. Writing goes through
 * applyChanges, which asks the reference for the change at the parent's tree position, while
 * setPropertyScript does nothing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;

import java.util.ArrayList;
import java.util.List;

public class DynamicStyleRefScriptContributor extends ElementScriptContributor<ContentElement>
{
    private final DynamicStyleRef mDynamicStyleRef;

    public static class Factory extends ElementScriptContributor.Factory<ContentElement>
    {
        @Override
        public List<? extends ScriptContributor> createContributor(ContentElement contentElement, int index, Element superiorElement)
        {
            List<DynamicStyleRefScriptContributor> result = new ArrayList<DynamicStyleRefScriptContributor>();
            List<DynamicStyleRef> dynamicStyleReferences = contentElement.getDynamicStyleReferences();

            // A null reference list gives an empty result list rather than null, so callers can
            // iterate the result directly.
            if (dynamicStyleReferences != null)
            {
                for (DynamicStyleRef dsr : dynamicStyleReferences)
                {
                    result.add(new DynamicStyleRefScriptContributor(dsr));
                }
                return result;
            }
            return result;
        }

        @Override
        public boolean matchesElement(Object element)
        {
            return element instanceof ContentElement;
        }
    }

    public DynamicStyleRefScriptContributor(DynamicStyleRef dynamicStyleRef)
    {
        // The base class keeps the parent content element, not the reference, so getSource and
        // getContentElement both return that parent.
        super(dynamicStyleRef.getParent());

        mDynamicStyleRef = dynamicStyleRef;
    }

    @Override
    public Object getSource()
    {
        return mElement;
    }

    @Override
    public String getObjectDescription()
    {
        return "ContentDesignerScriptEditor.DynamicStyleRef";
    }

    @Override
    public String getContributorDisplayId()
    {
        return mDynamicStyleRef.getName();
    }

    @Override
    protected String getPropertyScript()
    {
        return mDynamicStyleRef.getVisibleIf();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        // since we modify the DynamicStyleRefs in applyChanges we can return null.
        return null;
    }

    @Override
    public Object applyChanges(ScriptContribution contribution) throws OperationFailedException
    {
        ContentElement contentElement = getContentElement();

        // The tree position is built from the owning content element, so the change is placed at
        // that element in the document tree.
        return mDynamicStyleRef.changeDynamicStyleVisibleIf(new TreePosition(contentElement), contribution.getScript());

    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId()
    {
        ContentElement parent = mDynamicStyleRef.getParent();
        // The id includes the reference's position among its siblings. For parent path P, position
        // 2 and name N, the id text is P2:N with the visible-if postfix.
        int index = parent.getDynamicStyleReferences().indexOf(mDynamicStyleRef);
        String path = AbstractElement.generateScriptIDPath(parent, null, null);

        return getPropertyId(path, mDynamicStyleRef.getName(), index);
    }

    private static ScriptContribution.IScriptContributionId getPropertyId(String elementId, String name, int index)
    {
        return new ScriptContribution.ScriptContributionId(elementId + index + ":" + name, ScriptIdPostfix.VISIBLE_IF);
    }

    private ContentElement getContentElement()
    {
        return mElement;
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.VisibleIf";
    }
}
