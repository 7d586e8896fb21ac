/*
 * Exposes the data-node script of an inline radio button inside a span to the script editor.
 * Reading returns the span item's data node, and writing passes mElement and the new text to
 * setDataNode and returns that call's result.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;

public class InlineRadioButtonScriptContributor extends AbstractInlineFieldScriptContributor<InlineRadioButton> {

	public InlineRadioButtonScriptContributor(Span span, InlineRadioButton inlineRadioButton) {
		super(span, inlineRadioButton);
	}
	
	@Override
	protected String getPropertyScript() {
		return getSpanItem().getDataNode();
	}

	@Override
	protected Object setPropertyScript(String script) throws OperationFailedException {
		return getSpanItem().setDataNode(mElement, script);
	}

	@Override
	public String getPropertyDescription() {
		return "ContentDesignerScriptEditor.Span.InlineRadioButton"; //$NON-NLS-1$
	}
}
