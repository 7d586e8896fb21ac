/*
 * Pastes clipboard content at a chosen place instead of where PasteCommand would put it. The
 * target syntax comes from the parent syntax holder, except for the root model, where the
 * superclass picks the parent. Each newly added element is then moved to the successor's index
 * when both share a syntax parent. The holder and the successor are exposed and swappable like the
 * pasted objects, so replacing model objects keeps the drop target valid.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;

import java.util.Map;

/**
 * Pastes the clipboard entries below a given target: the syntax element of the parent syntax
 * holder takes the new elements, in front of the successor's element when the successor has the
 * same parent, else at the end.
 */
public class DropGraphicObjectCommand extends PasteCommand
{
    private DesignerObject mParentSyntaxHolder;
    private DesignerObject mSuccessor;

    public DropGraphicObjectCommand(FormsDesignerGraphicalEditor editorPart, DesignerObject parentSyntaxHolder,
        DesignerObject successor) throws ClassCastException
    {
        super(editorPart);
        mParentSyntaxHolder = parentSyntaxHolder;
        mSuccessor = successor;
    }

    /**
     * The syntax element the objects are dropped into; the page syntax for the root.
     */
    protected ISyntaxElement getParentSyntaxElement()
    {
        // For the root model the page's root syntax is returned instead of the model's own
        // element.
        if (mParentSyntaxHolder instanceof DesignerObjectRoot)
        {
            return ((DesignerObjectRoot) mParentSyntaxHolder).getRootSyntax();
        }
        return mParentSyntaxHolder == null ? null : mParentSyntaxHolder.getElement();
    }

    /**
     * Whether a model object is created for the element (the elements that
     * {@link PasteCommand#createModelObjects} takes over).
     */
    protected boolean canCreateObject(ISyntaxElement element)
    {
        // The answer depends first on the element's syntax parent. Example: a GrfBitmapSyntax
        // inside a GrfVectorGraphicSyntax gives false, while another GrfObjectSyntax there gives
        // true.
        ISyntaxElement parent = element.getParent();
        if (parent instanceof GrfVectorGraphicSyntax)
        {
            return element instanceof GrfObjectSyntax && !(element instanceof GrfBitmapSyntax)
                && !(element instanceof TextFrameSyntax);
        }
        if (parent instanceof FormFieldContainerSyntax)
        {
            return element instanceof AbstractFormFieldSyntax;
        }
        // Outside vector graphics and form field containers, only bitmaps, barcodes and text
        // frames qualify.
        return element instanceof BitmapObjectSyntax || element instanceof BarcodeSyntax
            || element instanceof TextFrameSyntax;
    }

    @Override
    protected ISyntaxElement getParentSyntax(DesignerObjectRoot parentModel, ISyntaxElement syntaxElement)
    {
        ISyntaxElement target = getParentSyntaxElement();
        // A root holder is left to the superclass even though it has a root syntax, so the drop
        // target overrides only non-root holders; with no target the superclass also decides.
        if (target != null && !(mParentSyntaxHolder instanceof DesignerObjectRoot))
        {
            return target;
        }
        return super.getParentSyntax(parentModel, syntaxElement);
    }

    @Override
    protected ISyntaxElement addNewElement(ISyntaxElement newElement, ISyntaxElement parentElement)
    {
        ISyntaxElement copy = super.addNewElement(newElement, parentElement);
        // Nothing moves when there is no successor, the successor has no element, or its element
        // has another syntax parent; the copy then stays where the superclass put it.
        if (mSuccessor != null && mSuccessor.getElement() != null
            && parentElement.equals(mSuccessor.getElement().getParent()))
        {
            int from = parentElement.indexOf(copy);
            int to = parentElement.indexOf(mSuccessor.getElement());
            // Example: a parent holding A, B, C with successor B at 1 and the copy at 3 gives
            // moveChild(3, 1); equal or missing indices skip both the move and the update.
            if (from >= 0 && to >= 0 && from != to)
            {
                parentElement.moveChild(from, to);
                parentElement.fullUpdate();
            }
        }
        return copy;
    }

    @Override
    public DesignerObject[] getDesignerObjects()
    {
        DesignerObject[] objects = super.getDesignerObjects();
        // Two extra slots hold the holder and the successor; either may be null.
        DesignerObject[] result = new DesignerObject[objects.length + 2];
        System.arraycopy(objects, 0, result, 0, objects.length);
        result[objects.length] = mParentSyntaxHolder;
        result[objects.length + 1] = mSuccessor;
        return result;
    }

    @Override
    public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
    {
        super.replaceDesignerObjects(objects);
        DesignerObject value = objects.get(mParentSyntaxHolder);
        if (value != null)
        {
            mParentSyntaxHolder = value;
        }
        // A null successor is not looked up.
        value = mSuccessor == null ? null : objects.get(mSuccessor);
        if (value != null)
        {
            mSuccessor = value;
        }
    }
}
