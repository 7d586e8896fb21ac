/*
 * Offers the data node of an inline field inside a span as a script. It reads the data node from
 * the span item and writes it through setDataNode, passing the element that the contributor keeps.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class InlineFieldScriptContributor extends AbstractInlineFieldScriptContributor<InlineField>
{
    public InlineFieldScriptContributor(Span span, InlineField inlineField)
    {
        super(span, inlineField);
    }

    @Override
    protected String getPropertyScript()
    {
        return getSpanItem().getDataNode();
    }

    @Override
    protected Object setPropertyScript(String script) throws OperationFailedException
    {
        return getSpanItem().setDataNode(mElement, script);
    }

    @Override
    public String getPropertyDescription()
    {
        return "ContentDesignerScriptEditor.Span.InlineField";
    }

}
