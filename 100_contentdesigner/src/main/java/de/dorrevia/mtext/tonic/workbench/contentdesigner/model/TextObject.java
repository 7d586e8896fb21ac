/*
 * Structure-tree node for a text element; its label is the element's text cut by cutString to 60
 * characters and shown in quotes in the paragraph text style.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.ElementIdGenerator;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import org.eclipse.jface.viewers.StyledString;

public class TextObject extends AbstractSpanItemObject<Text>
{
    /**
     * Taken once from ElementIdGenerator in the constructor, so it stays fixed for this node's
     * lifetime even if the element's text changes.
     */
    private final long mGeneratedId;
    
    public TextObject(Text element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
        
        mGeneratedId = ElementIdGenerator.getInstance().getGeneratedId();
    }

    @Override
    public StyledString getLabel(boolean expanded, boolean indent)
    {
        String text = StructureTreeLabelDecorator.cutString(mElement.getText(), 60, true);
        return new StyledString().append(" \"" + text + "\"", ParObject.getTextStyle());
    }
    
    @Override
    public Long getGeneratedId()
    {
        return mGeneratedId;
    }
}
