/*
 * Supplies the script id for inline fields inside a span. The span item itself is the target, with
 * no sub-path and the SCRIPT postfix; the constructor passes the span and its item straight to the
 * span-item base.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;

public abstract class AbstractInlineFieldScriptContributor<ITEM extends AbstractInlineField> extends SpanScriptContributor.SpanItemScriptContributor<ITEM> {
    public AbstractInlineFieldScriptContributor(Span span, ITEM spanItem) {
        super(span, spanItem);
    }

    @Override
    protected ScriptContribution.IScriptContributionId getPropertyId() {
        // The cast requires every inline field used here to also be an Element, or this call
        // throws ClassCastException.
        return new ScriptContribution.ElementScriptContributionId((Element) getSpanItem(), null, ScriptIdPostfix.SCRIPT);
    }
}
